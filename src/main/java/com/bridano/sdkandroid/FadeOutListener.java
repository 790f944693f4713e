package com.bridano.sdkandroid;

import android.view.View;
import android.view.animation.Animation;

/**
 * When the controls' fade-out ends, the faded controls that are still visible become invisible. A
 * control that is gone stays gone, and nothing changes if the controls were shown again meanwhile.
 */
class FadeOutListener implements Animation.AnimationListener {
    final PlayerFragment player;

    FadeOutListener(PlayerFragment player) {
        this.player = player;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (player.controlsHidden) {
            hide(player.timeLeftText);
            hide(player.closeButton);
            hide(player.topLabel);
            hide(player.playPauseButton);
            hide(player.continueLayout);
            for (View overlay : player.gradientOverlays) {
                hide(overlay);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private static void hide(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
        }
    }
}
