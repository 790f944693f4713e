/*
 * Opens store pages for cross-promoted apps and tells native code when the user returns.
 * openStorePage sets a flag, and the next onResume posts nativeOnStoreClosed to the native thread
 * and clears the flag, so each store visit yields one callback.
 */
package com.lorritix.xpromo;

import com.lorritix.helpers.BaseHelper;
import com.lorritix.helpers.OsUtilsHelper;

public class XPromoHelper extends BaseHelper
{
	private static XPromoHelper instance = null;
	private boolean awaitingStoreReturn = false;

	public static XPromoHelper getInstance()
	{
		if (instance == null)
		{
			instance = new XPromoHelper();
		}

		return instance;
	}

	public boolean isAppInstalled(String appId)
	{
		return OsUtilsHelper.isAppInstalledOnDevice(appId);
	}

	public void openStorePage(String downloadUrl, boolean isAmazonStore)
	{
		String marketUrl;
		String playUrl;

		if (isAmazonStore)
		{
			marketUrl = "amzn://apps/android?p=" + downloadUrl;
			playUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + downloadUrl;
		}
		else
		{
			marketUrl = "market://details?id=" + downloadUrl;
			playUrl = "https://play.google.com/store/apps/details?id=" + downloadUrl;
		}

		OsUtilsHelper.goToGameStorePage(marketUrl, playUrl);
		awaitingStoreReturn = true;
	}

	@Override
	public void onResume()
	{
		if (awaitingStoreReturn)
		{
			runOnNativeThread(new Runnable()
			{
				public void run()
				{
					XPromoNativeInterface.nativeOnStoreClosed();
				}
			});

			awaitingStoreReturn = false;
		}
	}
}
