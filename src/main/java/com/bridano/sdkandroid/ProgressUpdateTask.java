package com.bridano.sdkandroid;

class ProgressUpdateTask implements Runnable {
    final PlayerFragment player;
    final int millis;

    ProgressUpdateTask(PlayerFragment player, int millis) {
        this.player = player;
        this.millis = millis;
    }

    @Override
    public void run() {

        // Progress is relative to the end of the guaranteed part. Example: millis 12500 with 10
        // guaranteed seconds gives 2500.
        player.progressBar.setProgress(millis - player.campaign.getGuaranteedDuration() * 1000);
    }
}
