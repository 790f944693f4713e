/*
 * Binds a VideoPlayerFragment's media player to its SurfaceView. When the surface is created, it
 * attaches the display and resizes the view, or reports a player error if there is no player or
 * holder. When the surface is destroyed, it detaches the display.
 */
package com.bridano.sdkandroid;

import android.view.SurfaceHolder;

class SurfaceCallbackImpl implements SurfaceHolder.Callback {
    final VideoPlayerFragment fragment;

    SurfaceCallbackImpl(VideoPlayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Size changes are ignored; the view is resized only on creation and through refreshVideoSize.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (fragment.mediaPlayer != null && holder != null) {
            fragment.mediaPlayer.setDisplay(holder);
            fragment.applyVideoSize();
        } else {
            if (fragment.listener != null) {
                fragment.listener.onPlayerError();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (fragment.mediaPlayer != null) {
            fragment.mediaPlayer.setDisplay(null);
        }
    }
}
