package com.lorritix.helpers;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base of every helper singleton. The game activity hands itself to each helper before calling
 * onCreate, and forwards its lifecycle to the hooks below, which do nothing here.
 */
public class BaseHelper
{
	public Cocos2dxActivity activity;

	public Cocos2dxActivity getActivity()
	{
		return activity;
	}

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Runs the task on the activity's UI thread: at once when called there, else posted.
	 */
	public void runOnUiThread(Runnable task)
	{
		if (activity != null)
		{
			activity.runOnUiThread(task);
		}
	}

	/**
	 * Queues the task on the engine's GL thread, where native code may be called.
	 */
	public void runOnNativeThread(Runnable task)
	{
		if (activity != null)
		{
			activity.mGLSurfaceView.queueEvent(task);
		}
	}
}
