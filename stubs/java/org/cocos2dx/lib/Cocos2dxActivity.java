/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is a host program and is not part of
 * this code base). It keeps only what the project calls: the static context and the GL view on
 * whose queue the game's native side is reached.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity
{
	private static Context sContext = null;

	public Cocos2dxGLSurfaceView mGLSurfaceView;

	public static Context getContext()
	{
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sContext = this;
		mGLSurfaceView = new Cocos2dxGLSurfaceView();
	}
}
