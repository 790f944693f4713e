/*
 * Wraps event reporting to AppsFlyer and the Facebook app-events logger behind a lazily created
 * singleton. onCreate must run first: it reads the AppsFlyer key from a string resource named
 * appsflyer_api_key and creates eventLogger, which logEvent needs. The AppsFlyer methods do
 * nothing while activity is null.
 */
package com.lorritix.tracking;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.lorritix.helpers.BaseHelper;
import com.lorritix.helpers.OsUtilsHelper;
import com.lorritix.utils.Console;

import java.util.HashMap;
import java.util.Map;

public class TrackingHelper extends BaseHelper
{
	private static TrackingHelper instance = null;
	
	private AppEventsLogger eventLogger;
	
	/**
	 * Static, so it keeps the last key read; it stays null when the resource is missing.
	 */
	private static String appsFlyerApiKey;
	
	public static TrackingHelper getInstance()
	{
		if (instance == null)
		{
			instance = new TrackingHelper();
		}

		return instance;
	}
	
	private TrackingHelper()
	{
		activity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Initialize options
		int resId = activity.getResources().getIdentifier("appsflyer_api_key", "string", activity.getPackageName());
		// getIdentifier returns 0 when no string resource of that name exists, and the key is then
		// left unset.
		if (resId!= 0)
		{
			appsFlyerApiKey = activity.getResources().getString(resId);
		}

		// Set up logger
		AppEventsLogger.activateApp(getActivity().getApplication());
		eventLogger = AppEventsLogger.newLogger(getActivity().getApplicationContext());
	}
	
	@Override
	public void onStart() {}

	@Override
	public void onStop() {}

	public void initAppsFlyer()
	{
		if (activity != null)
		{
	        // Passes the API key read in onCreate and the device identifiers from OsUtilsHelper to
	        // the library.
	        AppsFlyerLib.getInstance().a(activity.getApplication(), TrackingHelper.appsFlyerApiKey);
	        AppsFlyerLib.getInstance().b(OsUtilsHelper.getDeviceAndroidID());
	        AppsFlyerLib.getInstance().a(OsUtilsHelper.getDeviceIMEI());
		}
	}
	
	public void startTracking()
	{
		if (activity != null)
		{
			Context c = activity.getApplicationContext();
			AppsFlyerLib.getInstance().b(c, TrackingHelper.appsFlyerApiKey);
		}
	}
	
	/**
	 * Reports a Sale event that carries the currency and revenue under af_currency and af_revenue,
	 * e.g. USD and 4.99.
	 */
	public void trackRevenue(double revenue, String currency)
	{
		if (activity != null)
    	{
    		Console.log("TrackingHelper", "TrackingHelper::appFlyerTrackRevenue");

    		Context c = activity.getApplicationContext();
			AppsFlyerLib.getInstance().c(currency);
			
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_currency", currency);
			eventValue.put("af_revenue", revenue);
			AppsFlyerLib.getInstance().a(c, "Sale",eventValue);
    	}
	}
	
	public void trackEvent(String group)
	{
		if (activity != null)
		{
			Console.log("TrackingHelper", "TrackingHelper::appsFlyerTrackEvent - " + group);
    		Context c = activity.getApplicationContext();
			AppsFlyerLib.getInstance().a(c, group, null);
		}
	 }
	
	/**
	 * Copies each entry of extraDataMap into a Bundle of strings and logs it under eventName; an
	 * empty map logs the event with an empty Bundle.
	 */
	public void logEvent(String eventName, HashMap<String, String> extraDataMap)
	{
		Bundle extraData = new Bundle();
		if (extraDataMap.size() > 0)
		{
			for(Map.Entry<String, String> entry : extraDataMap.entrySet())
			{
				extraData.putString(entry.getKey(), entry.getValue());
			}
		}
		
		eventLogger.logEvent(eventName, extraData);
	}
}
