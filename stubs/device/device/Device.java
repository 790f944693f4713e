/*
 * The device's part of a run under Robolectric: installs the store and Play services packages and
 * registers the stand-in services a device would provide for their bind intents.
 */
package device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdService;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Device
{
	public static void install()
	{
		Application app = RuntimeEnvironment.getApplication();
		installPackage(app, "com.android.vending");
		installPackage(app, "com.google.android.gms");

		Intent adIdIntent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adIdIntent,
				new ComponentName("com.google.android.gms", "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
				new AdvertisingIdService(app));
	}

	public static void installPackage(Application app, String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
