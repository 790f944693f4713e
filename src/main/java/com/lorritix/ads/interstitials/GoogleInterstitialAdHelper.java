/*
 * Loads and shows Google Mobile Ads interstitials on the UI thread, for an ad unit id supplied by
 * native code. loadInterstitial keeps the existing InterstitialAd while the unit id is unchanged
 * and otherwise builds a new one with its own listener. isLoading and isShown stop a second load
 * while one is pending or a loaded ad has not yet been shown. The listener reports successful
 * loads to native code. On close, it asks native code for another interstitial and then reports
 * the close. showInterstitial displays a loaded ad and marks it shown so the next load may
 * proceed.
 */
package com.lorritix.ads.interstitials;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lorritix.helpers.BaseHelper;

public class GoogleInterstitialAdHelper extends BaseHelper {
	private static GoogleInterstitialAdHelper instance;
	private InterstitialAd interstitialAd = null;

	/**
	 * Set when loadAd is called and cleared on load or failure. It blocks overlapping requests.
	 */
	private boolean isLoading = false;
	/**
	 * Set after show. This lets a load proceed even though the shown ad still reports isLoaded.
	 */
	private boolean isShown = false;
	
	public GoogleInterstitialAdHelper()
	{
	}
	
	public static GoogleInterstitialAdHelper getInstance() {
        if (instance == null) {
            instance = new GoogleInterstitialAdHelper();
        }

        return instance;
    }
	
	public void loadInterstitial() {
		runOnUiThread(new Runnable() {
			@Override 
			public void run() {
				// Load a new state only if there is no other request in progress and the current state isn't already a loaded/showing state
				if (!isLoading && (interstitialAd == null || !interstitialAd.isLoaded() || isShown)) {
					//Get the unitAdId
					String adUnitId = getAdUnitId();
					
					// A null unit id skips the load entirely and leaves both flags unchanged.
					if (adUnitId != null) {
						// Example: if native code switches to a different unit id, a new
						// InterstitialAd with a fresh listener replaces the old one.
						if (interstitialAd == null || !adUnitId.equals(interstitialAd.getAdUnitId()))
						{
							interstitialAd = new InterstitialAd(activity);
							interstitialAd.setAdUnitId(adUnitId);
							
							interstitialAd.setAdListener(new AdListener() {
								@Override
								public void onAdLoaded() {
									super.onAdLoaded();
									isLoading = false;
										
									runOnNativeThread(new Runnable() {
										@Override
										public void run() {
											InterstitialAdsNativeInterface.nativeSetNetworkAdAvailable("google");
										}
									});
								}
								
								
								@Override
								public void onAdFailedToLoad(int errorCode) {
									super.onAdFailedToLoad(errorCode);
										
									// A failure only clears isLoading and tells native code
									// nothing. A later loadInterstitial call can retry.
									isLoading = false;
									
									Log.d("GoogleInterstitialHlpr", "onAdFailedToLoad: errorCode = " + errorCode);
								}
								
								@Override
								public void onAdOpened() {
									super.onAdOpened();
									Log.d("GoogleInterstitialHlpr", "AdMob - Showing interstitial");
								}
								
								@Override
								public void onAdClosed() {
									Log.d("GoogleInterstitialHlpr", "AdMob - Did dismiss interstitial");
									runOnNativeThread(new Runnable() {
										@Override
										public void run() {
											// The new request is issued before the close is
											// reported.
											InterstitialAdsNativeInterface.nativeRequestInterstitial("google");
											InterstitialAdsNativeInterface.nativeOnInterstitialClosed();
										}
									});
								}
								
								@Override
								public void onAdLeftApplication() {
									super.onAdLeftApplication();
									Log.d("GoogleInterstitialHlpr", "AdMob - Leaving app from interstitial");
								}
							});
						}
						
						// Both flags are set before loadAd, so further calls are blocked until a
						// listener callback clears isLoading.
						isLoading = true;
						isShown = false;
						
						AdRequest adRequest = new AdRequest.Builder()
			            .addTestDevice("YOUR_TEST_DEVICE_ID").build();
						
						interstitialAd.loadAd(adRequest);
					}
				}
			}
		});
	}
	
	public void showInterstitial() {
		runOnUiThread(new Runnable() {
			@Override 
			public void run() {
				if (interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
					// After this, the guard in loadInterstitial passes even though isLoaded is
					// still true.
					isShown = true;
				}
			}
		});
	}

	private String getAdUnitId() {
		return InterstitialAdsNativeInterface.nativeGetAdUnitForPlayerProflile();
	}

}
