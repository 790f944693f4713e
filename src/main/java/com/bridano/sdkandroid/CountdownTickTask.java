/*
 * Runnable that sets the player's progress bar and mm:ss countdown for one position in
 * milliseconds, then passes that position to the player's guaranteed-progress tracking.
 */
package com.bridano.sdkandroid;

class CountdownTickTask implements Runnable {
    final PlayerFragment player;
    final int millis;

    CountdownTickTask(PlayerFragment player, int millis) {
        this.player = player;
        this.millis = millis;
    }

    @Override
    public void run() {

        player.progressBar.setProgress(millis);

        // Whole seconds left. Example: 95 guaranteed seconds and millis 12500 gives 95 - 12 = 83,
        // shown as "01:23".
        int secondsLeft = player.campaign.getGuaranteedDuration() - millis / 1000;
        int minutesLeft = secondsLeft / 60;
        secondsLeft = secondsLeft % 60;

        // Minutes and seconds below 10 get a leading zero.
        String timeLeft = (minutesLeft < 10 ? "0" : "") + Integer.toString(minutesLeft) + ":"
                + (secondsLeft < 10 ? "0" : "") + Integer.toString(secondsLeft);

        player.timeLeftText.setText(timeLeft);

        player.trackGuaranteedProgress(millis);
    }
}
