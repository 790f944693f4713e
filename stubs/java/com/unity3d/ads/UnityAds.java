/*
 * Stand-in for Unity Ads (an outside ad network). It behaves like a network with a video ready in
 * every placement: once initialised it reports the default placement ready; showing a placement
 * starts it and finishes it completed, on the main thread. Showing before initialising is an
 * error.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds
{
	public enum FinishState
	{
		ERROR,
		SKIPPED,
		COMPLETED
	}

	public enum UnityAdsError
	{
		NOT_INITIALIZED
	}

	private static final Handler mainThread = new Handler(Looper.getMainLooper());
	private static IUnityAdsListener listener;
	private static boolean initialized = false;

	public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener, boolean testMode)
	{
		listener = adsListener;
		initialized = true;
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onUnityAdsReady("rewardedVideo");
			}
		});
	}

	public static boolean isReady(String placementId)
	{
		return initialized && placementId != null;
	}

	public static void show(Activity activity, final String placementId)
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isReady(placementId))
				{
					listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not ready for " + placementId);
					return;
				}
				listener.onUnityAdsStart(placementId);
				listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
			}
		});
	}
}
