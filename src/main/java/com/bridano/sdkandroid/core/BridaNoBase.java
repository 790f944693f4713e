package com.bridano.sdkandroid.core;

import android.content.Context;

import com.bridano.sdkandroid.core.listener.InitListener;

/**
 * The SDK's entry points, and the keys and codes of the maps its listener receives.
 */
public abstract class BridaNoBase {

    public enum VCData {
        VC_DATA_STATUS_CODE
    }

    public enum VCStatusCode {
        VC_STATUS_CODE_SUCCESS,
        VC_STATUS_CODE_CANCEL,
        VC_STATUS_CODE_ERROR
    }

    public abstract void init(Context context, String appId, InitListener listener);

    public abstract void playAdForPlacement(Context context, String placementCode, int campaignId);

    public abstract boolean canPlayAd(String placementCode);
}
