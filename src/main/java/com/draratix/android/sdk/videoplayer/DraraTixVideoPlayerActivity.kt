/*
 * Shows a video player screen for a URL passed in the launching intent, and reports ad progress to
 * a shared handler when the screen leaves and returns. onCreate installs a fragment factory
 * carrying the URL, then adds the player fragment once. onPause and onResume launch state updates
 * on a main-thread scope that onDestroy cancels.
 */
package com.draratix.android.sdk.videoplayer

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.draratix.android.R
import com.draratix.android.sdk.analytics.AdProgressState
import com.draratix.android.sdk.utility.DraraTixLog
import core.sdk.shared.base.holder.SdkHolder
import controller.ViewControllerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import player.VideoPlayerFragment
import player.VideoPlayerParams

/**
 * Activity that hosts the video player fragment and reports ad progress state changes on pause and resume.
 */
class DraraTixVideoPlayerActivity : FragmentActivity(), CoroutineScope {

    private val scope: CoroutineScope = MainScope()
    /**
     * Starts true so the resume right after creation is skipped, and only returns from the
     * background report INPROGRESS.
     */
    private var firstResume: Boolean = true

    override val coroutineContext
        get() = scope.coroutineContext

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getStringExtra("com.draratix.android.VIDEO_URL")?.let {
            // The factory is set before super.onCreate, which may recreate fragments through it.
            supportFragmentManager.fragmentFactory = VideoPlayerParams(it)
        } ?: run {
            DraraTixLog.d("URL argument was not passed to DraraTixVideoPlayerActivity")
            // super.onCreate is still called on this path before finishing, since an activity must
            // call through to it.
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            finish()
        }

        setContentView(R.layout.draratix_video_layout)

        // Add the video player fragment unless one is already attached
        if (supportFragmentManager.findFragmentByTag(VideoPlayerFragment::class.java.simpleName) == null) {
            // Building the fragment through the factory gives it the URL passed to
            // VideoPlayerParams.
            val playerFragment = supportFragmentManager.fragmentFactory.instantiate(
                VideoPlayerFragment::class.java.classLoader!!,
                VideoPlayerFragment::class.java.name
            )

            supportFragmentManager.beginTransaction()
                .add(R.id.draratix_video_player_parent, playerFragment, VideoPlayerFragment::class.java.simpleName)
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops any state update coroutines still pending from onPause or onResume.
        scope.cancel()
    }

    override fun onPause() {
        super.onPause()

        // A finishing activity is not reported as BACKGROUNDED.
        if (isFinishing) {
            return
        }
        // If the holder, view controller or handler is null, the update is skipped.
        launch {
            ((SdkHolder.appContextHolder as ViewControllerHolder?)?.viewController
                ?.adProgressHandler())?.updateState(AdProgressState.BACKGROUNDED)
        }
    }

    override fun onResume() {
        super.onResume()

        if (firstResume) {
            firstResume = false
            return
        }
        launch {
            ((SdkHolder.appContextHolder as ViewControllerHolder?)?.viewController
                ?.adProgressHandler())?.updateState(AdProgressState.INPROGRESS)
        }
    }
}
