package com.bridano.sdkandroid.core.listener;

import com.bridano.sdkandroid.core.BridaNoBase;

import java.util.HashMap;

/**
 * The SDK's callbacks to the app, on the main thread.
 */
public interface InitListener {
    void onAdStarted();

    void onCampaignsUpdated();

    void onInitResult(HashMap<BridaNoBase.VCData, String> data);

    void onAdResult(HashMap<BridaNoBase.VCData, String> data);
}
