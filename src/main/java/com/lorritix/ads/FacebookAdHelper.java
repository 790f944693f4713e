/*
 * Connects Facebook rewarded video to the shared ad flow. Each request destroys the previous ad
 * object, then builds and loads a fresh one with this singleton as listener. Load results are
 * posted straight to the native side, completion sets rewardGranted, and closing the ad calls
 * notifyVideoEnd to pay out and move on.
 */
package com.lorritix.ads;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.lorritix.utils.Console;

public class FacebookAdHelper extends BaseAdNetworkHelper
	implements RewardedVideoAdListener
{	
	private static FacebookAdHelper instance = null;
	private RewardedVideoAd rewardedVideoAd = null;
	
	public static FacebookAdHelper getInstance()
	{
		if( instance == null )
		{
			instance = new FacebookAdHelper();
		}
		
		return instance;
	}

	@Override
	public void initNetwork()
	{
		// No SDK call is made here: the network counts as initialized as soon as an activity
		// exists, and later calls are ignored.
		if( !initialized.get() && activity != null )
		{
			Console.log( "FacebookVideoAdHelper", "init" );
			
			initialized.set( true );
		}
	}

	@Override
	public void requestVideoAd()
	{
		String placementId = AdNativeInterface.nativeGetPlacementIdForPlayerProfile( BaseAdNetworkHelper.FB );
		
		if( placementId != null )
		{	
			// Each request builds a new ad object, destroying any earlier one.
			if( this.rewardedVideoAd != null )
			{
				this.rewardedVideoAd.destroy();
			}
			this.rewardedVideoAd = new RewardedVideoAd( activity, placementId );
			this.rewardedVideoAd.setAdListener( this );
			this.rewardedVideoAd.loadAd();
		}
		else
		{
			// A missing placement id takes the same path as a failed load, so the native side
			// marks the network unavailable; the null ad argument is not read by onError.
			this.onError( null, new AdError( 1003, "Placement ID can not be NULL" ) );
		}
	}
	
	@Override
	public void onRewardedVideoCompleted()
	{
		rewardGranted.set( true );
	}

	@Override
	public void onLoggingImpression( Ad ad )
	{
	}

	@Override
	public void onRewardedVideoClosed()
	{
		notifyVideoEnd();
	}

	@Override
	public void onError( Ad ad, AdError error )
	{
		Log.d( "FacebookVideoAdHelper", "onError: " + error.getErrorMessage() );
		
		runOnNativeThread( new Runnable()
		{
			@Override
			public void run()
			{	
				AdNativeInterface.nativeSetNetworkAvailability( BaseAdNetworkHelper.FB, false );
			}
		} );		
	}

	@Override
	public void onAdLoaded( Ad ad )
	{	
		Log.d( "FacebookVideoAdHelper", "onAdLoaded: " + ad.getPlacementId() );
		
		runOnNativeThread( new Runnable()
		{
			@Override
			public void run()
			{	
				AdNativeInterface.nativeSetNetworkAvailability( BaseAdNetworkHelper.FB, true );
			}
		} );
	}

	@Override
	public void onAdClicked( Ad ad )
	{
	}

	@Override
	public boolean playVideo()
	{
		// Only a loaded ad is shown; otherwise nothing plays and videoActive is returned
		// unchanged.
		if( ( this.rewardedVideoAd != null ) && this.rewardedVideoAd.isAdLoaded() )
		{
			videoActive.set( true );
			this.rewardedVideoAd.show();
		}

		return videoActive.get();
	}
}
