package testing;

import android.app.Application;
import android.os.Looper;

import com.lorritix.game.CriminalCaseLauncher;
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

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh device and game side, fresh helper singletons, and the game started
 * as the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameRun
{
	private static final Class<?>[] SINGLETONS = { XPromoHelper.class, ShareHelper.class, IABHelper.class,
			LocalNotificationHelper.class, PushNotificationHelper.class, FacebookHelper.class, TrackingHelper.class };

	protected Application app;

	@Before
	public void freshGame()
	{
		app = RuntimeEnvironment.getApplication();
		GameNatives.clear();
		Device.install();
		for (Class<?> singleton : SINGLETONS)
		{
			ReflectionHelpers.setStaticField(singleton, "instance", null);
		}
		ReflectionHelpers.setStaticField(OsUtilsHelper.class, "advertisingIdReader", null);
		ReflectionHelpers.setStaticField(OsUtilsHelper.class, "advertisingId", "");
	}

	protected static ActivityController<CriminalCaseLauncher> start()
	{
		ActivityController<CriminalCaseLauncher> game = Robolectric.buildActivity(CriminalCaseLauncher.class).setup();
		idle();
		return game;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
