/*
 * The states an ad in progress reports to its progress handler.
 */
package com.draratix.android.sdk.analytics

enum class AdProgressState {
    INPROGRESS,
    BACKGROUNDED
}
