/*
 * Adapts the BridaNo SDK to the shared ad helper base. A single lazily created instance
 * initializes the SDK with the activity, forwards start and stop lifecycle calls, and plays a
 * placement whose id comes from native code. The SDK reports back through InitListener. A campaign
 * update pushes the network's availability to the native side through runOnNativeThread. An ad
 * result sets the reward flag on success and then notifies the video end.
 */
package com.lorritix.ads;

import android.os.Bundle;

import com.lorritix.utils.Console;
import com.bridano.sdkandroid.BridaNoSdk;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.listener.InitListener;

import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class BridaNoAdHelper extends BaseAdNetworkHelper implements InitListener {
	 	
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static BridaNoAdHelper instance = null;
	private static String appId = "YOUR_BRIDANO_APP_ID";
	/**
	 * Obtained once in the constructor and used by every later SDK call.
	 */
	private final BridaNoSdk bridaNoSdk;
		
	public BridaNoAdHelper() {
		this.bridaNoSdk = BridaNoSdk.getInstance();
	}
	
	public static BridaNoAdHelper getInstance() {
	    if (instance == null) {
	        instance = new BridaNoAdHelper();
	    }

	    return instance;
	}
	
	@Override
	public void initNetwork() {
		// The initialized guard makes repeated onCreate calls init the SDK only once. The flag is
		// set right after init is called, not when onInitResult arrives.
		if(!initialized.get()) {
			Console.log("BridaNoAdHelper", "initialize");

			// Passing this as the listener routes onCampaignsUpdated and onAdResult back to this
			// object.
			this.bridaNoSdk.init(this.activity, appId, this);
			initialized.set(true);
		}
	}

    @Override
    public void requestVideoAd() {
    }
	
    @Override
    public boolean playVideo() {
		Console.log("BridaNoAdHelper", "playVideoAd");
		
		// A ConcurrentModificationException from the lookup or the SDK checks leaves videoActive
		// false instead of propagating.
		try {
			String placementId = AdNativeInterface.nativeGetPlacementIdForPlayerProfile(BaseAdNetworkHelper.BRIDANO);
	
			// When the placement cannot play, videoActive is not touched, so the return is
			// whatever value it already held.
			if (bridaNoSdk.canPlayAd(placementId)) {
				videoActive.set(true);
				this.bridaNoSdk.playAdForPlacement(this.activity, placementId, -1);
			}
		} catch (ConcurrentModificationException error) {
			videoActive.set(false);
		}
	
	    return videoActive.get();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	initNetwork();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	this.bridaNoSdk.onStart();
    }

    @Override
    public void onStop() {
    	super.onStop();
    	this.bridaNoSdk.onStop();
    }

	// -- BridaNo listener implementation
    @Override
	public void onAdStarted() {
		
	}

	@Override
	public void onCampaignsUpdated() {
		// If a ConcurrentModificationException reaches this catch, the network is reported
		// unavailable instead.
		try {
			Console.log("BridaNoAdHelper", "bridaNoCampaignsUpdate");

			runOnNativeThread(new Runnable() {
	            @Override
	            public void run() {
	            	String placementId = AdNativeInterface.nativeGetPlacementIdForPlayerProfile(BaseAdNetworkHelper.BRIDANO);
	    			AdNativeInterface.nativeSetNetworkAvailability(BaseAdNetworkHelper.BRIDANO, bridaNoSdk.canPlayAd(placementId));
	            }
	        });
		}
		catch (ConcurrentModificationException error) {
			runOnNativeThread(new Runnable() {
	            @Override
	            public void run() {
					AdNativeInterface.nativeSetNetworkAvailability(BaseAdNetworkHelper.BRIDANO, false);
	            }
	        });
		}
	}

	@Override
	public void onInitResult(HashMap<BridaNoBase.VCData, String> dataMap) { 
		
	}

	@Override
	public void onAdResult(HashMap<BridaNoBase.VCData, String> dataMap) {
		// A missing or unrecognized status string makes valueOf throw, so notifyVideoEnd is not
		// reached for that result.
		BridaNoBase.VCStatusCode code = BridaNoBase.VCStatusCode.valueOf(dataMap.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE));
        
		// Only a success code grants the reward; every code ends the video.
		if(code == BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS) {
		 	rewardGranted.set(true);
        } 
		notifyVideoEnd();
	}
}
