/*
 * Stand-in for the IronSource mediation SDK (an outside ad network), under the short names the
 * project calls. It behaves like a network with a rewarded video ready: once initialised it reports
 * the video available; showing it opens, rewards and closes it, on the main thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.b;
import com.ironsource.mediationsdk.model.k;
import com.ironsource.mediationsdk.sdk.w;

public class IronSource
{
	private static final Handler mainThread = new Handler(Looper.getMainLooper());
	private static w listener;
	private static boolean initialized = false;

	/** Sets the rewarded video listener. */
	public static void a(w rewardedVideoListener)
	{
		listener = rewardedVideoListener;
	}

	/** Sets the user id. */
	public static void a(String userId)
	{
	}

	/** Initialises the SDK for the app key. */
	public static void a(Activity activity, String appKey)
	{
		initialized = true;
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.b(true);
			}
		});
	}

	/** Shows the rewarded video. */
	public static void a()
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!initialized)
				{
					listener.e(new b("No ads to show"));
					return;
				}
				listener.h();
				listener.a(new k());
				listener.i();
			}
		});
	}

	/** The activity resumes. */
	public static void a(Activity activity)
	{
	}

	/** The activity pauses. */
	public static void b(Activity activity)
	{
	}
}
