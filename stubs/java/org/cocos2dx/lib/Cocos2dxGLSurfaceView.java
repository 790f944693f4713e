/*
 * Stand-in for the Cocos2d-x engine's GL view. The engine's thread is the main looper here: queued
 * events run there one after another, in the order they were queued.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView
{
	private final Handler engineThread = new Handler(Looper.getMainLooper());

	public void queueEvent(Runnable event)
	{
		engineThread.post(event);
	}
}
