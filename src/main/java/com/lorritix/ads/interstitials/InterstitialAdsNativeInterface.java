/*
 * Declares native methods through which interstitial helpers report availability and closes,
 * request interstitials, and fetch the ad unit id.
 */
package com.lorritix.ads.interstitials;

public class InterstitialAdsNativeInterface {
	public static native void nativeSetNetworkAdAvailable(String networkName);
	public static native String nativeGetAdUnitForPlayerProflile();
	public static native void nativeOnInterstitialClosed();
	public static native void nativeRequestInterstitial(String networkName);
	
}
