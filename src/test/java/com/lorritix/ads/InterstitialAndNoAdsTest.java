/*
 * Robolectric tests, on GameRun, for the Google interstitial helper and the no-ads purchase
 * dialog, each checked through the strings GameNatives records. The interstitial test answers an
 * ad unit, then loads twice, shows and loads again, checking that each step adds only the expected
 * calls. Without an answered ad unit, nothing happens past the ad-unit lookup. shown() builds and
 * shows BuyNoAdsDialog on the UI thread, and the dialog test checks its texts and that its buy and
 * close buttons reach the game once the looper drains.
 */
package com.lorritix.ads;

import android.widget.TextView;

import com.lorritix.ads.interstitials.GoogleInterstitialAdHelper;
import com.lorritix.criminalcasepacificbayandroid.R;
import com.lorritix.game.CriminalCaseLauncher;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import natives.GameNatives;
import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterstitialAndNoAdsTest extends GameRun
{
	@Test
	public void theGoogleInterstitialLoadsOnceShowsAndAsksForTheNext()
	{
		start();
		GameNatives.calls.clear();
		// With unit-1 answered, the helper has an ad unit to load.
		GameNatives.answer("nativeGetAdUnitForPlayerProflile", "unit-1");
		GoogleInterstitialAdHelper.getInstance().loadInterstitial();
		idle();
		GoogleInterstitialAdHelper.getInstance().loadInterstitial();
		idle();
		// The second load added nothing: one ad-unit lookup and one availability report in all.
		assertEquals(Arrays.asList("nativeGetAdUnitForPlayerProflile()", "nativeSetNetworkAdAvailable(google)"), GameNatives.calls);

		GoogleInterstitialAdHelper.getInstance().showInterstitial();
		idle();
		idle();
		// Indexes 2 and 3 follow the two load calls: the show requests the interstitial and then
		// reports it closed, and the two idles let both happen.
		assertEquals(Arrays.asList("nativeRequestInterstitial(google)", "nativeOnInterstitialClosed()"), GameNatives.calls.subList(2, 4));

		// A shown interstitial is loaded again on request.
		GoogleInterstitialAdHelper.getInstance().loadInterstitial();
		idle();
		// After a show, a new load reports availability again.
		assertEquals("nativeSetNetworkAdAvailable(google)", GameNatives.calls.get(GameNatives.calls.size() - 1));
	}

	@Test
	public void withoutAnAdUnitNothingLoads()
	{
		start();
		GameNatives.calls.clear();
		GoogleInterstitialAdHelper.getInstance().loadInterstitial();
		GoogleInterstitialAdHelper.getInstance().showInterstitial();
		idle();
		// No ad unit was answered, so load stops after the lookup and show adds nothing.
		assertEquals(Arrays.asList("nativeGetAdUnitForPlayerProflile()"), GameNatives.calls);
	}

	private BuyNoAdsDialog shown(final CriminalCaseLauncher game)
	{
		// A one-element array lets the runnable set the dialog, since an anonymous class can only
		// capture final locals.
		final BuyNoAdsDialog[] dialog = new BuyNoAdsDialog[1];
		game.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dialog[0] = new BuyNoAdsDialog(game, "No more ads", "Play without ads forever.", "Purchases are final.", "Buy for 2.99");
				dialog[0].show();
			}
		});
		// Read right after runOnUiThread, so this relies on the runnable having already run on the
		// calling thread.
		return dialog[0];
	}

	@Test
	public void theNoAdsDialogShowsItsTextsAndItsButtonsReachTheGame()
	{
		CriminalCaseLauncher game = start().get();
		GameNatives.calls.clear();
		BuyNoAdsDialog dialog = shown(game);
		assertEquals("No more ads", ((TextView)dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("Play without ads forever.", ((TextView)dialog.findViewById(R.id.message)).getText().toString());
		assertEquals("Purchases are final.", ((TextView)dialog.findViewById(R.id.notice)).getText().toString());
		assertEquals("Buy for 2.99", dialog.buyButton.getText().toString());

		// Back does not dismiss the dialog.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.buyButton.performClick();
		// After a buy click the dialog stays up until the looper is drained; then it is gone and
		// noAdsBuy() is the only call.
		assertTrue(dialog.isShowing());
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Collections.singletonList("noAdsBuy()"), GameNatives.calls);

		dialog = shown(game);
		// A second dialog's close button dismisses it and adds noAdsClose() after the earlier
		// noAdsBuy().
		dialog.findViewById(R.id.btn_close).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("noAdsBuy()", "noAdsClose()"), GameNatives.calls);
	}
}
