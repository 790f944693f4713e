package com.bridano.sdkandroid;

class SecondProgressTask implements Runnable {
    final PlayerFragment player;
    final int millis;

    SecondProgressTask(PlayerFragment player, int millis) {
        this.player = player;
        this.millis = millis;
    }

    @Override
    public void run() {

        player.onGuaranteedComplete(millis);

        // The bar is restyled and rescaled only when more than a second remains. Example: duration
        // 30 and 9 guaranteed seconds gives max 30000 - 10000 = 20000 ms.
        if (player.campaign.getDuration() * 1000 - millis > 1000) {
            if (player.controlsHidden) {
                player.toggleControls(millis);
            }

            player.progressBar.setProgressDrawable(player.getResources().getDrawable(R.drawable.vc_custom_second_progress_bar));
            player.progressBar.setProgress(0);
            // Calculate milliseconds
            player.progressBar.setMax((player.campaign.getDuration() * 1000 - (player.campaign.getGuaranteedDuration() + 1) * 1000));
        }
    }
}
