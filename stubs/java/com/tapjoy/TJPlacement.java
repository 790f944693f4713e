/*
 * Stand-in for a Tapjoy placement: a content request succeeds and its content becomes ready;
 * showing it plays the video to the end and dismisses it, on the main thread.
 */
package com.tapjoy;

import android.content.Context;

public class TJPlacement
{
	private final TJPlacementListener listener;
	private boolean ready = false;

	public TJPlacement(Context context, String name, TJPlacementListener listener)
	{
		this.listener = listener;
	}

	public void requestContent()
	{
		Tapjoy.mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onRequestSuccess(TJPlacement.this);
				ready = true;
				listener.onContentReady(TJPlacement.this);
			}
		});
	}

	public boolean isContentReady()
	{
		return ready;
	}

	public void showContent()
	{
		ready = false;
		Tapjoy.mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onContentShow(TJPlacement.this);
				if (Tapjoy.videoListener != null)
				{
					Tapjoy.videoListener.onVideoStart();
					Tapjoy.videoListener.onVideoComplete();
				}
				listener.onContentDismiss(TJPlacement.this);
			}
		});
	}
}
