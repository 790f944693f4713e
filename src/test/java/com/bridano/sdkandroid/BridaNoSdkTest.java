/*
 * Exercises the SDK's entry point and its core helpers against the stub servers and fresh
 * singletons prepared by SdkRun. Init sends the settings request and then the campaigns request,
 * applies translations and removes stale videos. It downloads media, skips campaigns whose
 * checksum fails and stops at the settings' campaign limit. Other tests cover failing init,
 * argument checks, choosing a campaign by code, and mapping the screen's result to listener codes.
 * The rest cover placeholder replacement, tracker lookup by event, offline analytics buffering and
 * translation fallback, with the heard list showing listener calls in order.
 */
package com.bridano.sdkandroid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.SdkInstance;
import com.bridano.sdkandroid.core.SettingsApp;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import servers.OutsideServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class BridaNoSdkTest extends SdkRun
{
	@Test
	public void initAppliesTheSettingsAndDownloadsTheCampaignsMedia() throws Exception
	{
		// No campaign refers to this video, so init is expected to delete it from the videos
		// directory.
		File stale = new File(videos(), "OLD-X-720p.mp4");
		stale.createNewFile();
		initWithCampaigns();

		assertEquals(Arrays.asList(INIT, CAMPAIGNS), OutsideServers.requests.subList(0, 2));
		// One successful init is heard as two campaigns callbacks, which is the count
		// initWithCampaigns waits for.
		assertEquals(Arrays.asList("init VC_STATUS_CODE_SUCCESS", "campaigns", "campaigns"), heard);
		SettingsApp settings = SdkInstance.getInstance().getSettings();
		assertEquals("Watch it all", settings.getTranslation("android_player_label_watch"));
		assertEquals("Continue", settings.getTranslation("android_player_button_continue"));
		assertFalse(stale.exists());

		// Two campaigns are kept; the second one's checksum is wrong, the third is never fetched.
		assertTrue(new File(videos(), "ADV1-V1-720p.mp4").exists());
		assertFalse(new File(videos(), "ADV2-V2-720p.mp4").exists());
		// getCampaigns_max is 2 in SdkRun's settings, so the third campaign's video is never
		// requested.
		assertFalse(OutsideServers.requests.contains(MEDIA + "103.mp4"));
		assertTrue(new File(app.getDir(ManageFile.DirectoryName.vc_thumbnails.toString(), Context.MODE_PRIVATE), "ADV1-V1.png").exists());

		assertTrue(BridaNoSdk.getInstance().canPlayAd("PL1"));
		assertFalse(BridaNoSdk.getInstance().canPlayAd("PL2"));
		// An empty or null placement code answers false instead of throwing.
		assertFalse(BridaNoSdk.getInstance().canPlayAd(""));
		assertFalse(BridaNoSdk.getInstance().canPlayAd(null));
	}

	@Test
	public void downloadStatusesReachTheCampaigns() throws Exception
	{
		// Answering campaign 101's video with status 500 makes its download fail, giving
		// EDOWNLOAD, while 102 still fails its checksum.
		OutsideServers.answer(MEDIA + "101.mp4", 500, new byte[0]);
		OutsideServers.answer(INIT, settings.toString());
		OutsideServers.answer(CAMPAIGNS, campaigns.toString());
		// AdManager is driven directly, without BridaNoSdk, so that its private campaigns list can
		// be read.
		final AdManager manager = new AdManager(game, SdkInstance.getInstance());
		manager.setListener(listener);
		SdkInstance.getInstance().setAppId("GAME1");
		manager.initialize();
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return heard.contains("campaigns") && campaign(manager, 0).getStatus() == Campaign.Status.EDOWNLOAD
						&& campaign(manager, 1).getStatus() == Campaign.Status.ECHECKSUM;
			}
		});
		assertEquals(Campaign.Status.EDOWNLOAD, campaign(manager, 0).getStatus());
		assertEquals(Campaign.Status.ECHECKSUM, campaign(manager, 1).getStatus());
		assertFalse(manager.canPlayAd("PL1"));
		// With both downloads failed, the campaigns callback is heard only once, against two after
		// a successful init.
		assertEquals(Collections.frequency(heard, "campaigns"), 1);
	}

	private static Campaign campaign(AdManager manager, int index)
	{
		// Reads AdManager's private campaigns field by reflection. The unchecked cast expects a
		// List of Campaign, with index 0 being 101 and index 1 being 102, as the test asserts.
		return ((java.util.List<Campaign>)org.robolectric.util.ReflectionHelpers.getField(manager, "campaigns")).get(index);
	}

	@Test
	public void initFailsOnAnUnreachableServerOrABodyThatIsNotSettings() throws Exception
	{
		// No init answer is registered for GAME1 in this test, so its request gets no settings and
		// ends in an error.
		BridaNoSdk.getInstance().init(game, "GAME1", listener);
		OutsideServers.answer(CAMPAIGNS.replace("GAME1", "GAME2"), "[]");
		// A JSON array where a settings object is expected must also end init with an error.
		OutsideServers.answer(INIT.replace("GAME1", "GAME2"), "[\"not\", \"settings\"]");
		BridaNoSdk.getInstance().init(game, "GAME2", listener);
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return heard.size() == 2;
			}
		});
		assertEquals(Arrays.asList("init VC_STATUS_CODE_ERROR", "init VC_STATUS_CODE_ERROR"), heard);
		// Campaigns for GAME2 are answered but never requested, so a failed init stops before the
		// campaigns call.
		assertFalse(OutsideServers.requests.contains(CAMPAIGNS.replace("GAME1", "GAME2")));
	}

	@Test
	public void badArgumentsThrowAndCallsBeforeInitOnlyLog()
	{
		// Null and empty app ids must both throw IllegalArgumentException, as must a null activity
		// below.
		for (String appId : new String[] { null, "" })
		{
			try
			{
				BridaNoSdk.getInstance().init(game, appId, listener);
				fail();
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
		try
		{
			BridaNoSdk.getInstance().init(null, "GAME1", listener);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}

		BridaNoSdk.getInstance().onStart();
		BridaNoSdk.getInstance().onStop();
		// Lifecycle calls made before a successful init only write one log line each under the
		// SDK's tag, and reach no listener.
		assertEquals(2, ShadowLog.getLogsForTag("com.bridano.sdkandroid").size());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void aCampaignCodeChoosesTheCampaignToPlay() throws Exception
	{
		// Giving campaign 102 the right checksum lets its video download, so both 101 and 102 can
		// play on PL1.
		campaigns.getJSONObject(1).put("checksum", md5(VIDEO));
		initWithCampaigns();
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return new File(videos(), "ADV2-V2-720p.mp4").exists();
			}
		});
		// The third argument picks the campaign by its code. 102 is started here, while 999
		// matches no campaign and starts no activity.
		BridaNoSdk.getInstance().playAdForPlacement(game, "PL1", 102);
		Campaign chosen = (Campaign)org.robolectric.Shadows.shadowOf(game).getNextStartedActivity().getSerializableExtra("campaign");
		assertEquals("102", chosen.getCampaignCode());
		BridaNoSdk.getInstance().playAdForPlacement(game, "PL1", 999);
		assertNull(org.robolectric.Shadows.shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void theScreensResultMapsToTheListenersCode() throws Exception
	{
		initWithCampaigns();
		heard.clear();
		// Each stored result is delivered by the next onStart. UNKNOWN maps to the same error code
		// as ERROR.
		for (String result : new String[] { "OK", "CANCEL", "ERROR", "UNKNOWN" })
		{
			SdkInstance.getInstance().setResult(result);
			BridaNoSdk.getInstance().onStart();
		}
		// An extra onStart with no stored result adds nothing, so each result is reported once.
		BridaNoSdk.getInstance().onStart();
		assertEquals(Arrays.asList("result VC_STATUS_CODE_SUCCESS", "result VC_STATUS_CODE_CANCEL", "result VC_STATUS_CODE_ERROR",
				"result VC_STATUS_CODE_ERROR"), heard);
	}

	@Test
	public void trackerUrlsAndMacrosGetTheirPlaceholdersReplaced() throws Exception
	{
		SdkInstance.getInstance().setAppId("GAME1");
		SettingsApp settings = new SettingsApp();
		settings.setTmpAdvertisingId("ad-id");
		Campaign campaign = new Gson().fromJson(campaign("101", "ADV1", "V1", "x").toString(), Campaign.class);

		String[] urls = settings.replaceTrackerUrls(new String[] { "http://t/[UUID]/[GAMECODE]/[PLACEMENTCODE]/[CAMPAIGNCODE]?ts=[TIMESTAMP]" }, campaign);
		// The URL placeholders become the advertising id, app id, placement PL1 and campaign 101,
		// and TIMESTAMP becomes a run of digits.
		assertTrue(urls[0], urls[0].matches("http://t/ad-id/GAME1/PL1/101\\?ts=\\d+"));

		HashMap<String, Object> macros = new HashMap<String, Object>();
		macros.put("[PLACEMENTCODE]", "PL1");
		macros.put("[GUARANTEEDDURATION]", 5);
		macros.put("[GUARANTEEDPERCENTAGEPLAYED]", 50.5);
		macros.put("[VIDEOENDED]", true);
		// Worked values: integer 5 stays 5, 50.5 is shown with two decimals as 50.50, and true
		// becomes 1. HASBANNER and CAMPAIGNCODE are absent from the map and become N/A. The last
		// two arguments supply the device version 24 and the model.
		assertEquals("PL1 5 50.50 1 N/A N/A 1.2.2 24 Model", settings.replacePlaceholders(
				"[PLACEMENTCODE] [GUARANTEEDDURATION] [GUARANTEEDPERCENTAGEPLAYED] [VIDEOENDED] [HASBANNER] [CAMPAIGNCODE] [SDKVERSION] [DEVICEVERSION] [DEVICEMODEL]",
				macros, SdkInstance.getInstance(), 24, "Model"));
	}

	@Test
	public void trackersMatchTheirEventAndPaddedPercent() throws Exception
	{
		Campaign campaign = new Gson().fromJson(campaign("101", "ADV1", "V1", "x").put("trackingEvents", new org.json.JSONArray(
				"[{\"event\":\"AdVideoProgress05\",\"urls\":[\"five\"]},{\"event\":\"AdVideoProgress100\",\"urls\":[\"all\"]}]")).toString(), Campaign.class);
		// Percent "5" finds event AdVideoProgress05, so the percent is padded to two digits, while
		// "100" matches as is.
		assertEquals("five", campaign.getTrackerUrls(Campaign.TrackersType.AdVideoProgressXX, "5")[0]);
		assertEquals("all", campaign.getTrackerUrls(Campaign.TrackersType.AdVideoProgressXX, "100")[0]);
		// A percent with no matching event yields null, not an empty array. The same holds for an
		// event type absent from trackingEvents.
		assertNull(campaign.getTrackerUrls(Campaign.TrackersType.AdVideoProgressXX, "50"));
		assertNull(campaign.getTrackerUrls(Campaign.TrackersType.AdVideoStart));
		// File names are built as advert, video id and quality joined by dashes, plus .mp4, and as
		// advert-video for the .png thumbnail.
		assertEquals("ADV1-V1-720p.mp4", campaign.getVideoFileName());
		assertEquals("ADV1-V1.png", campaign.getThumbnailFileName());
	}

	@Test
	public void analyticsHeldOfflineGoOutOnceEachWhenBackOnline() throws Exception
	{
		SdkInstance.getInstance().setContext(app);
		ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the device appears offline, so events must be held and not sent.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (String action : new String[] { "first", "second" })
		{
			Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error, "UA-1-4", action, "label", "Game");
			// Pumps the main looper for about a second after each event, so any send attempt runs
			// while offline.
			for (int i = 0; i < 50; i++)
			{
				idle();
				Thread.sleep(20);
			}
		}
		// Restoring connectivity must release both held events.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		assertTrue(requested("ea=second"));
		// Waits two seconds to catch any repeated send of the first event before counting.
		Thread.sleep(2000);
		int first = 0;
		// The request list is copied before iterating because server threads may still be adding
		// to it.
		for (String url : new ArrayList<String>(OutsideServers.requests))
		{
			first += url.contains("ea=first") ? 1 : 0;
		}
		assertEquals(1, first);
	}

	@Test
	public void aMissingTranslationFallsBackToTheBuiltInOnes()
	{
		SettingsApp settings = new Gson().fromJson("{\"i18n\":{\"android_webview_cancel\":\"Annuler\"}}", SettingsApp.class);
		// Keys missing from the server's i18n are filled from built-in translations, while the
		// server's own value is kept.
		settings.mergeDictionary();
		assertEquals("Annuler", settings.getTranslation("android_webview_cancel"));
		assertEquals("Loading...", settings.getTranslation("android_webview_loading"));
		assertNull(settings.getTranslation("unknown_key"));
		// A second lookup still returns the server's value, so reading does not swap in the
		// built-in one.
		assertEquals("Annuler", settings.getTranslation("android_webview_cancel"));
	}
}
