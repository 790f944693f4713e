/*
 * Stand-in for the Play Store's billing service on a device (billing is an outside service that
 * is not rebuilt here). It answers unpaid: the purchase screen it hands out never completes a
 * payment, so nothing is ever owned. Its product catalogue, the billing API versions it supports
 * and a failure code for every call come from the run.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StoreBillingService extends IInAppBillingService.Stub
{
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** purchase token -> purchase data, and -> sku */
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private final Map<String, String> ownedSkus = new LinkedHashMap<String, String>();
	private final KeyPair signingKey;
	private int apiVersion = 3;
	private int failure = OK;

	public StoreBillingService(Context context)
	{
		this.context = context.getApplicationContext();
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			signingKey = generator.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void addProduct(String sku, String title, String description, long priceMicros, String currency) throws JSONException
	{
		catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("description", description).put("price_amount_micros", priceMicros).put("price_currency_code", currency));
	}

	/** The highest billing API version the store supports (3 unless the run says otherwise). */
	public void setApiVersion(int apiVersion)
	{
		this.apiVersion = apiVersion;
	}

	/** A response code other than 0 makes every call answer it. */
	public void setFailure(int responseCode)
	{
		failure = responseCode;
	}

	/** Whether the user pays on the purchase screen: never on this store. */
	protected boolean pays(String sku)
	{
		return false;
	}

	@Override
	public int isBillingSupported(int version, String packageName, String type)
	{
		if (failure != OK)
		{
			return failure;
		}
		return version <= apiVersion && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int version, String packageName, String type, Bundle skusBundle)
	{
		Bundle answer = answer(failure);
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (catalogue.containsKey(sku))
			{
				details.add(catalogue.get(sku).toString());
			}
		}
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int version, String packageName, String sku, String type, String developerPayload)
	{
		if (failure != OK || !catalogue.containsKey(sku))
		{
			return answer(failure != OK ? failure : ITEM_UNAVAILABLE);
		}
		if (ownedSkus.containsValue(sku))
		{
			return answer(ITEM_ALREADY_OWNED);
		}
		Intent screen = new Intent(PURCHASE_SCREEN).setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = answer(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	/**
	 * What the purchase screen started from a buy intent hands back to the app: the result code
	 * and the result data.
	 */
	public Object[] purchase(Intent screen) throws JSONException
	{
		String sku = screen.getStringExtra("sku");
		if (!pays(sku))
		{
			return new Object[] { Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED) };
		}
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 13)).put("packageName", screen.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", screen.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
		owned.put(token, data);
		ownedSkus.put(token, sku);
		return new Object[] { Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data)) };
	}

	@Override
	public Bundle getPurchases(int version, String packageName, String type, String continuationToken)
	{
		Bundle answer = answer(failure);
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> datas = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String token : owned.keySet())
		{
			skus.add(ownedSkus.get(token));
			datas.add(owned.get(token));
			signatures.add(sign(owned.get(token)));
		}
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int version, String packageName, String purchaseToken)
	{
		if (failure != OK)
		{
			return failure;
		}
		ownedSkus.remove(purchaseToken);
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle answer(int responseCode)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}

	private String sign(String data)
	{
		try
		{
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(signingKey.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(signature.sign());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
