/*
 * Robolectric tests, built on GameRun, for AdNativeInterface's path from the game through each
 * video ad network helper and back through the GameNatives calls the game records. A typical test
 * starts the launcher, inits and requests a network, plays it, and checks the recorded call
 * strings, mostly the last two, since earlier setup calls vary by network. Placement ids are
 * answered before each test, GameNatives.calls is cleared before the step under check, and calls()
 * drains pending work before reading. The bridano path also answers its servers and media
 * download, waits for availability, then drives the player screen the game starts.
 */
package com.lorritix.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.bridano.sdkandroid.PlayerActivity;
import com.lorritix.game.CriminalCaseLauncher;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import natives.GameNatives;
import servers.OutsideServers;
import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdNetworksTest extends GameRun
{
	/**
	 * Controller of the launcher, set by each test and used to pause, resume or restart it.
	 */
	private ActivityController<CriminalCaseLauncher> game;

	@Before
	public void placements()
	{
		// Answers the placement lookups with placement-1, the id the networks and the bridano
		// campaign use.
		GameNatives.answer("nativeGetPlacementIdForPlayerProfile", "placement-1");
		GameNatives.answer("nativeGetAllPlacementIdsForNetwork", new String[] { "placement-1" });
	}

	private List<String> calls()
	{
		// Drains pending work first, so the list is read only after queued callbacks have reported
		// to the game; the live list is returned, not a copy.
		idle();
		return GameNatives.calls;
	}

	/** The game inits and requests the network, hears it available, plays it and hears the end. */
	private void rewardPath(String network)
	{
		game = start();
		AdNativeInterface.init(network);
		idle();
		AdNativeInterface.requestVideoAd(network);
		// calls() is evaluated twice here, once for the failure message and once for the check.
		assertTrue(calls().toString(), calls().contains("nativeSetNetworkAvailability(" + network + ", true)"));

		GameNatives.calls.clear();
		// playVideoAd returns true here because the requested network reported a video available.
		assertTrue(AdNativeInterface.playVideoAd(network));
		idle();
		// A pause and resume of the game follows the show; after it the reward and then the
		// next-ad request must be the last two calls.
		game.pause().resume();
		assertEquals(Arrays.asList("nativeRewardUser()", "nativeNextAd()"), calls().subList(calls().size() - 2, calls().size()));
	}

	@Test
	public void supersonic()
	{
		rewardPath(BaseAdNetworkHelper.SUPERSONIC);
	}

	@Test
	public void adColony()
	{
		rewardPath(BaseAdNetworkHelper.AD_COLONY);
	}

	@Test
	public void tapjoy()
	{
		rewardPath(BaseAdNetworkHelper.TAPJOY);
	}

	@Test
	public void google()
	{
		rewardPath(BaseAdNetworkHelper.GOOGLE);
	}

	@Test
	public void unity()
	{
		rewardPath(BaseAdNetworkHelper.UNITY);
	}

	@Test
	public void appLovin()
	{
		rewardPath(BaseAdNetworkHelper.APPLOVIN);
	}

	@Test
	public void facebook()
	{
		rewardPath(BaseAdNetworkHelper.FB);
	}

	@Test
	public void vungle()
	{
		rewardPath(BaseAdNetworkHelper.VUNGLE);
	}

	/** The game plays the bridano network's video, whose player screen is returned. */
	private PlayerActivity playBridano() throws Exception
	{
		String server = "http://adserver.ads-platform.example/v1/init/YOUR_BRIDANO_APP_ID";
		// Init answer for the bridano app with status ACTIVE and checksumActive set to false.
		OutsideServers.answer(server, "{\"status\":\"ACTIVE\",\"checksumActive\":false}");
		// One campaign: advertCode A, videoId B and 720p make its file A-B-720p.mp4, its placement
		// matches the answered one, and its duration is 4 with 2 guaranteed.
		OutsideServers.answer("http://cmp.ads-platform.example/v1/delivery/YOUR_BRIDANO_APP_ID/get_campaigns", "[{\"campaignCode\":\"7\","
				+ "\"advertCode\":\"A\",\"videoId\":\"B\",\"videoQuality\":\"720p\",\"placementCode\":\"placement-1\",\"duration\":4,"
				+ "\"guaranteedDuration\":2,\"playerEnableAutoTransition\":1,\"videoUrl\":\"http://media.example/7.mp4\"}]");
		// Answers the media host with status 200 and the bytes of "video", so the download can
		// finish.
		OutsideServers.answer("http://media.example/", 200, "video".getBytes());
		game = start();
		// Polls up to 300 times with 20 ms sleeps, about 6 s at most, until bridano is reported
		// available; the assertion after the loop fails if that never happened.
		for (int i = 0; i < 300 && !GameNatives.calls.contains("nativeSetNetworkAvailability(bridano, true)"); i++)
		{
			idle();
			Thread.sleep(20);
		}
		AdNativeInterface.init(BaseAdNetworkHelper.BRIDANO);
		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.BRIDANO);
		assertTrue(calls().contains("nativeSetNetworkAvailability(bridano, true)"));

		File video = new File(game.get().getDir("vc_videos", Context.MODE_PRIVATE), "A-B-720p.mp4");
		// Gives the media player shadow a 4000 ms video at that path, matching the campaign's
		// duration of 4.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game.get(), Uri.parse(video.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(4000, 0));
		GameNatives.calls.clear();
		assertTrue(AdNativeInterface.playVideoAd(BaseAdNetworkHelper.BRIDANO));
		// The game is paused and stopped as the player takes over; the intent it started then
		// builds the PlayerActivity.
		game.pause().stop();
		return Robolectric.buildActivity(PlayerActivity.class, shadowOf(game.get()).getNextStartedActivity()).setup().get();
	}

	@Test
	public void bridano() throws Exception
	{
		PlayerActivity screen = playBridano();
		// Five seconds of main-looper time run past the 4000 ms video before the landing view is
		// clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		screen.findViewById(com.bridano.sdkandroid.R.id.vc__landing_top).performClick();
		assertTrue(screen.isFinishing());

		// Restarted and started but not yet resumed, the game must not have received the next-ad
		// request.
		game.restart().start();
		assertFalse(calls().contains("nativeNextAd()"));
		game.resume();
		// Only on resume do the reward and then the next-ad request arrive.
		assertEquals(Arrays.asList("nativeRewardUser()", "nativeNextAd()"), calls().subList(calls().size() - 2, calls().size()));
	}

	@Test
	public void aCancelledBridanoVideoEndsWithoutAReward() throws Exception
	{
		// After a back press in the player, the game, once resumed, gets the next-ad request but
		// no reward.
		playBridano().onBackPressed();
		game.restart().start().resume();
		assertTrue(calls().contains("nativeNextAd()"));
		assertFalse(calls().contains("nativeRewardUser()"));
	}

	@Test
	public void anAdColonyVideoThatIsNotShownStillEnds()
	{
		game = start();
		AdNativeInterface.init(BaseAdNetworkHelper.AD_COLONY);
		idle();
		GameNatives.calls.clear();
		// Playing returns true; the outcome of the show is reported later.
		assertTrue(AdNativeInterface.playVideoAd(BaseAdNetworkHelper.AD_COLONY));
		// The zone has no video any more when the show runs.
		com.jirbo.adcolony.d.a(game.get(), "", "YOUR_ADCOLONY_APP_ID");
		// Ends with the network marked unavailable, then the next-ad request, and no reward.
		assertEquals(Arrays.asList("nativeSetNetworkAvailability(ad_colony, false)", "nativeNextAd()"), calls().subList(calls().size() - 2, calls().size()));
	}

	@Test
	public void aFailedTapjoyRequestLetsTheNextOneThrough()
	{
		game = start();
		AdNativeInterface.init(BaseAdNetworkHelper.TAPJOY);
		idle();
		TapjoyVideoAdHelper tapjoy = TapjoyVideoAdHelper.getInstance();
		tapjoy.requestVideoAd();
		// Reports a failure for the helper's private placement field, read by reflection, as if
		// the pending request had failed.
		tapjoy.onRequestFailure(ReflectionHelpers.<TJPlacement>getField(tapjoy, "placement"), new TJError());
		GameNatives.calls.clear();
		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.TAPJOY);
		// After the failure a new request goes through and yields exactly one availability call,
		// true.
		assertEquals(Collections.singletonList("nativeSetNetworkAvailability(tapjoy, true)"), calls());
	}

	@Test
	public void eventsWhilePausedReachTheGameInOrderOnResume()
	{
		game = start();
		AdNativeInterface.init(BaseAdNetworkHelper.SUPERSONIC);
		idle();
		// Paused before playing, so every event of the show happens while the game is in the
		// background.
		game.pause();
		GameNatives.calls.clear();
		assertTrue(AdNativeInterface.playVideoAd(BaseAdNetworkHelper.SUPERSONIC));
		idle();
		SupersonicAdHelper.getInstance().b(false);
		// Nothing reaches the game while it is paused.
		assertEquals(Collections.emptyList(), calls());

		game.resume();
		// Resume delivers the held events in their original order: reward, next ad, then
		// unavailability.
		assertEquals(Arrays.asList("nativeRewardUser()", "nativeNextAd()", "nativeSetNetworkAvailability(supersonic, false)"), calls());
	}

	@Test
	public void nothingToPlayGrantsNothing()
	{
		GameNatives.clear();
		game = start();
		// Unity was never inited, so there is nothing to play and false comes back.
		assertFalse(AdNativeInterface.playVideoAd(BaseAdNetworkHelper.UNITY));
		AdNativeInterface.init("unknown");
		// An unknown network name inits without throwing and still has nothing to play.
		assertFalse(AdNativeInterface.playVideoAd("unknown"));

		AdNativeInterface.init(BaseAdNetworkHelper.GOOGLE);
		idle();
		// Inited but never requested, google has nothing loaded.
		assertFalse(AdNativeInterface.playVideoAd(BaseAdNetworkHelper.GOOGLE));

		AdNativeInterface.init(BaseAdNetworkHelper.FB);
		idle();
		GameNatives.calls.clear();
		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.FB);
		assertFalse(AdNativeInterface.playVideoAd(BaseAdNetworkHelper.FB));
		// The failed request reports fb unavailable, and no reward is given.
		assertTrue(calls().contains("nativeSetNetworkAvailability(fb, false)"));
		assertFalse(calls().contains("nativeRewardUser()"));
	}

	@Test
	public void aSkippedVideoEndsWithoutAReward()
	{
		rewardPath(BaseAdNetworkHelper.UNITY);
		GameNatives.calls.clear();
		// A skipped finish for placement-1 ends the ad with only the next-ad request and no
		// reward.
		UnityVideoAdHelper.getInstance().onUnityAdsFinish("placement-1", UnityAds.FinishState.SKIPPED);
		idle();
		assertEquals(Collections.singletonList("nativeNextAd()"), calls());
	}

	@Test
	public void requestsAreNotRepeatedWhileOneIsPendingOrLoaded()
	{
		game = start();
		AdNativeInterface.init(BaseAdNetworkHelper.GOOGLE);
		AdNativeInterface.init(BaseAdNetworkHelper.TAPJOY);
		idle();
		GameNatives.calls.clear();
		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.GOOGLE);
		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.GOOGLE);
		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.GOOGLE);
		// Three google requests in a row reach the game as a single availability call.
		assertEquals(1, Collections.frequency(calls(), "nativeSetNetworkAvailability(google, true)"));

		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.TAPJOY);
		idle();
		AdNativeInterface.requestVideoAd(BaseAdNetworkHelper.TAPJOY);
		// For tapjoy, a second request after the first has loaded leaves true then false as the
		// last two calls.
		assertEquals(Arrays.asList("nativeSetNetworkAvailability(tapjoy, true)", "nativeSetNetworkAvailability(tapjoy, false)"),
				calls().subList(calls().size() - 2, calls().size()));
	}
}
