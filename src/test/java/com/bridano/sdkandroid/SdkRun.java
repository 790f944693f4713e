/*
 * Before each test, resets the SDK's singletons by reflection and starts the local stub servers
 * with a clean log. It also builds settings and three campaigns that tests may edit before calling
 * initWithCampaigns. Helpers open the player as the game would and step the main looper's clock.
 * Because downloads and trackers run on other threads, helpers also poll the request log until it
 * settles or a wanted URL appears.
 */
package com.bridano.sdkandroid;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.RequestQueues;
import com.bridano.sdkandroid.core.SdkInstance;
import com.bridano.sdkandroid.core.listener.InitListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import device.Device;
import servers.OutsideServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the SDK's tests: the outside servers answer a game "GAME1" with active settings and two
 * campaigns of placement "PL1"; the listener records what the SDK tells the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkRun
{
	static final String INIT = "http://adserver.ads-platform.example/v1/init/GAME1";
	static final String CAMPAIGNS = "http://cmp.ads-platform.example/v1/delivery/GAME1/get_campaigns";
	static final String MEDIA = "http://media.example/";
	static final String TRACKERS = "http://track.example/";
	/**
	 * Campaigns 101 and 103 carry this content's MD5, so their downloads pass the checksum, while
	 * 102's "0000" fails it.
	 */
	static final byte[] VIDEO = "video bytes of campaign 101".getBytes();

	/**
	 * Synchronized because listener callbacks may arrive off the test thread while await reads the
	 * list.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	final InitListener listener = new InitListener()
	{
		@Override public void onAdStarted() { heard.add("started"); }
		@Override public void onCampaignsUpdated() { heard.add("campaigns"); }
		@Override public void onInitResult(HashMap<BridaNoBase.VCData, String> data) { heard.add("init " + data.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE)); }
		@Override public void onAdResult(HashMap<BridaNoBase.VCData, String> data) { heard.add("result " + data.get(BridaNoBase.VCData.VC_DATA_STATUS_CODE)); }
	};
	Context app;
	Activity game;
	JSONObject settings;
	JSONArray campaigns;

	@Before
	public void servers() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		Device.install();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing these singletons makes each test start uninitialized. Analytics gets a new
		// instance bound to the test application instead of null.
		ReflectionHelpers.setStaticField(BridaNoSdk.class, "instance", null);
		ReflectionHelpers.setStaticField(SdkInstance.class, "instance", null);
		ReflectionHelpers.setStaticField(RequestQueues.class, "queue", null);
		ReflectionHelpers.setStaticField(Analytics.class, "instance",
				ReflectionHelpers.callConstructor(Analytics.class, ReflectionHelpers.ClassParameter.from(Context.class, app)));

		OutsideServers.start();
		OutsideServers.clear();
		// getCampaigns_max 2 limits downloads to the first two campaigns. UA-1-1 and UA-1-4 are
		// the view and error analytics codes that the tests look for.
		settings = new JSONObject("{\"status\":\"ACTIVE\",\"getCampaigns_max\":2,\"checksumActive\":true,"
				+ "\"i18n\":{\"android_player_label_watch\":\"Watch it all\"},\"videos\":[{\"advertCode\":\"ADV1\",\"videoId\":\"V1\"}],"
				+ "\"analyticsViewLogCode\":\"UA-1-1\",\"analyticsErrorLogCode\":\"UA-1-4\",\"AndroidLatestSDKVersion\":\"1.2.2\"}");
		campaigns = new JSONArray();
		campaigns.put(campaign("101", "ADV1", "V1", md5(VIDEO)));
		campaigns.put(campaign("102", "ADV2", "V2", "0000"));
		campaigns.put(campaign("103", "ADV3", "V3", md5(VIDEO)));
		// Every video under MEDIA gets VIDEO as its body. Thumbnail URLs start with MEDIA plus
		// "thumb" and get a real image from the assets.
		OutsideServers.answer(MEDIA, 200, VIDEO);
		OutsideServers.answer(TRACKERS, "");
		OutsideServers.answer("http://www.google-analytics.com/collect", "");
		InputStream thumbnail = app.getAssets().open("data/app/ui/loading/img_share.jpg");
		OutsideServers.answer(MEDIA + "thumb", 200, readAll(thumbnail));
	}

	static JSONObject campaign(String code, String advert, String video, String checksum) throws Exception
	{
		JSONArray trackers = new JSONArray();
		for (String event : new String[] { "AdImpression", "AdVideoStart", "AdVideoFirstQuartile", "AdVideoMidpoint", "AdVideoThirdQuartile",
				"AdVideoComplete", "AdVideoProgress10", "AdVideoGuaranteedComplete", "AdVideoGuaranteedMidpoint", "AdVideoGuaranteedValidate",
				"AdVideoPause", "AdVideoPlay", "AdUserCancel", "AdUserBackToGame", "AdError", "AdLandingClickThruMainRedirect" })
		{
			// Placeholders are left for the SDK to fill, and tests expect c=101&p=PL1&g=GAME1 for
			// the first campaign.
			trackers.put(new JSONObject().put("event", event).put("urls", new JSONArray().put(TRACKERS + event + "?c=[CAMPAIGNCODE]&p=[PLACEMENTCODE]&g=[GAMECODE]")));
		}
		// Video of 10 s, guaranteed 5 s, close delay 2 s and landing delay 3 s: the screen tests'
		// timings depend on these values.
		return new JSONObject().put("campaignCode", code).put("advertCode", advert).put("videoId", video).put("videoQuality", "720p")
				.put("placementCode", "PL1").put("placementType", "ITEM").put("duration", 10).put("guaranteedDuration", 5)
				.put("closeButtonDelay", 2).put("landingDelay", 3).put("videoUrl", MEDIA + code + ".mp4").put("checksum", checksum)
				.put("thumbnail", MEDIA + "thumb" + code + ".jpg").put("leadUrl", "http://brand.example/go?p=[PLACEMENTCODE]&c=[CAMPAIGNCODE]")
				.put("leadText", "Play now").put("rewardName", "coins").put("rewardAmount", "50").put("webviewTitle", "Brand")
				.put("trackingEvents", trackers);
	}

	/** Answers the init and campaigns calls, inits the SDK and waits for its media. */
	void initWithCampaigns() throws Exception
	{
		OutsideServers.answer(INIT, settings.toString());
		OutsideServers.answer(CAMPAIGNS, campaigns.toString());
		BridaNoSdk.getInstance().init(game, "GAME1", listener);
		await(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Waits for two campaigns callbacks, for 102's video to be requested but absent
				// because its checksum failed, and for 101's video on disk.
				return Collections.frequency(heard, "campaigns") >= 2 && new File(videos(), "ADV2-V2-720p.mp4").exists() == false
						&& OutsideServers.requests.contains(MEDIA + "102.mp4") && new File(videos(), "ADV1-V1-720p.mp4").exists();
			}
		});
	}

	/** Plays the placement's ad as the game does and shows the player screen it opens. */
	ActivityController<PlayerActivity> openPlayer() throws Exception
	{
		File video = new File(videos(), "ADV1-V1-720p.mp4");
		// Gives Robolectric's MediaPlayer a 10000 ms duration for this path, so the player can
		// prepare the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Emptying the log leaves only traffic from the player onward.
		OutsideServers.requests.clear();
		BridaNoSdk.getInstance().playAdForPlacement(game, "PL1", -1);
		// Starts, fully set up, the intent the SDK sent from the game activity.
		return Robolectric.buildActivity(PlayerActivity.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	static PlayerFragment player(ActivityController<PlayerActivity> screen)
	{
		return (PlayerFragment)screen.get().getSupportFragmentManager().findFragmentById(R.id.vc__container);
	}

	static void advance(long millis)
	{
		// Advances the main looper's clock, running work posted with delays up to millis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The events of the trackers called so far, in order. */
	static List<String> trackers() throws Exception
	{
		// Polls every 100 ms until the request count is unchanged for three polls in a row, so
		// trackers sent on other threads have arrived.
		for (int seen = -1, stable = 0; stable < 3; )
		{
			Thread.sleep(100);
			idle();
			stable = OutsideServers.requests.size() == seen ? stable + 1 : 0;
			seen = OutsideServers.requests.size();
		}
		List<String> events = new ArrayList<String>();
		for (String url : new ArrayList<String>(OutsideServers.requests))
		{
			if (url.startsWith(TRACKERS))
			{
				// The tracker base is stripped, leaving entries such as
				// "AdImpression?c=101&p=PL1&g=GAME1", in arrival order.
				events.add(url.substring(TRACKERS.length()));
			}
		}
		return events;
	}

	/** Whether a request whose URL contains all the parts reaches the servers (waiting for it). */
	static boolean requested(final String... parts) throws Exception
	{
		Callable<Boolean> seen = new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				for (String url : new ArrayList<String>(OutsideServers.requests))
				{
					boolean all = true;
					for (String part : parts)
					{
						all &= url.contains(part);
					}
					if (all)
					{
						return true;
					}
				}
				return false;
			}
		};
		await(seen);
		// await gives up silently at its limit, so the condition is checked once more and may
		// return false.
		return seen.call();
	}

	File videos()
	{
		return app.getDir(ManageFile.DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(Callable<Boolean> condition) throws Exception
	{
		// Tries up to 300 times at 20 ms, about 6 seconds, without failing. The final idle runs
		// main-thread work posted by the last change.
		for (int i = 0; i < 300 && !condition.call(); i++)
		{
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	static String md5(byte[] bytes) throws Exception
	{
		// The 128-bit digest is printed as 32 hex digits, keeping leading zeros.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	static byte[] readAll(InputStream in) throws Exception
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		for (int read; (read = in.read(buffer)) != -1; )
		{
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
