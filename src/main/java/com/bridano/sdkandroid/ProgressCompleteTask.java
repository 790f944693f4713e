/*
 * Runnable that fills the player's progress bar to its maximum.
 */
package com.bridano.sdkandroid;

class ProgressCompleteTask implements Runnable {
    final PlayerFragment player;

    ProgressCompleteTask(PlayerFragment player) {
        this.player = player;
    }

    @Override
    public void run() {

        player.progressBar.setProgress(player.progressBar.getMax());
    }
}
