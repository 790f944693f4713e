package com.bridano.sdkandroid.core;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id off the main thread, as Google's client requires, and hands it to the
 * callback on the main thread. A failed read is logged and the callback is not called.
 */
public final class AdvertisingIdLoader {

    public static void load(final AdvertisingIdCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(SdkInstance.getInstance().getContext());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onAdvertisingIdLoaded(info);
                        }
                    });
                } catch (Exception e) {
                    Logger.logError("Advertising id not available: " + e.getMessage());
                }
            }
        }).start();
    }
}
