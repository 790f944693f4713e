/*
 * Static entry points that native code calls for in-app billing. Each entry point logs a tag and
 * forwards to the IABHelper singleton, and native callbacks let the Java side report results back.
 * updateProductInfo, restorePurchases and autoRetryUnconsumedPurchases first ask canMakePurchases
 * and do nothing when it returns false. Buying, consuming, error dialogs and the status calls
 * forward without that check. The billing support status lives in the helper's
 * IABServiceConnection: updateBillingSupportStatus recomputes it and getBillingSupportStatus only
 * reads the cached value.
 */
package com.lorritix.iab;

import com.lorritix.utils.Console;

public class IABNativeInterface
{
	/**
	 * Forwards without the canMakePurchases check, so the helper receives the request even when
	 * billing is not available.
	 */
	public static void buyProduct(final String pProductID, final String pOrderID) {
		IABHelper.getInstance().buyProduct(pProductID, pOrderID);
	}

	public static void updateProductInfo(final String pProductIDs)
	{
		Console.log("IABNativeInterface", "[IAB] IABNativeInterface::updateProductInfo");
		// When canMakePurchases is false the request is dropped with no callback to native code,
		// and the check writes its own log line as well.
		if (canMakePurchases())
		{
			IABHelper.getInstance().updateProductInfo(pProductIDs);
		}
	}

	public static void restorePurchases() {
		Console.log("IABNativeInterface", "[IAB] IABNativeInterface::restorePurchases");
		if (canMakePurchases())
		{
			IABHelper.getInstance().restorePurchases();
		}
	}

	public static void consumeProductAndDeliver(final String pProductID) {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::consumeProductAndDeliver");
		IABHelper.getInstance().consumeProductAndDeliver(pProductID);
	}

	public static void consumeProductWithoutDelivering(final String pProductID) {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::consumeProductWithoutDelivering");
		IABHelper.getInstance().consumeProductWithoutDelivering(pProductID);
	}

	public static void consumeProductOnRetry(final String pProductID,
			final boolean pVerifyPurchase) {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::consumeProductOnRetry");
		IABHelper.getInstance().consumeProductOnRetry(pProductID, pVerifyPurchase);
	}

	public static void debugConsumeAllIncludingPets() {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::debugConsumeAllIncludingPets  -  The call to this method should be removed now that it has been executed!");
		IABHelper.getInstance().debugConsumeAllIncludingPets();
	}

	public static void autoRetryUnconsumedPurchases() {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::autoRetryUnconsumedPurchases");
		if (canMakePurchases())
		{
			IABHelper.getInstance().autoRetryUnconsumedPurchases();
		}
	}

	/**
	 * Asks IABHelper at call time, and the three guarded methods above each call it before
	 * forwarding.
	 */
	public static boolean canMakePurchases() {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::canMakePurchases");
		return IABHelper.getInstance().canMakePurchases();
	}

	public static void showErrorDialogAndAbort(final String pTitle,
			final String pError) {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::showErrorDialogAndAbort");
		IABHelper.getInstance().showErrorDialogAndAbort(pTitle, pError);
	}

	/**
	 * Returns the value cached by the last checkBillingSupport run: -1 until a check succeeds, 0
	 * for billing V3, 1 for V2 only, and 2 when no Google account is linked.
	 */
	public static int getBillingSupportStatus() {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::getBillingSupportStatus");
		return IABHelper.getInstance().getServiceConnection().getBillingSupportStatus();
	}

	/**
	 * Recomputes the status synchronously over the bound billing service, giving -1 when no
	 * service is bound; call it before getBillingSupportStatus to read a fresh value.
	 */
	public static void updateBillingSupportStatus() {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::updateBillingSupportStatus");

		IABHelper.getInstance().getServiceConnection().checkBillingSupport();
	}

	public static String getGoogleAccountAddress() {
		Console.log("IABNativeInterface",
				"[IAB] IABNativeInterface::getGoogleAccountAddress");
		return IABHelper.getInstance().getGoogleAccountAddress();
	}

	// Implemented in native code
	public static native void nativeOnBuyProductSuccessful(
			String pProductID,
			String pVerifyPurchaseSignature, 
			String pVerifyPurchaseResponses,
			String pConsumeProductSignature,
			String pConsumeProductResponses);

	public static native void nativeOnBuyProductCancelled();

	public static native void nativeOnBuyProductError();

	public static native void nativeOnRestoreSuccessful(
			String[] pAlreadyDelivered,
			String[] pAlreadyConsumed);

	public static native void nativeOnRestoreNoProductsToRestore();

	public static native void nativeOnRestoreFailed();

	public static native void nativeOnConsumePurchasesFailed(boolean data);

	public static native void nativeAbortTransactions();

	public static native void nativeOnProductInfoReceived(
			String pProductID, String pTitle, String pDescription,
			double pPrice,  String pCurrencySymbol);

	public static native void nativeDeliverConsumedPurchases(String[] data);

	public static native void nativeSetGoogleAccountAddress(final String pAccountAddress);

	/**
	 * Takes the same five strings as nativeOnBuyProductSuccessful plus a verify flag.
	 */
	public static native void nativeVerifyAndConsumeOnRetry(
			String pProductID,
			String pVerifyPurchaseSignature, 
			String pVerifyPurchaseResponses,
			String pConsumeProductSignature,
			String pConsumeProductResponses,
			boolean pVerifyPurchase);

	public static native void nativeOnUserInitiatedRetrySuccessful();
}
