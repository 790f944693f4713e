/*
 * Wraps the Vungle publisher SDK. onCreate runs initNetwork, which the initialized flag limits to
 * one call, and pause and resume are forwarded to the SDK. playVideo plays an incentivized ad when
 * one is playable. Playability changes are pushed to native code on the native thread. onAdEnd
 * grants the reward for a completed view and then notifies the end.
 */
package com.lorritix.ads;

import android.os.Bundle;

import com.lorritix.utils.Console;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleAdHelper extends BaseAdNetworkHelper implements EventListener {

    private static VungleAdHelper instance = null;
    private static String appId = "YOUR_VUNGLE_APP_ID";
    /**
     * Fetched when the helper is constructed and shared by every call in this class.
     */
    final VunglePub vunglePub = VunglePub.getInstance();

    public static VungleAdHelper getInstance() {
        if (instance == null) {
            instance = new VungleAdHelper();
        }

        return instance;
    }

    @Override
    public void initNetwork() {
        if(!initialized.get()) {
            Console.log("VungleAdHelper", "initialize");

            vunglePub.init(this.activity, appId);
            // Listeners are registered right after init, so SDK events route to this helper.
            vunglePub.setEventListeners(this);
            initialized.set(true);
        }
    }

    @Override
    public void requestVideoAd() {
    }

    @Override
    public boolean playVideo() {
        Console.log("VungleAdHelper", "playVideoAd");
        // The result depends only on isAdPlayable. videoActive is not set here.
        boolean success = true;

        if (vunglePub.isAdPlayable()) {
            AdConfig overrideConfig = new AdConfig();
            // Marks only this play as incentivized, through an override config.
            overrideConfig.setIncentivized(true);
            vunglePub.playAd(overrideConfig);
        } else {
            success = false;
        }

        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initNetwork();
    }

    @Override
    public void onPause() {
        super.onPause();
        vunglePub.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        vunglePub.onResume();
    }

    // -- EventListener implementation
    @Override
    public void onAdStart() {

    }

    @Override
    @Deprecated
    public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

    }

    @Override
    public void onAdEnd(boolean completed, boolean wasSuccessfulView) {
        // When completed is false the reward flag is left unchanged rather than cleared.
        if (completed) {
            rewardGranted.set(true);
        }

        notifyVideoEnd();
    }

    @Override
    public void onAdUnavailable(String reason) {

    }

    @Override
    public void onAdPlayableChanged(final boolean isAdPlayable) {
        runOnNativeThread(new Runnable() {
            @Override
            public void run() {
                // isAdPlayable is final so the Runnable can capture it.
                AdNativeInterface.nativeSetNetworkAvailability(BaseAdNetworkHelper.VUNGLE, isAdPlayable);
            }
        });
    }
}
