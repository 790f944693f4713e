/*
 * Stand-in for a Google Mobile Ads interstitial (an outside ad network). It behaves like a network
 * with an ad ready: a load succeeds; showing it opens and closes it, on the main thread. A shown
 * ad stays loaded until the next load, as the SDK's does.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context)
	{
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onAdOpened();
				listener.onAdClosed();
			}
		});
	}
}
