/*
 * Stand-in for Google Play services' advertising-id client (the served library refuses any Play
 * services not signed by Google, which no stand-in device can give). It reads the same per-install
 * id as the device's AdvertisingIdService stand-in, off the main thread as the real client does.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

public class AdvertisingIdClient
{
	public static final class Info
	{
		private final String id;

		Info(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		}
		return new Info(AdvertisingIdService.advertisingId(context.getApplicationContext()));
	}
}
