package com.lorritix.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lorritix.supertracker.AdvertisingIdFetcher;
import com.lorritix.utils.Console;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Device and app queries for native code, made on the game activity's context.
 */
public class OsUtilsHelper
{
	private static volatile String advertisingId = "";
	private static Thread advertisingIdReader = null;

	public static String getAppVersion()
	{
		Context context = Cocos2dxActivity.getContext();

		try
		{
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	/**
	 * The id is read once, on a background thread started by the first call (the game activity
	 * makes it at start), because AdvertisingIdFetcher refuses the main thread. Until the read
	 * has finished, and when it fails, the id is "".
	 */
	public static synchronized String getGoogleAdvertisingId()
	{
		if (advertisingIdReader == null)
		{
			final Context context = Cocos2dxActivity.getContext().getApplicationContext();

			advertisingIdReader = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						advertisingId = AdvertisingIdFetcher.getAdvertisingId(context);
					}
					catch (Exception e)
					{
						Console.log("OsUtilsHelper", "No advertising id: " + e, Console.Level.ERROR);
					}
				}
			});
			advertisingIdReader.start();
		}

		return advertisingId;
	}

	public static String getDeviceAndroidID()
	{
		try
		{
			String androidId = Settings.Secure.getString(Cocos2dxActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			return androidId != null ? androidId : "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	@SuppressWarnings("deprecation")
	public static String getDeviceIMEI()
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager)Cocos2dxActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			return imei != null ? imei : "";
		}
		catch (Exception e)
		{
			// Refused without the phone permission, and always on recent platforms.
			return "";
		}
	}

	public static boolean isAppInstalledOnDevice(String packageName)
	{
		try
		{
			Cocos2dxActivity.getContext().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Opens the store app's page, or the store's web page when no app handles the store link.
	 */
	public static void goToGameStorePage(String marketUrl, String playUrl)
	{
		Context context = Cocos2dxActivity.getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));

		if (intent.resolveActivity(context.getPackageManager()) == null)
		{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
		}

		context.startActivity(intent);
	}
}
