/*
 * The device's part of a run under Robolectric: installs the store and Play services packages and
 * registers the stand-in services a device would provide for their bind intents; plays the user on
 * the store's purchase screen.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.vending.billing.StoreBillingService;
import com.google.android.gms.ads.identifier.AdvertisingIdService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public final class Device
{
	/** The store's billing service: the run gives it its catalogue. */
	public static StoreBillingService store;

	public static void install()
	{
		Application app = RuntimeEnvironment.getApplication();
		installPackage(app, "com.android.vending");
		installPackage(app, "com.google.android.gms");

		Intent adIdIntent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adIdIntent,
				new ComponentName("com.google.android.gms", "com.google.android.gms.ads.identifier.service.AdvertisingIdService"),
				new AdvertisingIdService(app));
		installStore(new StoreBillingService(app));
	}

	public static void installStore(StoreBillingService billingService)
	{
		store = billingService;
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
	}

	/**
	 * The user on the store's purchase screen that the activity started last: hands its answer back
	 * to the activity.
	 */
	public static void answerPurchaseScreen(Activity activity) throws Exception
	{
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		Object[] result = store.purchase(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		shadowOf(activity).callOnActivityResult(request.requestCode, (Integer)result[0], (Intent)result[1]);
	}

	public static void installPackage(Application app, String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}
}
