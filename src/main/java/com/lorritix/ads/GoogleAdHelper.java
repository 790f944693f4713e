/*
 * Drives Google Mobile Ads rewarded video for the shared ad flow. initNetwork gets the SDK's
 * rewarded-ad object for the activity and registers this singleton as its listener. requestVideoAd
 * loads an ad for the player's placement, and the load callbacks clear the loading flag and report
 * availability to the native side. onRewarded sets rewardGranted, and closing the ad calls
 * notifyVideoEnd.
 */
package com.lorritix.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.lorritix.utils.Console;

public class GoogleAdHelper extends BaseAdNetworkHelper
	implements RewardedVideoAdListener
{	
	private static GoogleAdHelper instance = null;
	private RewardedVideoAd rewardedVideoAd = null;
	/**
	 * Guards against overlapping loads: it is set when loadAd is called and cleared by both the
	 * loaded and the failed callback.
	 */
	private boolean loading = false;
	
	public static GoogleAdHelper getInstance()
	{
		if( instance == null )
		{
			instance = new GoogleAdHelper();
		}
		
		return instance;
	}

	@Override
	public void initNetwork()
	{
		if( activity != null )
		{
			Console.log( "GoogleVideoAdHelper", "init" );
			
			// initialized is set only after the object and its listener are in place, and the base
			// dispatchers check initialized, so requestVideoAd and playVideo reach rewardedVideoAd
			// only once it exists.
			this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance( activity );
			this.rewardedVideoAd.setRewardedVideoAdListener( getInstance() );
			
			initialized.set( true );
		}
	}

	@Override
	public void requestVideoAd()
	{
		Console.log( "GoogleVideoAdHelper", "requestVideoAd" );
		
		String placementId = AdNativeInterface.nativeGetPlacementIdForPlayerProfile( BaseAdNetworkHelper.GOOGLE );
		
		// skip the request while a load is pending or an ad is already loaded
		if( !loading && !rewardedVideoAd.isLoaded() && placementId != null )
		{
			loading = true;
			
			// The extras bundle passes the "_noRefresh" flag to the AdMob adapter along with this
			// request.
			Bundle extras = new Bundle();
			extras.putBoolean( "_noRefresh", true );
			
			AdRequest request = new AdRequest.Builder()
				.addNetworkExtrasBundle( AdMobAdapter.class, extras )
				.build();
			
			this.rewardedVideoAd.loadAd( placementId, request );
		}
	}
	
	@Override
	public boolean playVideo()
	{
		Console.log( "GoogleVideoAdHelper", "playVideoAd" );
		
		if( this.rewardedVideoAd.isLoaded() )
		{
			videoActive.set( true );
			this.rewardedVideoAd.show();
		}

		return videoActive.get();
	}

	@Override
	public void onRewardedVideoAdLeftApplication( )
	{
		Console.log( "GoogleVideoAdHelper", "onRewardedVideoAdLeftApplication" );
	}

	@Override
	public void onRewardedVideoAdClosed()
	{
		Console.log( "GoogleVideoAdHelper", "onRewardedVideoAdClosed" );
		
		// notifyVideoEnd reads rewardGranted, so a reward delivered through onRewarded before the
		// close is paid out here.
		notifyVideoEnd();
	}
	
	@Override
	public void onRewardedVideoAdFailedToLoad( int errorCode )
	{	
		loading = false;
		
		Console.log( "GoogleVideoAdHelper", "onRewardedVideoAdFailedToLoad" );
		
		runOnNativeThread( new Runnable()
		{
			@Override
			public void run()
			{	
				AdNativeInterface.nativeSetNetworkAvailability( BaseAdNetworkHelper.GOOGLE, false );
			}
		} );
	}

	@Override
	public void onRewardedVideoAdLoaded()
	{
		loading = false;
		
		runOnNativeThread( new Runnable()
		{
			@Override
			public void run()
			{		
				AdNativeInterface.nativeSetNetworkAvailability( BaseAdNetworkHelper.GOOGLE, true );
			}
		} );
	}

	@Override
	public void onRewardedVideoAdOpened()
	{
		Console.log( "GoogleVideoAdHelper", "onRewardedVideoAdOpened" );
	}

	@Override
	public void onRewarded( RewardItem item )
	{
		rewardGranted.set( true );
	}

	@Override
	public void onRewardedVideoStarted()
	{
		Console.log( "GoogleVideoAdHelper", "onRewardedVideoStarted" );
	}
}
