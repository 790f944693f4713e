/*
 * Stand-in for a Google Mobile Ads rewarded video (an outside ad network). It behaves like a
 * network with a video ready: a load succeeds; showing it opens, starts, rewards and closes it, on
 * the main thread. A shown video is no longer loaded.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd
{
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private RewardedVideoAdListener listener;
	private boolean loaded = false;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(String adUnitId, AdRequest request)
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				loaded = true;
				listener.onRewardedVideoAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onRewardedVideoAdOpened();
				listener.onRewardedVideoStarted();
				listener.onRewarded(new RewardItem()
				{
				});
				listener.onRewardedVideoAdClosed();
			}
		});
	}
}
