/*
 * Runs in-app purchases: product info queries, purchases, consumption, restore, and retry of
 * purchases paid for but never consumed. onCreate binds the billing service through the
 * connection, and every later store call reaches that service through store(). Store calls run on
 * the caller's thread, while a purchase screen is launched on the UI thread and its answer returns
 * through the activity to onActivityResult. Each path wraps its single result in a Runnable queued
 * on the GL thread. getOwnedPurchases pages through the store's owned list and feeds consume,
 * restore, retry and the consume-all path.
 */
package com.lorritix.iab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.lorritix.helpers.BaseHelper;
import com.lorritix.utils.Console;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-app billing v3 through the store's billing service, bound by IABServiceConnection. Native
 * code calls it through IABNativeInterface and hears every outcome through that class's native
 * methods, on the GL thread.
 */
public class IABHelper extends BaseHelper
{
	/**
	 * Returned as the account address when the device has no Google account.
	 */
	public static final String NO_GOOGLE_ACCOUNT = "";

	/**
	 * The billing API version passed to every store call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	/**
	 * Lets onActivityResult tell the purchase screen's answer from other results that reach the
	 * activity.
	 */
	private static final int BUY_REQUEST_CODE = 10001;
	/**
	 * The store response codes this class tells apart; any other code a purchase gets ends in
	 * error.
	 */
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_USER_CANCELED = 1;
	private static final int RESPONSE_ERROR = 6;

	private static String logTag = "IAB_HELPER";

	private static IABHelper instance = null;
	private final IABServiceConnection serviceConnection = new IABServiceConnection();

	public static IABHelper getInstance()
	{
		if (instance == null)
		{
			instance = new IABHelper();
		}

		return instance;
	}

	public IABServiceConnection getServiceConnection()
	{
		return serviceConnection;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The intent names the store's package, since a service cannot be bound by its action
		// alone.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		serviceConnection.bindToService(activity, intent);

		// Read here, on the activity's thread, so only the resulting string crosses to the GL
		// thread.
		final String accountAddress = getGoogleAccountAddress();
		runOnNativeThread(new Runnable()
		{
			@Override
			public void run()
			{
				IABNativeInterface.nativeSetGoogleAccountAddress(accountAddress);
			}
		});
	}

	public String getGoogleAccountAddress()
	{
		// Only the first Google account is reported.
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
		return accounts.length > 0 ? accounts[0].name : NO_GOOGLE_ACCOUNT;
	}

	public boolean canMakePurchases()
	{
		// Only a status of 0 counts as supported.
		return serviceConnection.getBillingSupportStatus() == 0;
	}

	/**
	 * pProductIDs is a comma separated list; nativeOnProductInfoReceived fires once for each
	 * product the store knows.
	 */
	public void updateProductInfo(String pProductIDs)
	{
		ArrayList<String> productIds = new ArrayList<String>();
		// Blank entries and surrounding spaces are dropped: " a, ,b" becomes the list [a, b].
		for (String productId : pProductIDs.split(","))
		{
			if (!productId.trim().isEmpty())
			{
				productIds.add(productId.trim());
			}
		}

		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", productIds);

		try
		{
			Bundle skuDetails = store().getSkuDetails(API_VERSION, activity.getPackageName(), ITEM_TYPE, query);
			// A refused query only logs, so native code gets no product callback at all for this
			// call.
			if (responseCode(skuDetails) != RESPONSE_OK)
			{
				Console.log(logTag, "[IAB] Product info refused: " + responseCode(skuDetails), Console.Level.ERROR);
				return;
			}

			for (String json : skuDetails.getStringArrayList("DETAILS_LIST"))
			{
				JSONObject details = new JSONObject(json);
				final String productId = details.getString("productId");
				final String title = details.optString("title");
				final String description = details.optString("description");
				// Prices arrive in micros: 1990000 becomes 1.99. A missing field reads as 0 and
				// gives 0.0.
				final double price = details.optLong("price_amount_micros") / 1E6;
				final String currency = details.optString("price_currency_code");

				// One native task is queued per product, and it reads the final copies made above
				// when it later runs on the GL thread.
				runOnNativeThread(new Runnable()
				{
					@Override
					public void run()
					{
						IABNativeInterface.nativeOnProductInfoReceived(productId, title, description, price, currency);
					}
				});
			}
		}
		catch (Exception e)
		{
			// Bad JSON in one entry stops the loop, but products already queued still reach native
			// code.
			Console.log(logTag, "[IAB] Product info failed: " + e, Console.Level.ERROR);
		}
	}

