/*
 * Stand-in for a Facebook Audience Network rewarded video (an outside ad network). It behaves like
 * a network with a video ready: a load succeeds; showing it logs the impression, completes it and
 * closes it, on the main thread.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad
{
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private final String placementId;
	private RewardedVideoAdListener listener;
	private boolean loaded = false;

	public RewardedVideoAd(Context context, String placementId)
	{
		this.placementId = placementId;
	}

	@Override
	public String getPlacementId()
	{
		return placementId;
	}

	public void setAdListener(RewardedVideoAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd()
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				loaded = true;
				listener.onAdLoaded(RewardedVideoAd.this);
			}
		});
	}

	public boolean isAdLoaded()
	{
		return loaded;
	}

	public boolean show()
	{
		loaded = false;
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onLoggingImpression(RewardedVideoAd.this);
				listener.onRewardedVideoCompleted();
				listener.onRewardedVideoClosed();
			}
		});
		return true;
	}

	/** Drops the ad and whatever it still had to report. */
	public void destroy()
	{
		loaded = false;
		mainThread.removeCallbacksAndMessages(null);
	}
}
