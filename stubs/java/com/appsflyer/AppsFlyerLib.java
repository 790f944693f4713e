/*
 * Stand-in for the AppsFlyer tracking SDK (an outside tracking service), under the short member
 * names the project calls: it keeps what it was sent, in order, under the meaning of each call.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib
{
	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public final List<String> sent = new ArrayList<String>();

	public static AppsFlyerLib getInstance()
	{
		return instance;
	}

	/** Initialises tracking for the application with the developer key. */
	public void a(Application application, String devKey)
	{
		sent.add("init(" + devKey + ")");
	}

	/** The device's Android id. */
	public void b(String androidId)
	{
		sent.add("androidId(" + androidId + ")");
	}

	/** The device's IMEI. */
	public void a(String imei)
	{
		sent.add("imei(" + imei + ")");
	}

	/** Starts tracking: reports the app's launch. */
	public void b(Context context, String devKey)
	{
		sent.add("startTracking(" + devKey + ")");
	}

	/** The currency of the revenue events that follow. */
	public void c(String currencyCode)
	{
		sent.add("currency(" + currencyCode + ")");
	}

	/** An in-app event with its values. */
	public void a(Context context, String eventName, Map<String, Object> eventValues)
	{
		sent.add("trackEvent(" + eventName + ", " + (eventValues != null ? new TreeMap<String, Object>(eventValues) : null) + ")");
	}
}