	/**
	 * Starts the store's purchase screen; its answer arrives in onActivityResult. The order id
	 * travels as the developer payload.
	 */
	public void buyProduct(String pProductID, String pOrderID)
	{
		try
		{
			// A refused request keeps the store's own bundle, so its response code travels on to
			// onBuyProductFinished.
			Bundle buy = store().getBuyIntent(API_VERSION, activity.getPackageName(), pProductID, ITEM_TYPE, pOrderID);
			if (responseCode(buy) != RESPONSE_OK)
			{
				// Example: a store code of 1 ends in cancelled; any other code that is not 0 ends
				// in error.
				onBuyProductFinished(Activity.RESULT_CANCELED, new Intent().putExtras(buy));
				return;
			}

			final PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// The store's answer comes back through the activity with
						// BUY_REQUEST_CODE, which routes it to onActivityResult.
						activity.startIntentSenderForResult(buyIntent.getIntentSender(), BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
					}
					catch (IntentSender.SendIntentException e)
					{
						Console.log(logTag, "[IAB] Purchase screen failed: " + e, Console.Level.ERROR);
						// A screen that cannot be launched ends in nativeOnBuyProductError.
						onBuyProductFinished(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_ERROR));
					}
				}
			});
		}
		catch (Exception e)
		{
			Console.log(logTag, "[IAB] Buy failed: " + e, Console.Level.ERROR);
			// Any exception from the store call or from reading its bundle ends in error.
			onBuyProductFinished(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESPONSE_ERROR));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes belong to other helpers and are ignored here.
		if (requestCode == BUY_REQUEST_CODE)
		{
			onBuyProductFinished(resultCode, data);
		}
	}

	/**
	 * A paid purchase ends in success, a purchase screen closed without paying in cancelled, any
	 * other store answer in error.
	 */
	private void onBuyProductFinished(int resultCode, Intent data)
	{
		// A purchase screen closed without an answer counts as cancelled.
		int response = data != null ? responseCode(data.getExtras()) : RESPONSE_USER_CANCELED;
		// Error is the default outcome; only the branches below replace it.
		Runnable outcome = new Runnable()
		{
			@Override
			public void run()
			{
				IABNativeInterface.nativeOnBuyProductError();
			}
		};

		// Both the store code and the activity result must be OK; a store code of 0 with
		// RESULT_CANCELED falls through to the cancelled branch.
		if (response == RESPONSE_OK && resultCode == Activity.RESULT_OK)
		{
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				// Purchase data that cannot be parsed keeps the error outcome, even though the
				// store answered OK.
				final String productId = new JSONObject(purchaseData).getString("productId");
				outcome = new Runnable()
				{
					@Override
					public void run()
					{
						IABNativeInterface.nativeOnBuyProductSuccessful(productId, signature, purchaseData, signature, purchaseData);
					}
				};
			}
			catch (Exception e)
			{
				Console.log(logTag, "[IAB] Unreadable purchase: " + e, Console.Level.ERROR);
			}
		}
		else if (response == RESPONSE_OK || response == RESPONSE_USER_CANCELED)
		{
			// Reached with a store code of 0 and a result that is not OK, or with code 1.
			outcome = new Runnable()
			{
				@Override
				public void run()
				{
					IABNativeInterface.nativeOnBuyProductCancelled();
				}
			};
		}

		// Each call queues exactly one native outcome.
		runOnNativeThread(outcome);
	}

	public void consumeProductAndDeliver(String pProductID)
	{
		consume(pProductID, true);
	}

	public void consumeProductWithoutDelivering(String pProductID)
	{
		consume(pProductID, false);
	}

	/**
	 * pVerifyPurchase is the outcome of native code's verification of the retried purchase: a
	 * verified purchase is delivered, another one is only consumed.
	 */
	public void consumeProductOnRetry(String pProductID, boolean pVerifyPurchase)
	{
		consume(pProductID, pVerifyPurchase);
	}

	/**
	 * Consumes the owned purchase of the product and, when asked, delivers it. A product that is
	 * not owned, or a failing store, ends in nativeOnConsumePurchasesFailed, told whether the
	 * purchase was to be delivered.
	 */
	private void consume(final String productId, final boolean deliver)
	{
		boolean consumed = false;

		try
		{
			// Only the purchase data at index 0 is parsed for the token. A product that is not
			// owned leaves purchase null, so consumed stays false.
			String[] purchase = getOwnedPurchases().get(productId);
			consumed = purchase != null && store().consumePurchase(API_VERSION, activity.getPackageName(), new JSONObject(purchase[0]).getString("purchaseToken")) == RESPONSE_OK;
		}
		catch (Exception e)
		{
			Console.log(logTag, "[IAB] Consume failed: " + e, Console.Level.ERROR);
		}

		// A failure is reported whether or not delivery was asked for, while a successful consume
		// without delivery reports nothing.
		if (!consumed)
		{
			runOnNativeThread(new Runnable()
			{
				@Override
				public void run()
				{
					IABNativeInterface.nativeOnConsumePurchasesFailed(deliver);
				}
			});
		}
		else if (deliver)
		{
			runOnNativeThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Delivery names only the one product just consumed.
					IABNativeInterface.nativeDeliverConsumedPurchases(new String[] { productId });
				}
			});
		}
	}

	/**
	 * Hands native code the owned products as already delivered; the store lists no consumed
	 * purchases, so the consumed list is empty.
	 */
	public void restorePurchases()
	{
		Runnable outcome;

		try
		{
			// The ids keep the store's order, which the LinkedHashMap preserves.
			final String[] owned = getOwnedPurchases().keySet().toArray(new String[0]);
			outcome = new Runnable()
			{
				@Override
				public void run()
				{
					// No owned products is an outcome of its own, apart from a successful restore.
					if (owned.length == 0)
					{
						IABNativeInterface.nativeOnRestoreNoProductsToRestore();
					}
					else
					{
						IABNativeInterface.nativeOnRestoreSuccessful(owned, new String[0]);
					}
				}
			};
		}
		catch (Exception e)
		{
			// A failure on any page of owned purchases fails the whole restore.
			Console.log(logTag, "[IAB] Restore failed: " + e, Console.Level.ERROR);
			outcome = new Runnable()
			{
				@Override
				public void run()
				{
					IABNativeInterface.nativeOnRestoreFailed();
				}
			};
		}

		runOnNativeThread(outcome);
	}

	/**
	 * Owned purchases were paid for but never consumed: native code verifies each and answers with
	 * consumeProductOnRetry.
	 */
	public void autoRetryUnconsumedPurchases()
	{
		try
		{
			for (Map.Entry<String, String[]> purchase : getOwnedPurchases().entrySet())
			{
				final String productId = purchase.getKey();
				// Index 0 holds the purchase data and index 1 the signature, as getOwnedPurchases
				// stores them.
				final String purchaseData = purchase.getValue()[0];
				final String signature = purchase.getValue()[1];

				runOnNativeThread(new Runnable()
				{
					@Override
					public void run()
					{
						IABNativeInterface.nativeVerifyAndConsumeOnRetry(productId, signature, purchaseData, signature, purchaseData, true);
					}
				});
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but purchases already queued are still verified.
			Console.log(logTag, "[IAB] Retry failed: " + e, Console.Level.ERROR);
		}
	}

	public void debugConsumeAllIncludingPets()
	{
		try
		{
			// Every owned purchase is consumed and the store's answers are ignored; the first
			// exception stops the rest.
			for (String[] purchase : getOwnedPurchases().values())
			{
				store().consumePurchase(API_VERSION, activity.getPackageName(), new JSONObject(purchase[0]).getString("purchaseToken"));
			}
		}
		catch (Exception e)
		{
			Console.log(logTag, "[IAB] Consume all failed: " + e, Console.Level.ERROR);
		}
	}

	public void showErrorDialogAndAbort(final String pTitle, final String pError)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog dialog = new AlertDialog.Builder(activity)
					.setTitle(pTitle)
					.setMessage(pError)
					.setPositiveButton(android.R.string.ok, null)
					.create();

				// Transactions are aborted on any dismissal of the dialog, whether by OK, back or
				// touch outside.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialogInterface)
					{
						runOnNativeThread(new Runnable()
						{
							@Override
							public void run()
							{
								IABNativeInterface.nativeAbortTransactions();
							}
						});
					}
				});
				dialog.show();
			}
		});
	}

	private IInAppBillingService store()
	{
		// Every store call goes through here, so each one uses the connection's current service.
		return serviceConnection.getBillingService();
	}

	/**
	 * Product id -> { purchase data, signature } of every owned purchase. Throws when the store
	 * is not connected or refuses.
	 */
	private Map<String, String[]> getOwnedPurchases() throws Exception
	{
		Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
		// Null asks for the first page, and each answer's token asks for the next; an answer
		// without a token ends the loop.
		String continuationToken = null;

		do
		{
			Bundle purchases = store().getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, continuationToken);
			if (responseCode(purchases) != RESPONSE_OK)
			{
				throw new IllegalStateException("getPurchases answered " + responseCode(purchases));
			}

			ArrayList<String> productIds = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchaseData = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The three lists run in parallel: entry i of each belongs to the same purchase.
			for (int i = 0; i < productIds.size(); i++)
			{
				// A product id that appears again keeps only its last purchase.
				owned.put(productIds.get(i), new String[] { purchaseData.get(i), signatures.get(i) });
			}
			continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continuationToken != null);

		return owned;
	}

	/**
	 * The store leaves RESPONSE_CODE out when it is 0, and sends it as an int or a long.
	 */
	private static int responseCode(Bundle bundle)
	{
		Object code = bundle != null ? bundle.get("RESPONSE_CODE") : null;
		// A null bundle, or a value that is not a number, also counts as OK.
		return code instanceof Number ? ((Number)code).intValue() : RESPONSE_OK;
	}
}
