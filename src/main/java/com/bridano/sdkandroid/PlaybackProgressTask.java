/*
 * Self-rescheduling Runnable that sends the media player's current position to the fragment's
 * listener for as long as the fragment's running flag is true.
 */
package com.bridano.sdkandroid;

import com.bridano.sdkandroid.core.PermissionUtils;
import com.bridano.sdkandroid.core.SdkInstance;

class PlaybackProgressTask implements Runnable {
    final VideoPlayerFragment fragment;

    PlaybackProgressTask(VideoPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.running) {
            if (fragment.listener != null && fragment.mediaPlayer != null) {
                fragment.listener.onProgress(fragment.mediaPlayer.getCurrentPosition());
            }
            // Reposts on the fragment's handler every 33 ms, or every 1000 ms where isSlowDevice
            // holds. A cleared running flag ends the loop at the next run.
            if (PermissionUtils.isSlowDevice(SdkInstance.getInstance())) {
                fragment.handler.postDelayed(fragment.progressTask, 1000L);
            } else {
                fragment.handler.postDelayed(fragment.progressTask, 33L);
            }
        }
    }
}
