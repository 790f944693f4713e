/*
 * Receives the advertising id info once AdvertisingIdLoader has read it.
 */
package com.bridano.sdkandroid.core;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public interface AdvertisingIdCallback {
    void onAdvertisingIdLoaded(AdvertisingIdClient.Info info);
}
