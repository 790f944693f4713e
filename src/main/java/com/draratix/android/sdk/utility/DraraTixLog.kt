/*
 * Writes debug messages to the Android log under one tag.
 */
package com.draratix.android.sdk.utility

import android.util.Log

object DraraTixLog {
    fun d(message: String) {
        Log.d("DraraTix", message)
    }
}
