/*
 * Stand-in for the AppLovin SDK (an outside ad network), under the short names the project calls:
 * b(context) initialises it.
 */
package com.applovin.sdk;

import android.content.Context;

public class l
{
	public static void b(Context context)
	{
	}
}
