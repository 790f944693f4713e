/*
 * Stand-in for the AdColony SDK (an outside ad network), under the short names the project calls.
 * It behaves like a network with a video ready in every configured zone: configuring reports each
 * zone available to the availability listeners, on the main thread.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class d
{
	static final Handler mainThread = new Handler(Looper.getMainLooper());
	static final List<String> zones = new ArrayList<String>();
	static final List<e> availabilityListeners = new ArrayList<e>();
	static final List<j> rewardListeners = new ArrayList<j>();

	/** Configures the SDK for the app and its zones. */
	public static void a(Activity activity, String clientOptions, final String appId, String... zoneIds)
	{
		// A new configuration starts without the listeners of an earlier one.
		zones.clear();
		availabilityListeners.clear();
		rewardListeners.clear();
		if (zoneIds != null)
		{
			zones.addAll(Arrays.asList(zoneIds));
		}
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (String zone : zones)
				{
					for (e listener : availabilityListeners)
					{
						listener.a(true, zone);
					}
				}
			}
		});
	}

	/** Adds an availability listener. */
	public static void a(e listener)
	{
		availabilityListeners.add(listener);
	}

	/** Adds a reward (V4VC) listener. */
	public static void a(j listener)
	{
		rewardListeners.add(listener);
	}

	/** The activity resumes. */
	public static void a(Activity activity)
	{
	}

	/** The activity pauses. */
	public static void c()
	{
	}
}
