/*
 * Before each test, freshGame starts and clears the local servers, fetches the application, and
 * clears the recorded native calls. It then installs a fresh device and sets the static instances
 * of the listed singletons and SDK classes to null. start() builds the launcher activity through
 * setup() and drains the main looper. idle() runs the main-looper tasks that are due now.
 * Subclasses call start() themselves, some before using the game, and some not at all.
 */
package testing;

import android.app.Application;
import android.os.Looper;

import com.lorritix.game.CriminalCaseLauncher;
import com.bridano.sdkandroid.BridaNoSdk;
import com.bridano.sdkandroid.core.RequestQueues;
import com.bridano.sdkandroid.core.SdkInstance;
import com.lorritix.ads.AdColonyAdHelper;
import com.lorritix.ads.AppLovinAdHelper;
import com.lorritix.ads.BridaNoAdHelper;
import com.lorritix.ads.FacebookAdHelper;
import com.lorritix.ads.GoogleAdHelper;
import com.lorritix.ads.SupersonicAdHelper;
import com.lorritix.ads.TapjoyVideoAdHelper;
import com.lorritix.ads.UnityVideoAdHelper;
import com.lorritix.ads.VungleAdHelper;
import com.lorritix.ads.interstitials.GoogleInterstitialAdHelper;
import com.lorritix.facebook.FacebookHelper;
import com.lorritix.helpers.OsUtilsHelper;
import com.lorritix.iab.IABHelper;
import com.lorritix.notification.LocalNotificationHelper;
import com.lorritix.notification.PushNotificationHelper;
import com.lorritix.share.ShareHelper;
import com.lorritix.tracking.TrackingHelper;
import com.lorritix.xpromo.XPromoHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import device.Device;
import natives.GameNatives;
import servers.OutsideServers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh device and game side, fresh helper singletons, and the game started
 * as the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameRun
{
	/**
	 * Each class listed keeps its single object in a static field named instance, which freshGame
	 * sets to null before every test.
	 */
	private static final Class<?>[] SINGLETONS = { XPromoHelper.class, ShareHelper.class, IABHelper.class,
			LocalNotificationHelper.class, PushNotificationHelper.class, FacebookHelper.class, TrackingHelper.class,
			SupersonicAdHelper.class, AdColonyAdHelper.class, TapjoyVideoAdHelper.class, GoogleAdHelper.class, UnityVideoAdHelper.class,
			AppLovinAdHelper.class, BridaNoAdHelper.class, FacebookAdHelper.class, VungleAdHelper.class, GoogleInterstitialAdHelper.class };

	protected Application app;

	@Before
	public void freshGame() throws Exception
	{
		// The ad servers are local stand-ins; with nothing given they answer 404.
		OutsideServers.start();
		// Clearing after start drops any answers an earlier test gave the servers.
		OutsideServers.clear();
		app = RuntimeEnvironment.getApplication();
		// Subclasses assert on the GameNatives call lists, so each test begins with none recorded.
		GameNatives.clear();
		Device.install();
		for (Class<?> singleton : SINGLETONS)
		{
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		ReflectionHelpers.setStaticField(BridaNoSdk.class, "instance", null);
		ReflectionHelpers.setStaticField(SdkInstance.class, "instance", null);
		// RequestQueues keeps its object in a field named queue rather than instance.
		ReflectionHelpers.setStaticField(RequestQueues.class, "queue", null);
		ReflectionHelpers.setStaticField(OsUtilsHelper.class, "advertisingIdReader", null);
		// AdvertisingIdFetcherTest waits for this id to become non-empty, so each test starts from
		// the empty string.
		ReflectionHelpers.setStaticField(OsUtilsHelper.class, "advertisingId", "");
	}

	protected static ActivityController<CriminalCaseLauncher> start()
	{
		// setup() takes the activity through create, start, post-create, resume and visible.
		ActivityController<CriminalCaseLauncher> game = Robolectric.buildActivity(CriminalCaseLauncher.class).setup();
		// Draining the looper runs the tasks the startup posted, so the game is settled when it is
		// returned.
		idle();
		return game;
	}

	protected static void idle()
	{
		// Only tasks due now run; delayed ones need the clock advanced, as the media tests do with
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
