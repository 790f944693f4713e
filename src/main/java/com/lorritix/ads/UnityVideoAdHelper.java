/*
 * Bridges Unity Ads to the base helper. initNetwork initializes the SDK with the singleton as
 * listener and marks the helper initialized at once, without waiting for a callback. playVideo
 * shows the placement chosen by native code when it is ready. The listener callbacks report
 * availability and results. Availability changes and the end notification run through
 * runOnNativeThread. The reward flag is set directly in the callback before the end is scheduled.
 */
package com.lorritix.ads;

import com.lorritix.utils.Console;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityVideoAdHelper extends BaseAdNetworkHelper implements IUnityAdsListener {

    private static UnityVideoAdHelper instance = null;

    public static UnityVideoAdHelper getInstance() {
        if (instance == null) {
            instance = new UnityVideoAdHelper();
        }

        return instance;
    }

    @Override
    public void initNetwork() {
        Console.log("UnityVideoAdHelper", "initialize");

        UnityAds.initialize(this.activity, "YOUR_UNITY_GAME_ID", getInstance(), false);
        initialized.set(true);
    }

    @Override
    public void requestVideoAd() {
    }

    @Override
    public boolean playVideo() {
        Console.log("UnityVideoAdHelper", "playVideoAd");

        // The placement id comes from native code, keyed by the UNITY network constant.
        String placementId = AdNativeInterface.nativeGetPlacementIdForPlayerProfile(BaseAdNetworkHelper.UNITY);

        // If the placement is not ready, nothing is shown and the return is videoActive's current
        // value.
        if (UnityAds.isReady(placementId)) {
            videoActive.set(true);
            UnityAds.show(this.activity, placementId);
        }

        return videoActive.get();
    }

    // -- IUnityAdsListener implementation
    @Override
    public void onUnityAdsReady(final String placementId) {
        Console.log("UnityVideoAdHelper", "unityAdsReady for placementId " + placementId);

         runOnNativeThread(new Runnable() {
            @Override
            public void run() {
                // A ready event for any placement marks the whole network available. The
                // placementId is not checked.
                AdNativeInterface.nativeSetNetworkAvailability(BaseAdNetworkHelper.UNITY, true);
            }
        });
    }

    @Override
    public void onUnityAdsStart(final String placementId) {
        Console.log("UnityVideoAdHelper", "unityAdsDidStart for placementId" + placementId);
        // Cleared at start so a reward from an earlier ad cannot carry over into this one.
        rewardGranted.set(false);
    }

    @Override
    public void onUnityAdsFinish(final String placementId, UnityAds.FinishState state) {
        Console.log("UnityVideoAdHelper", "unityAdsDidFinish for placementId " + placementId + " - completed: " + ((state == UnityAds.FinishState.COMPLETED) ? "YES" : "NO"));

        // Only COMPLETED grants the reward. Any other finish state sets the flag false.
        rewardGranted.set(state == UnityAds.FinishState.COMPLETED);

        runOnNativeThread(new Runnable() {
            @Override
            public void run() {
                notifyVideoEnd();
            }
        });
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError code, final String message) {
        Console.log("UnityVideoAdHelper", "unityAdsDidError code: " + code + " - message: " + message);

        // An error clears the reward and marks the network unavailable, but does not notify a
        // video end.
        rewardGranted.set(false);

        runOnNativeThread(new Runnable() {
            @Override
            public void run() {
                AdNativeInterface.nativeSetNetworkAvailability(BaseAdNetworkHelper.UNITY, false);
            }
        });
    }
}
