/*
 * Checks TrackingHelper against recording AppsFlyerLib and AppEventsLogger objects, whose sent
 * lists hold each call as text in call order.
 */
package com.lorritix.tracking;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import testing.GameRun;

import static org.junit.Assert.assertEquals;

public class TrackingHelperTest extends GameRun
{
	@Test
	public void eventsReachAppsFlyerAndTheFacebookLogger()
	{
		// GameRun does not reset these lists, so each test clears them before use.
		AppsFlyerLib.getInstance().sent.clear();
		AppEventsLogger.sent.clear();
		// The Android id is set before start so that it is the value passed on as
		// androidId(a1b2c3).
		android.provider.Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3");
		start();
		TrackingHelper tracking = TrackingHelper.getInstance();

		tracking.initAppsFlyer();
		tracking.startTracking();
		tracking.trackRevenue(4.99, "EUR");
		tracking.trackEvent("tutorial_done");
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("case", "3");
		tracking.logEvent("case_solved", extras);
		tracking.logEvent("level_up", new HashMap<String, String>());

		// Revenue is sent as the currency followed by a Sale event carrying af_currency and
		// af_revenue; a plain trackEvent sends null values.
		assertEquals(Arrays.asList("init(null)", "androidId(a1b2c3)",
				"imei()", "startTracking(null)", "currency(EUR)", "trackEvent(Sale, {af_currency=EUR, af_revenue=4.99})",
				"trackEvent(tutorial_done, null)"), AppsFlyerLib.getInstance().sent);
		// An empty extras map logs the event name alone.
		assertEquals(Arrays.asList("activateApp(" + app.getPackageName() + ")", "logEvent(case_solved, case=3)", "logEvent(level_up)"), AppEventsLogger.sent);
	}

	@Test
	public void withoutAnActivityAppsFlyerHearsNothing()
	{
		AppsFlyerLib.getInstance().sent.clear();
		// With no started activity, neither initAppsFlyer nor trackEvent sends anything.
		TrackingHelper.getInstance().initAppsFlyer();
		TrackingHelper.getInstance().trackEvent("x");
		assertEquals(Collections.emptyList(), AppsFlyerLib.getInstance().sent);
	}
}
