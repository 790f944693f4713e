/*
 * Stand-in for the Facebook SDK's set-up: it keeps the Graph API version the app asks for.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk
{
	private static String graphApiVersion = "v8.0";

	public static void sdkInitialize(Context context)
	{
	}

	public static void setGraphApiVersion(String version)
	{
		graphApiVersion = version;
	}

	public static String getGraphApiVersion()
	{
		return graphApiVersion;
	}
}
