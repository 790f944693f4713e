/*
 * Stand-in for the Vungle SDK (an outside ad network). It behaves like a network with a video
 * ready: once initialised the ad is playable; playing it starts it, views it to the end and ends
 * it, completed when incentivized, on the main thread.
 */
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub
{
	private static final VunglePub instance = new VunglePub();

	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private EventListener[] listeners = new EventListener[0];
	private boolean initialized = false;

	public static VunglePub getInstance()
	{
		return instance;
	}

	public void init(Context context, String appId)
	{
		initialized = true;
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (EventListener listener : listeners)
				{
					listener.onAdPlayableChanged(true);
				}
			}
		});
	}

	public void setEventListeners(EventListener... eventListeners)
	{
		listeners = eventListeners;
	}

	public boolean isAdPlayable()
	{
		return initialized;
	}

	public void playAd(final AdConfig config)
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (EventListener listener : listeners)
				{
					listener.onAdStart();
					listener.onVideoView(true, 30000, 30000);
					listener.onAdEnd(config.incentivized, true);
				}
			}
		});
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}
}
