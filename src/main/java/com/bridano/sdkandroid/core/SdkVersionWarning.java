package com.bridano.sdkandroid.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Logs that a newer SDK version is out, after the settings' warning delay (seconds).
 */
public class SdkVersionWarning {

    public SdkVersionWarning(SettingsApp settings) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.logError("This SDK (" + SdkInstance.getInstance().getSdkVersion() + ") is out of date, please update it");
            }
        }, settings.getLatestSdkVersionDelay() * 1000L);
    }
}
