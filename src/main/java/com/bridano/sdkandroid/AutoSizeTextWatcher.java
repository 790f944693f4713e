/*
 * Reruns the shared AutoSizeHelper's sizing each time an edit of the text is complete; the before
 * and during callbacks do nothing.
 */
package com.bridano.sdkandroid;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Sizes the text again after it changes.
 */
class AutoSizeTextWatcher implements TextWatcher {
    final AutoSizeHelper helper;

    AutoSizeTextWatcher(AutoSizeHelper helper) {
        this.helper = helper;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        helper.autoSize();
    }
}
