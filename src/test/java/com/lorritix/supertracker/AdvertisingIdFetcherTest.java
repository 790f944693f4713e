/*
 * Checks AdvertisingIdFetcher. A started game ends up with an id read from Play Services, which
 * OsUtilsHelper returns. A call made on the main thread throws IllegalStateException. On a device
 * whose manufacturer is Amazon, the id comes from secure settings and the limit-tracking flag.
 */
package com.lorritix.supertracker;

import android.provider.Settings;

import com.lorritix.helpers.OsUtilsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AdvertisingIdFetcherTest extends GameRun
{
	private String fetchInBackground() throws Exception
	{
		// The fetch runs on its own thread because the main thread is refused; get() blocks until
		// it ends and rethrows what it threw.
		FutureTask<String> fetch = new FutureTask<String>(new Callable<String>()
		{
			@Override
			public String call()
			{
				return AdvertisingIdFetcher.getAdvertisingId(app);
			}
		});
		new Thread(fetch).start();
		return fetch.get();
	}

	private static String awaitId() throws InterruptedException
	{
		// Polls up to 400 times with 20 ms sleeps, running the looper each round, until the id is
		// no longer empty.
		for (int i = 0; i < 400 && OsUtilsHelper.getGoogleAdvertisingId().isEmpty(); i++)
		{
			idle();
			Thread.sleep(20);
		}
		return OsUtilsHelper.getGoogleAdvertisingId();
	}

	@Test
	public void theGameGetsTheIdReadFromPlayServicesOffTheMainThread() throws Exception
	{
		start();
		// The id must be 36 characters of lowercase hex digits and hyphens.
		assertTrue(awaitId().matches("[0-9a-f-]{36}"));
	}

	@Test(expected = IllegalStateException.class)
	public void theMainThreadIsRefused()
	{
		AdvertisingIdFetcher.getAdvertisingId(app);
	}

	@Test
	public void amazonDevicesReadSecureSettings() throws Exception
	{
		ShadowBuild.setManufacturer("Amazon");
		Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 0);
		Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amzn-1234");
		assertEquals("amzn-1234", fetchInBackground());

		Settings.Secure.putString(app.getContentResolver(), "advertising_id", "00000000-0000-0000-0000-000000000000");
		// This id value also yields the empty string.
		assertEquals("", fetchInBackground());

		Settings.Secure.putString(app.getContentResolver(), "advertising_id", "amzn-1234");
		// With limit_ad_tracking set to 1 the result is empty, even though an id is set.
		Settings.Secure.putInt(app.getContentResolver(), "limit_ad_tracking", 1);
		assertEquals("", fetchInBackground());
	}
}
