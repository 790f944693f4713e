/*
 * Stand-in for a Google Mobile Ads request, built with the extras and test devices the app gives.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest
{
	private AdRequest()
	{
	}

	public static final class Builder
	{
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras)
		{
			return this;
		}

		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
