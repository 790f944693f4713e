/*
 * Stand-in for AppLovin's rewarded (incentivized) interstitial, under the short names the project
 * calls. It behaves like a network with a video ready: a preload is received; showing it displays
 * it, plays it to the end, verifies the reward and hides it, on the main thread. A shown ad is no
 * longer ready.
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.a;
import com.applovin.sdk.b;
import com.applovin.sdk.d;
import com.applovin.sdk.e;
import com.applovin.sdk.h;

import java.util.HashMap;

public class c
{
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private a loaded;

	/** Creates the rewarded interstitial. */
	public static c a(Context context)
	{
		return new c();
	}

	/** Whether an ad is ready to show. */
	public boolean a()
	{
		return loaded != null;
	}

	/** Preloads an ad. */
	public void a(final d loadListener)
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				loaded = new a();
				loadListener.a(loaded);
			}
		});
	}

	/** Shows the ad for the placement. */
	public void a(Context context, String placement, final e rewardListener, final h videoListener,
			final com.applovin.sdk.c displayListener, b clickListener)
	{
		final a ad = loaded;
		loaded = null;
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				displayListener.b(ad);
				videoListener.b_(ad);
				videoListener.a(ad, 100, true);
				rewardListener.a(ad, new HashMap<String, String>());
				displayListener.a_(ad);
			}
		});
	}
}
