package core.sdk.shared.base.tracking

import com.draratix.android.sdk.analytics.AdProgressState

/**
 * Told the state of the ad in progress.
 */
interface AdProgressHandler {
    fun updateState(state: AdProgressState)
}
