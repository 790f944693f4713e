/*
 * Runnable that only sets the landing fragment's top image to visible.
 */
package com.bridano.sdkandroid;

import android.view.View;

class ShowViewTask implements Runnable {
    final LandingFragment landingFragment;

    ShowViewTask(LandingFragment landingFragment) {
        this.landingFragment = landingFragment;
    }

    @Override
    public void run() {
        landingFragment.landingTopImage.setVisibility(View.VISIBLE);
    }
}
