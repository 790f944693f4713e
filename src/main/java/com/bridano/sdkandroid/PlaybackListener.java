/*
 * Playback callbacks; VideoPlayerFragment reports play state 1 on start and 0 on pause.
 */
package com.bridano.sdkandroid;

public interface PlaybackListener {
    void onProgress(int progress);
    void onMuteChanged(boolean muted);
    void onPlaybackComplete();
    void onPlaybackTick(int position);
    void onPlayerError();
    void onPlayStateChanged(int state);
}
