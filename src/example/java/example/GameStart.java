/*
 * Drives the game's Android side through one long Robolectric test, feature by feature, and prints
 * each outcome with say. Fixed answers for the outside HTTP servers and for the game's native
 * calls are set up first. Then the launcher activity is built, and each section calls a helper,
 * advances the main looper with idle, and reads what happened from Robolectric shadows or
 * GameNatives.calls. clearCalls moves the recorded native calls into history before a section, so
 * its print shows only its own calls, while availability still searches the whole run. All
 * sections share one activity and its controller, so their order matters.
 */
package example;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.VideoView;

import com.appsflyer.AppsFlyerLib;
import com.bridano.sdkandroid.PlayerActivity;
import com.draratix.android.sdk.videoplayer.DraraTixVideoPlayerActivity;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.lorritix.ads.AdNativeInterface;
import com.lorritix.ads.BuyNoAdsDialog;
import com.lorritix.ads.interstitials.GoogleInterstitialAdHelper;
import com.lorritix.facebook.FacebookHelper;
import com.lorritix.game.CriminalCaseLauncher;
import com.lorritix.gdpr.GDPRDialog;
import com.lorritix.helpers.OsUtilsHelper;
import com.lorritix.iab.IABNativeInterface;
import com.lorritix.notification.LocalNotificationNativeInterface;
import com.lorritix.share.ShareHelper;
import com.lorritix.tracking.TrackingHelper;
import com.lorritix.xpromo.XPromoHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import device.Device;
import natives.GameNatives;
import player.VideoPlayerFragment;
import servers.OutsideServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game under Robolectric (the Android host here) and makes the calls the game's native
 * code would make; prints what comes back. Run: mvn -B test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	/**
	 * The eight ad networks that are requested and then played one by one below; availability()
	 * waits for nine announced networks, one more than this list holds.
	 */
	private static final String[] NETWORKS = { "supersonic", "ad_colony", "tapjoy", "google", "unity", "applovin", "fb", "vungle" };

	/**
	 * One test method holds the whole run, so an exception in any step stops every section after
	 * it.
	 */
	@Test
	public void run() throws Exception
	{
		// The device, and the ad servers answering the game's video ad SDK (app id as in BridaNoAdHelper)
		Device.install();
		OutsideServers.start();
		OutsideServers.answer("http://adserver.ads-platform.example/v1/init/YOUR_BRIDANO_APP_ID", "{\"status\":\"ACTIVE\",\"checksumActive\":false}");
		// A single campaign for placement-1, the placement the native answers below hand out, so
		// the SDK has one video to fetch from media.example and one tracking URL under
		// track.example.
		OutsideServers.answer("http://cmp.ads-platform.example/v1/delivery/YOUR_BRIDANO_APP_ID/get_campaigns", "[{\"campaignCode\":\"101\","
				+ "\"advertCode\":\"ADV1\",\"videoId\":\"V1\",\"videoQuality\":\"720p\",\"placementCode\":\"placement-1\",\"placementType\":\"ITEM\","
				+ "\"duration\":10,\"guaranteedDuration\":5,\"videoUrl\":\"http://media.example/101.mp4\",\"rewardName\":\"coins\",\"rewardAmount\":\"50\","
				+ "\"trackingEvents\":[{\"event\":\"AdVideoComplete\",\"urls\":[\"http://track.example/complete?c=[CAMPAIGNCODE]\"]}]}]");
		// The campaign's videoUrl lies under this address, which answers status 200 with the five
		// bytes of "video" as its body.
		OutsideServers.answer("http://media.example/", 200, "video".getBytes());
		OutsideServers.answer("http://track.example/", "");
		OutsideServers.answer("http://www.google-analytics.com/collect", "");
		// Native calls the Java side makes get fixed answers here; placement-1 ties the game's
		// placements to the campaign answered above.
		GameNatives.answer("nativeGetPlacementIdForPlayerProfile", "placement-1");
		GameNatives.answer("nativeGetAllPlacementIdsForNetwork", new String[] { "placement-1" });
		GameNatives.answer("nativeGetAdUnitForPlayerProflile", "unit-1");

		// setup() takes the launcher through create, start and resume, so it is in the foreground
		// before any helper runs.
		ActivityController<CriminalCaseLauncher> controller = Robolectric.buildActivity(CriminalCaseLauncher.class).setup();
		CriminalCaseLauncher game = controller.get();
		say("started", game.getComponentName().flattenToShortString());

		// Cross-promotion
		say("xpromo isAppInstalled(com.android.vending)", XPromoHelper.getInstance().isAppInstalled("com.android.vending"));
		// A package that is not installed, for the false case.
		say("xpromo isAppInstalled(com.example.missing)", XPromoHelper.getInstance().isAppInstalled("com.example.missing"));
		XPromoHelper.getInstance().openStorePage("com.example.other", false);
		// getNextStartedActivity removes the intent it returns, so each later read sees only newer
		// starts.
		say("xpromo store page", shadowOf(game).getNextStartedActivity().getData());
		clearCalls();
		// The pause and resume stand for the player leaving for the store and coming back; the
		// clear just before means the print shows only the natives this return made.
		controller.pause().resume();
		idle();
		say("natives after returning from the store", GameNatives.calls);

		// Share, with Twitter installed
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.Composer";
		// With this entry, a plain-text ACTION_SEND query to the package manager resolves to the
		// Twitter composer.
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
		ShareHelper.getInstance().share("I solved a case!", "Join me!", "Share with");
		idle();
		Intent chooser = shadowOf(game).getNextStartedActivity();
		// The share opens a chooser; the intent it wraps, read from EXTRA_INTENT, carries the
		// target package, the text and the image.
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		say("share chooser", chooser.getStringExtra(Intent.EXTRA_TITLE) + " -> " + target.getPackage()
				+ " text=" + target.getStringExtra(Intent.EXTRA_TEXT) + " image=" + target.getParcelableExtra(Intent.EXTRA_STREAM));

		// In-app billing, against the store stand-in (it answers unpaid)
		Device.store.addProduct("gems_100", "100 gems", "A bag of gems", 990000, "EUR");
		say("billing support status", IABNativeInterface.getBillingSupportStatus());
		// Clearing here makes the later print show only the calls of the product update, the
		// purchase and the restore.
		clearCalls();
		IABNativeInterface.updateProductInfo("gems_100");
		IABNativeInterface.buyProduct("gems_100", "order-1");
		idle();
		Device.answerPurchaseScreen(game);
		IABNativeInterface.restorePurchases();
		idle();
		say("natives after billing", GameNatives.calls);

		// A local notification, fired by the device's alarm
		LocalNotificationNativeInterface.createNotification("energy", "refill", "Energy", "Your energy is full", 3600, "data/app/ui/loading/img_share.jpg", 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager)game.getSystemService(Context.ALARM_SERVICE));
		// Fires the next scheduled alarm at once, instead of waiting out the delay the
		// notification was created with.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		// The posted notification is looked up by the tag energy and the id 1.
		Notification posted = shadowOf((NotificationManager)game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("energy", 1);
		say("local notification", posted.extras.getString(Notification.EXTRA_TITLE) + ": " + posted.extras.getString(Notification.EXTRA_TEXT));

		// Facebook friends, two per page, for a player logged in
		AccessToken.setCurrentAccessToken(new AccessToken("token"));
		GraphRequest.friends = new JSONArray("[{\"id\":\"1\",\"name\":\"Ann\"},{\"id\":\"2\",\"name\":\"Bob\"},{\"id\":\"3\",\"name\":\"Cy\"}]");
		// Three friends at two per request means two pages are needed: one of two friends and one
		// of one.
		GameNatives.answer("nativeGetMaxFriendsPerRequest", 2);
		clearCalls();
		FacebookHelper.getInstance().fetchFriends((success, error) -> say("friends fetched", success), null, 1L);
		// The fetch gets four rounds of main-looper work before its native calls are printed.
		for (int i = 0; i < 4; i++)
		{
			idle();
		}
		say("natives after fetching friends", GameNatives.calls);

		// Tracking and the GDPR dialog
		TrackingHelper.getInstance().initAppsFlyer();
		TrackingHelper.getInstance().trackRevenue(0.99, "EUR");
		say("appsflyer was sent", AppsFlyerLib.getInstance().sent);
		GDPRDialog gdpr = new GDPRDialog(game, "Your privacy", "We use data to improve the game.", "Privacy policy", "https://example.com/privacy", "OK");
		gdpr.show();
		// performClick runs the OK button's listener as a tap would; after idling, isShowing tells
		// whether that dismissed the dialog.
		gdpr.okButton.performClick();
		idle();
		say("gdpr dialog showing after OK", gdpr.isShowing());

		// Video ads: every network is initialised and requested, then each one is played
		clearCalls();
		// All ad SDKs are initialised before any request, and idling lets the main-looper work of
		// their setup run.
		AdNativeInterface.initializeAll();
		idle();
		for (String network : NETWORKS)
		{
			AdNativeInterface.requestVideoAd(network);
		}
		// Polls up to 200 times, idling and sleeping 20 ms each round (at least four seconds in
		// all), until nine distinct networks have announced availability; if the count falls
		// short, the run simply goes on.
		for (int i = 0; i < 200 && availability().size() < 9; i++)
		{
			idle();
			Thread.sleep(20);
		}
		say("networks available", availability());
		for (String network : NETWORKS)
		{
			// Each play starts from empty calls, so rewards() lists only that play's
			// nativeRewardUser and nativeNextAd calls.
			clearCalls();
			boolean played = AdNativeInterface.playVideoAd(network);
			idle();
			// The pause and resume stand for the ad screen covering the game and then closing.
			controller.pause().resume();
			idle();
			say("played " + network, played + " -> " + rewards());
		}

		// The game's own video ad network: its SDK shows the ad in its player screen
		File video = new File(game.getDir("vc_videos", Context.MODE_PRIVATE), "ADV1-V1-720p.mp4");
		// Gives ShadowMediaPlayer a duration of 10000 ms and no preparation delay for that file,
		// so the player screen can prepare it and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game, Uri.parse(video.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(10000, 0));
		clearCalls();
		boolean played = AdNativeInterface.playVideoAd("bridano");
		// The game goes to the background as the ad screen comes up; stopping it is what the later
		// restart and start undo.
		controller.pause().stop();
		// Builds the ad screen from the intent the game started, so the screen gets the campaign
		// and settings extras it reads.
		PlayerActivity adScreen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// Advances the main looper's clock by 11 seconds, past the 10-second video set above, so
		// the player can reach its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		adScreen.findViewById(com.bridano.sdkandroid.R.id.vc__player_continue).performClick();
		// One more second lets the landing screen that follows the continue tap settle before its
		// text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		say("ad landing", ((TextView)adScreen.findViewById(com.bridano.sdkandroid.R.id.vc__landing_top_textview)).getText());
		adScreen.findViewById(com.bridano.sdkandroid.R.id.vc__landing_top).performClick();
		// Brings the game back through restart, start and resume before the rewards are read.
		controller.restart().start().resume();
		idle();
		say("played bridano", played + " -> " + rewards());
		// Gives requests sent off the main thread 300 ms to reach the servers before their list is
		// copied.
		Thread.sleep(300);
		List<String> asked = new ArrayList<>();
		for (String url : OutsideServers.requests)
		{
			asked.add(url.replaceAll("&(aiid|cid|el)=[^&]*", ""));
		}
		say("ad servers were asked", asked);

		// A Google interstitial, and the no-ads offer
		clearCalls();
		// Load, then show, idling in between so the load's callbacks run first; the two idles
		// after showing let work that the first idle posted run as well.
		GoogleInterstitialAdHelper.getInstance().loadInterstitial();
		idle();
		GoogleInterstitialAdHelper.getInstance().showInterstitial();
		idle();
		idle();
		say("natives after an interstitial", GameNatives.calls);
		BuyNoAdsDialog noAds = new BuyNoAdsDialog(game, "No more ads", "Play without ads.", "Purchases are final.", "Buy");
		noAds.show();
		noAds.buyButton.performClick();
		idle();
		// Reads the last native call, which the Buy click is expected to make; at least one call
		// must have been made since the last clear, or get(-1) throws.
		say("no-ads dialog bought and showing", GameNatives.calls.get(GameNatives.calls.size() - 1) + " " + noAds.isShowing());

		// The other ad SDK's video screen, opened as that SDK would open it
		DraraTixVideoPlayerActivity screen = Robolectric.buildActivity(DraraTixVideoPlayerActivity.class,
				new Intent().putExtra("com.draratix.android.VIDEO_URL", "https://cdn.example.com/ad.mp4")).setup().get();
		// The screen adds its player fragment under the tag VideoPlayerFragment, and the cast
		// takes its root view as a VideoView, whose shadow reports the URI it was given.
		VideoPlayerFragment player = (VideoPlayerFragment)screen.getSupportFragmentManager().findFragmentByTag("VideoPlayerFragment");
		say("video screen plays", shadowOf((VideoView)player.getView()).getVideoURIString());

		// Advertising id, read in the background since the start, and the GCM registration
		for (int i = 0; i < 100 && OsUtilsHelper.getGoogleAdvertisingId().isEmpty(); i++)
		{
			idle();
			Thread.sleep(20);
		}
		say("advertising id", OsUtilsHelper.getGoogleAdvertisingId());
		// The empty default is printed when nothing is stored under registration_id in the
		// CriminalCase preferences.
		say("gcm registration id", game.getSharedPreferences("CriminalCase", Context.MODE_PRIVATE).getString("registration_id", ""));
	}

	/**
	 * Every native call cleared so far, kept for the whole run so that availability() still sees
	 * networks announced before a clear.
	 */
	private static final List<String> history = new ArrayList<>();

	/**
	 * The calls are copied into history before they are cleared; in the reverse order they would
	 * be lost.
	 */
	private static void clearCalls()
	{
		history.addAll(GameNatives.calls);
		GameNatives.calls.clear();
	}

	/**
	 * Lists each network once, in the order first announced, from every native call of the run.
	 */
	private static List<String> availability()
	{
		List<String> available = new ArrayList<>();
		List<String> calls = new ArrayList<>(history);
		calls.addAll(GameNatives.calls);
		for (String call : calls)
		{
			// A call such as nativeSetNetworkAvailability(unity, true) becomes unity, and any
			// other call comes back unchanged, which the equals test below uses to skip it.
			String network = call.replaceAll("nativeSetNetworkAvailability\\((\\w+), true\\)", "$1");
			if (!network.equals(call) && !available.contains(network))
			{
				available.add(network);
			}
		}
		return available;
	}

	/**
	 * Looks only at the calls made since the last clear.
	 */
	private static List<String> rewards()
	{
		List<String> ends = new ArrayList<>();
		for (String call : GameNatives.calls)
		{
			if (call.equals("nativeRewardUser()") || call.equals("nativeNextAd()"))
			{
				ends.add(call);
			}
		}
		return ends;
	}

	/**
	 * Runs every task that is due now on the main looper, without moving its clock as idleFor
	 * does.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The value is joined as a string, so null prints as null and lists print in their toString
	 * form.
	 */
	private static void say(String what, Object value)
	{
		System.out.println("[game] " + what + ": " + value);
	}
}
