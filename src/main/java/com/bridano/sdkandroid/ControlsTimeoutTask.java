package com.bridano.sdkandroid;

/**
 * Hides the player's controls when the auto-hide delay has passed, if they are still shown.
 */
class ControlsTimeoutTask implements Runnable {
    final PlayerFragment player;

    ControlsTimeoutTask(PlayerFragment player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (!player.controlsHidden) {
            player.toggleControls(player.progressBar.getProgress());
        }
    }
}
