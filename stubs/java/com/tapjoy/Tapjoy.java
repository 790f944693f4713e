/*
 * Stand-in for the Tapjoy SDK (an outside ad network). It behaves like a network with a video
 * ready: connecting succeeds, on the main thread; the video listener hears the videos placements
 * play.
 */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy
{
	static final Handler mainThread = new Handler(Looper.getMainLooper());
	static TJVideoListener videoListener;

	public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener)
	{
		mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onConnectSuccess();
			}
		});
	}

	public static void setVideoListener(TJVideoListener listener)
	{
		videoListener = listener;
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener)
	{
	}
}
