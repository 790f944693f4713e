/*
 * Checks XPromoHelper: whether a package is installed, which address openStorePage opens, and that
 * the game hears once when it resumes after a store page. openedPage() returns the data of the
 * next activity started. handle() makes an activity resolve for one store URL, so that URL is used
 * instead of the web page.
 */
package com.lorritix.xpromo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.lorritix.game.CriminalCaseLauncher;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

import natives.GameNatives;
import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class XPromoHelperTest extends GameRun
{
	private ActivityController<CriminalCaseLauncher> game;

	private String openedPage(String appId, boolean amazon)
	{
		XPromoHelper.getInstance().openStorePage(appId, amazon);
		return shadowOf(game.get()).getNextStartedActivity().getDataString();
	}

	private void handle(String scheme)
	{
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "com.example.store.Details";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)), store);
	}

	@Test
	public void storePageOpensAndTheGameHearsTheReturnOnce()
	{
		game = start();
		GameNatives.calls.clear();
		// com.android.vending counts as installed in this environment, and com.example.missing
		// does not.
		assertTrue(XPromoHelper.getInstance().isAppInstalled("com.android.vending"));
		assertFalse(XPromoHelper.getInstance().isAppInstalled("com.example.missing"));

		assertEquals("https://play.google.com/store/apps/details?id=com.example.next", openedPage("com.example.next", false));
		// The first resume after opening the store sends nativeOnStoreClosed() once.
		game.pause().resume();
		idle();
		assertEquals(Collections.singletonList("nativeOnStoreClosed()"), GameNatives.calls);

		// A later pause and resume sends nothing more, so the list still has one entry.
		game.pause().resume();
		idle();
		assertEquals(1, GameNatives.calls.size());
	}

	@Test
	public void storeAppsAreUsedWhenInstalled()
	{
		game = start();
		handle("market://details?id=com.example.next");
		handle("amzn://apps/android?p=com.example.next");

		assertEquals(Arrays.asList("market://details?id=com.example.next", "amzn://apps/android?p=com.example.next"),
				Arrays.asList(openedPage("com.example.next", false), openedPage("com.example.next", true)));
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.example.other", openedPage("com.example.other", true));
	}
}
