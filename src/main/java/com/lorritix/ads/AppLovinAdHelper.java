/*
 * Runs AppLovin rewarded video for the shared ad flow. requestVideoAd builds and preloads an ad
 * object and reports availability from its load callbacks. playVideo shows the ad with four
 * listeners: the reward listener sets or clears rewardGranted, and the hide callback calls
 * notifyVideoEnd, which turns that flag into a native reward and advances to the next ad.
 * Availability is posted straight to the native thread rather than through setVideoAvailability,
 * so it is never queued while a video is in progress.
 */
package com.lorritix.ads;

import com.applovin.sdk.l;
import com.lorritix.utils.Console;

import java.util.Map;

public class AppLovinAdHelper extends BaseAdNetworkHelper
{
	private static AppLovinAdHelper instance = null;
	
	private com.applovin.adview.c rewardedAd;
	/**
	 * Set when a load starts and cleared by either load callback, so a request arriving meanwhile
	 * does not start a second load.
	 */
	private boolean loadingAd;
	
	public static AppLovinAdHelper getInstance()
	{
		if( instance == null )
		{
			instance = new AppLovinAdHelper();
		}
		
		return instance;
	}
		
	@Override
	public void initNetwork()
	{
		// With no activity, initialized stays false, and the base requestVideo and
		// dispatchPlayVideo then skip this network.
		if( activity != null )
		{
			Console.log( "AppLovinVideoHelper", "init" );
			
			l.b( activity.getApplicationContext() );
			
			initialized.set( true );
		}
	}
	
	private String getPlacementId()
	{
		return AdNativeInterface.nativeGetPlacementIdForPlayerProfile( BaseAdNetworkHelper.APPLOVIN );
	}
	
	@Override
	public void requestVideoAd()
	{
		Console.log( "AppLovinVideoHelper", "requestVideoAd" );
		
		// A new ad object is built only when no load is pending and either none exists yet or the
		// current one returns false from a(); otherwise the call does nothing.
		if( !loadingAd && ( rewardedAd == null || !rewardedAd.a() ) )
		{
			loadingAd = true;
			rewardedAd = com.applovin.adview.c.a( activity.getApplicationContext() );
			rewardedAd.a( new com.applovin.sdk.d()
			{
				@Override
				public void a( com.applovin.sdk.a ad )
				{
					loadingAd = false;
					
					runOnNativeThread( new Runnable()
					{
						@Override
						public void run()
						{
							AdNativeInterface.nativeSetNetworkAvailability( BaseAdNetworkHelper.APPLOVIN, true );
						}
					} );
				}
				
				@Override
				public void a( int errorCode )
				{
					loadingAd = false;
					Console.log( "AppLovinVideoHelper", "onRewardedVideoAdFailedToLoad" );
					runOnNativeThread( new Runnable()
					{
						@Override
						public void run()
						{
							AdNativeInterface.nativeSetNetworkAvailability( BaseAdNetworkHelper.APPLOVIN, false );
						}
					} );
				}
			});
		}
	}
	
	@Override
	public boolean playVideo()
	{
		Console.log( "AppLovinVideoHelper", "playVideoAd" );
		
		if( rewardedAd != null && rewardedAd.a() )
		{
			videoActive.set( true );
			
			// dispatchPlayVideo clears rewardGranted before this runs. Only the verified callback
			// sets it, and every other outcome clears it, so the last of these callbacks before
			// the ad is hidden decides the reward.
			com.applovin.sdk.e rewardListener = new com.applovin.sdk.e()
			{
				@Override
				public void a( com.applovin.sdk.a ad, Map map )
				{
					Console.log( "AppLovinVideoHelper", "userRewardVerified" );
					rewardGranted.set( true );
				}
				
				@Override
				public void b( com.applovin.sdk.a ad, Map map )
				{
					Console.log( "AppLovinVideoHelper", "userOverQuota" );
					rewardGranted.set( false );
				}
				
				@Override
				public void c( com.applovin.sdk.a ad, Map map )
				{
					Console.log( "AppLovinVideoHelper", "userRewardRejected" );
					rewardGranted.set( false );
				}
				
				@Override
				public void a( com.applovin.sdk.a ad, int errorCode )
				{
					Console.log( "AppLovinVideoHelper", "validationRequestFailed" );
					rewardGranted.set( false );
				}
				
				@Override
				public void c_( com.applovin.sdk.a ad )
				{
					Console.log( "AppLovinVideoHelper", "userDeclinedToViewAd" );
					rewardGranted.set( false );
				}
			};
			
			com.applovin.sdk.h videoListener = new com.applovin.sdk.h()
			{
				@Override
				public void b_( com.applovin.sdk.a ad )
				{
					Console.log( "AppLovinVideoHelper", "videoPlaybackBegan" );
				}
				
				@Override
				public void a( com.applovin.sdk.a ad, double percentViewed, boolean fullyWatched )
				{
					Console.log( "AppLovinVideoHelper", "videoPlaybackEnded" );
				}
			};
			
			com.applovin.sdk.c adListener = new com.applovin.sdk.c()
			{
				@Override
				public void b( com.applovin.sdk.a ad )
				{
					Console.log( "AppLovinVideoHelper", "adDisplayed" );
				}
				
				@Override
				public void a_( com.applovin.sdk.a ad )
				{
					Console.log( "AppLovinVideoHelper", "adHidden" );
					
					// This sends the reward decision and the next-ad signal; while the activity is
					// paused the dispatch is queued until onResume.
					notifyVideoEnd();
				}
			};
			
			com.applovin.sdk.b clickListener = new com.applovin.sdk.b()
			{
				@Override
				public void a( com.applovin.sdk.a ad )
				{
					Console.log( "AppLovinVideoHelper", "adClicked" );
				}
			};
			
			rewardedAd.a( activity, getPlacementId(), rewardListener, videoListener, adListener, clickListener );
		}
		
		// If no ready ad exists, nothing is shown and the current videoActive value is returned as
		// is.
		return videoActive.get();
	}
}
