package com.bridano.sdkandroid;

import android.view.View;

/**
 * Sizes the text again when the view is laid out.
 */
class AutoSizeLayoutListener implements View.OnLayoutChangeListener {
    final AutoSizeHelper helper;

    AutoSizeLayoutListener(AutoSizeHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        helper.autoSize();
    }
}
