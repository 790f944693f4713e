package com.bridano.sdkandroid;

import android.content.Context;

import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.SdkInstance;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.listener.InitListener;

/**
 * Process-wide singleton. init() must run first, because adManager is only created there.
 */
public class BridaNoSdk extends BridaNoBase {

    private static BridaNoSdk instance = null;

    private AdManager adManager;

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized BridaNoSdk getInstance() {
        if (instance == null) {

            instance = new BridaNoSdk();
        }
        return instance;
    }

    /**
     * Plays an ad for the given placement code.
     *
     * @param context       the context from which the ad is requested
     * @param placementCode the placement code
     */
    @Override
    public void playAdForPlacement(Context context, String placementCode, int campaignId) {

        // Bad arguments are logged and the call is ignored, unlike init(), which throws.
        if (context == null) {
            Logger.logError("[Playnova] Bad context in playAdForPlacement(), context = null");
            return;
        }

        if (placementCode == null || placementCode.isEmpty()) {
            Logger.logError("[Playnova] Bad placement code in playAdForPlacement(), placement code = " + placementCode);
            return;
        }

        // Requires init() to have run, since adManager is only set there.
        adManager.playAdForPlacement(context, placementCode, campaignId);
    }

    /**
     * Initializes the SDK.
     *
     * @param context  the context from which it is being called
     * @param appId    the app id
     * @param listener the callbacks to notify about SDK's status
     */
    @Override
    public void init(Context context, String appId, InitListener listener) {

        if (context == null) {
            throw new IllegalArgumentException("[Playnova] You must pass a valid context to " +
                    "init() function");
        }

        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("[Playnova] You must pass a valid appId to" +
                    " init() function");
        }

        // Save appId to the SDK config
        SdkInstance config = SdkInstance.getInstance();
        // The appId is stored before AdManager is built from this config.
        config.setAppId(appId);

        // Init Ad Manager
        adManager = new AdManager(context, config);
        // The listener is attached before initialize() so the initialization callbacks reach it.
        adManager.setListener(listener);
        adManager.initialize();
    }

    /**
     * Verifies if there is an ad available for a given placement code
     *
     * @param placementCode the placement code
     */
    @Override
    public boolean canPlayAd(String placementCode) {

        // A null or empty code never has an ad.
        if (placementCode == null || placementCode.isEmpty()) {
            Logger.logError("[Playnova] Bad placement code in playAdForPlacement(), placement code = " + placementCode);
            return false;
        }

        return adManager.canPlayAd(placementCode);
    }

    /**
     * Forwards the activity's onStop to the ad manager.
     */
    public void onStop() {

        // Before init() this only logs.
        if (adManager != null) {
            adManager.onStop();
        } else {
            Logger.logError("[Playnova] Bad call to onStop(), Playnova has not been initialized");
        }
    }

    /**
     * Forwards the activity's onStart to the ad manager.
     */
    public void onStart() {

        if (adManager != null) {
            adManager.onStart();
        } else {
            Logger.logError("[Playnova] Bad call to onStart(), please call init() before");
        }
    }
}
