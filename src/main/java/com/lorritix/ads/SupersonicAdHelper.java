/*
 * Connects the IronSource mediation SDK to the shared ad flow. The singleton registers itself as
 * SDK listener before init. Availability arrives only through the b(boolean) callback, since
 * requestVideoAd does nothing. The close callback and the show-failure callback both end the video
 * through notifyVideoEnd.
 */
package com.lorritix.ads;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.k;
import com.ironsource.mediationsdk.sdk.w;
import com.lorritix.helpers.OsUtilsHelper;
import com.lorritix.utils.Console;

public class SupersonicAdHelper extends BaseAdNetworkHelper
	implements w
{
	private static SupersonicAdHelper instance = null;

	public static SupersonicAdHelper getInstance()
	{
		if( instance == null )
		{
			instance = new SupersonicAdHelper();
		}

		return instance;
	}

	@Override
	public void initNetwork()
	{
		Console.log( "SupersonicVideoAdHelper", "initialize" );

		IronSource.a( getInstance() );

		String uniqueKey = OsUtilsHelper.getGoogleAdvertisingId();

		// An empty advertising id is replaced by a fixed fallback, so the SDK is always given a
		// non-empty user id.
		if( uniqueKey.isEmpty() )
		{
			uniqueKey = "UNKNOWN_USER";
		}

		IronSource.a( uniqueKey );
		IronSource.a( activity, "YOUR_IRONSOURCE_APP_KEY" );

		initialized.set( true );
	}

	@Override
	public void requestVideoAd()
	{
	}

	@Override
	public boolean playVideo()
	{
		Console.log( "SupersonicVideoAdHelper", "playVideoAd" );

		// videoActive is set without checking availability; a failed show comes back through e(),
		// which ends the video.
		videoActive.set( true );

		IronSource.a();

		return videoActive.get();
	}

	@Override
	public void onPlaybackStart()
	{
		IronSource.b( activity );
	}

	@Override
	public void onPlaybackEnd()
	{
		if( initialized.get() && activity != null )
		{
			IronSource.a( activity );
		}
	}

	@Override
	public void h()
	{
		Console.log( "SupersonicVideoAdHelper", "onRewardedVideoAdOpened" );
	}

	@Override
	public void i()
	{
		Console.log( "SupersonicVideoAdHelper", "onRewardedVideoAdClosed" ) ;

		notifyVideoEnd();
	}

	@Override
	public void b( final boolean avail )
	{
		Console.log( "SupersonicVideoAdHelper", "onVideoAvailabilityChanged -> " + avail );

		setVideoAvailability( avail );
	}

	@Override
	public void a( final k placement )
	{
		rewardGranted.set( true );
	}

	@Override
	public void e( com.ironsource.mediationsdk.logger.b error )
	{
		// A show failure ends the video like a close, so the native side still gets the next-ad
		// signal; a reward is paid only if a reward callback already set the flag.
		Console.log( "SupersonicVideoAdHelper", "onRewardedVideoShowFail " + error.b() );

		notifyVideoEnd();
	}
}
