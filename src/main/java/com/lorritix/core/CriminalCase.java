/*
 * The game activity builds a fixed list of helper singletons in onCreate, gives each one the
 * activity and then forwards every lifecycle callback and activity result to them in list order.
 * The helpers reach the activity only through their activity field, so it is set on each before
 * that helper's onCreate runs. The helpers array is filled only in onCreate, so every other
 * forwarded callback relies on onCreate having run first. getAppVersionCode reads the installed
 * version code of the running package.
 */
package com.lorritix.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lorritix.ads.AdColonyAdHelper;
import com.lorritix.ads.AppLovinAdHelper;
import com.lorritix.ads.BridaNoAdHelper;
import com.lorritix.ads.FacebookAdHelper;
import com.lorritix.ads.GoogleAdHelper;
import com.lorritix.ads.SupersonicAdHelper;
import com.lorritix.ads.TapjoyVideoAdHelper;
import com.lorritix.ads.UnityVideoAdHelper;
import com.lorritix.ads.VungleAdHelper;
import com.lorritix.ads.interstitials.GoogleInterstitialAdHelper;
import com.lorritix.facebook.FacebookHelper;
import com.lorritix.helpers.BaseHelper;
import com.lorritix.helpers.OsUtilsHelper;
import com.lorritix.iab.IABHelper;
import com.lorritix.notification.LocalNotificationHelper;
import com.lorritix.notification.PushNotificationHelper;
import com.lorritix.share.ShareHelper;
import com.lorritix.tracking.TrackingHelper;
import com.lorritix.xpromo.XPromoHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity. It hands itself to every helper singleton and forwards its lifecycle to them.
 */
public class CriminalCase extends Cocos2dxActivity
{
	private BaseHelper[] helpers;

	@SuppressWarnings("deprecation")
	public static int getAppVersionCode()
	{
		try
		{
			// The package looked up is the running app's own, and a lookup failure gives 0 as the
			// version code.
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Starts the background read of the advertising id.
		OsUtilsHelper.getGoogleAdvertisingId();

		// List order is call order for every callback forwarded below, so a helper that needs
		// another's setup must come after it.
		helpers = new BaseHelper[] {
			XPromoHelper.getInstance(),
			ShareHelper.getInstance(),
			IABHelper.getInstance(),
			LocalNotificationHelper.getInstance(),
			PushNotificationHelper.getInstance(),
			FacebookHelper.getInstance(),
			TrackingHelper.getInstance(),
			SupersonicAdHelper.getInstance(),
			AdColonyAdHelper.getInstance(),
			TapjoyVideoAdHelper.getInstance(),
			GoogleAdHelper.getInstance(),
			UnityVideoAdHelper.getInstance(),
			AppLovinAdHelper.getInstance(),
			BridaNoAdHelper.getInstance(),
			FacebookAdHelper.getInstance(),
			VungleAdHelper.getInstance(),
			GoogleInterstitialAdHelper.getInstance(),
		};

		for (BaseHelper helper : helpers)
		{
			// Set before onCreate, because a helper may use the activity during its own setup, as
			// IABHelper does when it binds to the billing service.
			helper.activity = this;
			helper.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		for (BaseHelper helper : helpers)
		{
			helper.onStart();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		for (BaseHelper helper : helpers)
		{
			helper.onResume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		for (BaseHelper helper : helpers)
		{
			helper.onPause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		for (BaseHelper helper : helpers)
		{
			helper.onStop();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		for (BaseHelper helper : helpers)
		{
			// Every helper sees every result and must filter by request code itself, as IABHelper
			// does with its purchase request code.
			helper.onActivityResult(requestCode, resultCode, data);
		}
	}
}
