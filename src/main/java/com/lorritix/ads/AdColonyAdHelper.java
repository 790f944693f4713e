/*
 * Connects the AdColony SDK to the shared ad flow through one singleton instance. At init it
 * passes every placement id for this network to the SDK and registers itself as listener. On play
 * it shows the zone for the current player profile. Reward callbacks set rewardGranted and
 * availability callbacks go through setVideoAvailability. A not-shown callback or the app resuming
 * ends the video through notifyVideoEnd, which reports the reward and moves to the next ad.
 */
package com.lorritix.ads;

import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.k;
import com.lorritix.helpers.OsUtilsHelper;
import com.lorritix.utils.Console;

public class AdColonyAdHelper extends BaseAdNetworkHelper
	implements com.jirbo.adcolony.e,
	com.jirbo.adcolony.f, com.jirbo.adcolony.j
{
	private static AdColonyAdHelper instance = null;

	public static AdColonyAdHelper getInstance()
	{
		if( instance == null )
		{
			instance = new AdColonyAdHelper();
		}

		return instance;
	}

	@Override
	public void initNetwork()
	{
		Console.log( "AdColonyVideoAdHelper", "init" );

		// All zones for the network are passed at configure time, while playVideo later uses only
		// the single zone chosen for the player profile.
		String[] zoneIds = AdNativeInterface.nativeGetAllPlacementIdsForNetwork( BaseAdNetworkHelper.AD_COLONY );

		String options = "version:" + OsUtilsHelper.getAppVersion() + ",store:google";

		com.jirbo.adcolony.d.a( activity, options, "YOUR_ADCOLONY_APP_ID", zoneIds );
		// Each cast selects a different overload of d.a, so the same singleton is handed over once
		// as each listener interface.
		com.jirbo.adcolony.d.a( ( com.jirbo.adcolony.e )AdColonyAdHelper.getInstance() );
		com.jirbo.adcolony.d.a( ( com.jirbo.adcolony.j )AdColonyAdHelper.getInstance() );

		initialized.set( true );
	}

	@Override
	public void requestVideoAd()
	{
		Console.log( "AdColonyVideoAdHelper", "requestVideoAd" );
	}

	@Override
	public boolean playVideo()
	{
		boolean result = false;

		Console.log( "AdColonyVideoAdHelper", "playVideoAd" );

		final String zone = AdNativeInterface.nativeGetPlacementIdForPlayerProfile( BaseAdNetworkHelper.AD_COLONY );
		final AdColonyV4VCAd ad = new AdColonyV4VCAd(zone);

		if( !ad.c() )
		{
			// no ad to show
			videoActive.set( false );
		}
		else
		{
			// videoActive is set before the show call and read back afterwards, so the result
			// reports whatever state that call leaves it in; onPlaybackEnd and the not-shown
			// callback both test this flag.
			videoActive.set( true );

			ad.a( AdColonyAdHelper.getInstance() ).k();

			result = videoActive.get();
		}

		return result;
	}

	@Override
	public void onPlaybackStart()
	{
		com.jirbo.adcolony.d.c();
	}

	@Override
	public void onPlaybackEnd()
	{
		// This runs from the base onResume after videoInProgress has been cleared, so
		// notifyVideoEnd dispatches at once instead of queueing.
		com.jirbo.adcolony.d.a( activity );

		if( videoActive.get() )
		{
			notifyVideoEnd();
		}
	}

	@Override
	public void a( k v4vcEvent )
	{
		Console.log( "AdColonyVideoAdHelper", "onAdColonyV4VCReward" );

		// Only an event whose a() is true sets the flag; it is never cleared here because
		// dispatchPlayVideo resets it before each play.
		if( v4vcEvent.a() )
		{
			rewardGranted.set( true );
		}
	}

	@Override
	public void a( boolean avail, String zoneId )
	{
		Console.log( "AdColonyVideoAdHelper", "onAdColonyAdAvailabilityChange" );

		// zoneId is ignored, so a change in any zone sets availability for the whole network,
		// queued while a video is in progress.
		setVideoAvailability( avail );
	}

	@Override
	public void b( AdColonyAd ad )
	{
		Console.log( "AdColonyVideoAdHelper", "onAdColonyAdStarted" );
	}

	@Override
	public void a( AdColonyAd ad )
	{
		if( ad.a() )
		{
			Console.log( "AdColonyVideoAdHelper", "adNotShown" );

			setVideoAvailability( false );

			// A video marked active that was not shown still ends, so the game moves on.
			if( videoActive.get() )
			{
				notifyVideoEnd();
			}
		}
	}
}
