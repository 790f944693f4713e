/*
 * Connects a billing client to native game code. Setup starts in onStart; once it succeeds,
 * unacknowledged purchases are replayed and the subscription purchase history is requested.
 * Purchase results, product details, acknowledge and consume outcomes, and restore results all end
 * as BillingInterface calls. Those calls are wrapped in runnables and queued on the activity's
 * event queue, and are dropped when no activity is attached. consumePurchase and retry both first
 * check readiness, then query in-app and subscription purchases together. The SKU regexes decide
 * whether an item is acknowledged or consumed, restorable, skipped on retry, or counted as a
 * subscription. Restore state lives in shared lists and in a counter that each successful history
 * response decrements.
 */
package com.lorritix.billing;

import restore.RestoreFailureRunnable;
import restore.RestoreSuccessRunnable;
import timeout.AcknowledgeTimeoutRunnable;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.g_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.u_2;
import com.android.billingclient.api.v_2;
import com.google.android.gms.internal.play_billing.zza;
import com.lorritix.helpers.BaseHelper;
import com.lorritix.helpers.CrashUtilsJNI;
import com.lorritix.helpers.OsUtilsHelper;
import com.lorritix.utils.Console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance implements four listener interfaces. It passes itself to the client
 * constructor, to the call in onStart and isClientReady, and to the history request, so the
 * client's results come back to its methods.
 */
public class BillingHelper extends BaseHelper implements g_2, c_2, h_2, f_2  {
    // Constants

    private static final String TAG = "Billing";

    /**
     * This prefix is shared by the two regexes below. Changing it changes both which SKUs
     * automatic retry skips and which SKUs are acknowledged instead of consumed.
     */
    private static final String PET_RESCUE_PRODUCT_SKU_PREFIX = "pet";
    /**
     * String.matches must match the whole SKU, so with the trailing ".*" this is a prefix test:
     * "ham_pack" matches but "big_ham" does not. Automatic retry skips every SKU that matches.
     */
    private static final String PRODUCT_SKU_REGEX = "(" + PET_RESCUE_PRODUCT_SKU_PREFIX + "|ham|report|instant|ad_free).*";
    /**
     * SKUs matching this are acknowledged rather than consumed in consumePurchase, and are
     * collected for restore from purchase history. For example, "subscription_pizza" and "pet_dog"
     * match, but "report_1" does not.
     */
    private static final String NON_CONSUMABLE_SKU_REGEX = "(" + PET_RESCUE_PRODUCT_SKU_PREFIX + "|subscription|ad_free).*";
    /**
     * Used by automatic retry: if no owned purchase has this SKU, native is told the pizza
     * subscription is inactive.
     */
    private static final String PIZZA_SUB_SKU = "subscription_pizza";
    /**
     * History records whose SKU matches this go into subscriptionSkus. Every SKU it accepts is
     * also accepted by NON_CONSUMABLE_SKU_REGEX.
     */
    private static final String PIZZA_SUB_SKU_REGEX = "(subscription|ad_free).*";

    // Members

    public static BillingHelper instance = null;
    /**
     * Assigned in onStart and null before that. The methods below either check it for null or
     * reach it only after isClientReady has returned true.
     */
    public BillingClient billingClient;
    /**
     * Filled by onSkuDetailsResponse, keyed by each detail's SKU. A later response for the same
     * SKU replaces the earlier entry.
     */
    public Map<String, SkuDetails> skuDetailsBySku = new HashMap<>();
    /**
     * Read only when a purchase result reports the item as already owned; nothing in this class
     * assigns it.
     */
    public String pendingSku;
    /**
     * Decremented once per successful history response while restoreRequested is true. Restore
     * results are queued only when it drops to zero or below: with a count of 2, the second
     * response triggers delivery. Failed responses do not decrement it.
     */
    public int pendingRestoreCount;

    // Restore
    public boolean restoreRequested = false;
    /**
     * Kept parallel to restoredPayloads. Both lists are appended together, only after the record's
     * JSON has been rebuilt, so index i in each list belongs to the same history record.
     */
    public List<String> restoredSkus = new ArrayList<String>();
    public List<String> restoredPayloads = new ArrayList<String>();
    /**
     * Replaced by a new list before each history request started from setup, then filled with
     * subscription-style SKUs from that response.
     */
    public List<String> subscriptionSkus = new ArrayList<>();

    // Singletons
    public static BillingHelper getInstance() {
        // Creates the shared instance lazily; every later call returns the same object.
        if (instance == null) {
            instance = new BillingHelper();
        }
        return instance;
    }

    // Game activity events
    @Override
    public void onStart() {
        trace("[#BillingHelper] onStart", Console.Level.DEBUG);
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.a = true;
        builder.c = this;
        // The context comes from the builder created with the activity. A null context stops setup
        // with an exception before any client is created, leaving billingClient unset.
        Context context = builder.b;
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        // Both the constructor and the call below receive this helper. The setup result then
        // arrives in onBillingSetupFinished, not as a return value here.
        billingClient = new BillingClientImpl(null, context, this);
        billingClient.f(this);
        // Note: onBillingSetupFinished() is called when the setup completes.
    }

    @Override
    public void onStop() {
        // Any exception from the client call is caught, printed and recorded through
        // CrashUtilsJNI, so onStop does not propagate a billing failure. A null client or activity
        // skips the call entirely.
        try {
            if (billingClient != null && activity != null) {
                billingClient.a();
            }
        } catch (Exception e) {
            // Tracking
            trace("onStop  -  Encountered an exception.", Console.Level.ERROR);
            e.printStackTrace();
            CrashUtilsJNI.logForCrash("BillingHelper::onStop() was called and tried to endConnection of BillingClient, but it failed.");
        }
    }

    // Public methods
    public boolean isSubscriptionSupported() {
        // Support is derived from the client's own state rather than by asking the store. If the
        // readiness check b() is false, one fixed result is chosen; otherwise one of two fixed
        // results is chosen by the client's h flag. Support is true only when the chosen result's
        // code is 0, which is BillingResponseCode.OK. A null client gives false.
        boolean supported = false;
        if (billingClient != null) {
            BillingResult billingResult;
            BillingClientImpl realBillingClient = (BillingClientImpl) billingClient;

            if (!realBillingClient.b()) {
                billingResult = o_2.m;
            } else {
                if (realBillingClient.h) {
                    billingResult = o_2.l;
                } else {
                    billingResult = o_2.h;
                }
            }
            if (billingResult != null && billingResult.a == 0) {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * This method has a side effect. If the client exists but is not ready, the same call used in
     * onStart is issued again with this helper, and readiness is then read again at once. A null
     * client gives false.
     */
    public boolean isClientReady() {
        if (billingClient != null && !billingClient.b()) {
            billingClient.f(this);
        }
        return (billingClient != null && billingClient.b());
    }

    /**
     * Finds the purchase for sku among in-app and subscription purchases. Depending on its SKU, it
     * either acknowledges the purchase (non-consumable, unless skipAcknowledge is set) or consumes
     * it, and reports the outcome through native callbacks. Every failure path passes
     * !showErrorOnFail || userInitiated to onConsumePurchasesFailed: for example,
     * showErrorOnFail=true with userInitiated=false passes false.
     */
    public void consumePurchase(final String sku,
                                final String developerPayload,
                                final boolean deliverOnConsume,
                                final boolean showErrorOnFail,
                                final boolean userInitiated, // 是否是用户主动手动
                                final boolean skipAcknowledge) {
        trace("consumePurchase  -  sku=" + sku, Console.Level.DEBUG);
        if (!isClientReady()) {
            trace("consumePurchase  -  billing client is not ready", Console.Level.WARNING);
            onConsumePurchasesFailed((!showErrorOnFail || userInitiated));
            return;
        }
        // queryAllPurchases returns null when either query fails. An empty list is not rejected
        // here; it falls through to the not-found check at the end.
        List<Purchase> listPurchase = queryAllPurchases();
        if (listPurchase == null) {
            trace("consumePurchase  -  no purchases found (list null or empty)", Console.Level.WARNING);
            onConsumePurchasesFailed((!showErrorOnFail || userInitiated));
            return;
        }
        boolean productFound = false;
        // The loop does not stop at the first match; every purchase with a matching SKU is
        // processed. When sku is null, every purchase that has a SKU matches.
        for (Purchase purchase : listPurchase) {
            trace("consumePurchase  -  looping listPurchase(size=" + listPurchase.size() + "), purchase.sku=" + (purchase != null ? purchase.b() : "null"), Console.Level.DEBUG);
            if (purchase == null) {
                continue;
            }
            final String purchaseSku = purchase.b();

            // 有 sku，但 purchaseSku 不同
            // 无 sku，但 purchaseSku 为空
            if (!(sku != null && sku.equals(purchaseSku) || sku == null && purchaseSku != null)) {
                continue;
            }
            JSONObject  jsonObject = purchase.c;// json 对象
            // The token is read from the purchase JSON under "token", falling back to
            // "purchaseToken" when the first key is missing.
            final String token = jsonObject.optString("token", jsonObject.optString("purchaseToken"));
            trace("consumePurchase  -  developerPayload=" + developerPayload, Console.Level.DEBUG);
            trace("consumePurchase  -  sku=" + sku + " has been found", Console.Level.DEBUG);
            productFound = true;
            // Pet, subscription and ad_free SKUs are acknowledged, so they stay owned instead of
            // being consumed. skipAcknowledge=true sends them down the consume branch instead.
            if (purchaseSku.matches(NON_CONSUMABLE_SKU_REGEX) && !skipAcknowledge) {
                if (!purchase.c()) {// 未确认，则进行确认
                    trace("consumePurchase  -  acknowledgingPurchase... (as it is  a pet or a subscription) sku=" + sku + " token=" + token + " developerPayload=" + developerPayload, Console.Level.DEBUG);
                    AcknowledgePurchaseParams.newBuilder().a = token;
                    if (token == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }
                    AcknowledgePurchaseParams acknowledgePurchaseParams = new AcknowledgePurchaseParams();
                    acknowledgePurchaseParams.a = token;
                    // On success, the SKU is delivered to native only when !showErrorOnFail ||
                    // userInitiated, the same flag used for failure messages. deliverOnConsume is
                    // not consulted on this path.
                    AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void a(BillingResult billingResult) {
                            if (billingResult != null && billingResult.a == BillingResponseCode.OK) {
                                logCallback(BillingHelper.this, "onAcknowledgePurchaseResponse  -  successfully acknowledge sku=" + purchaseSku + " token=" + token);
                                if (!showErrorOnFail || userInitiated) {
                                    deliverOwnedPurchase(purchaseSku); // Deliver acknowledged purchase to native
                                }
                                if (userInitiated) {
                                    BillingInterface.nativeOnUserInitiatedRetrySuccessful();
                                }
                            } else {
                                // Tracking
                                logCallback(BillingHelper.this, "onAcknowledgePurchaseResponse  -  failed to acknowledge sku=" + purchaseSku + " token=" + token);
                                onConsumePurchasesFailed((!showErrorOnFail || userInitiated));
                            }
                        }
                    };
                    // The acknowledge request is dispatched against the concrete client. Each
                    // early exit feeds a ready-made result straight into the listener, so the
                    // listener is the one place that handles both immediate failures and the later
                    // answer.
                    BillingClientImpl realBillingClient = (BillingClientImpl) billingClient;
                    if (!realBillingClient.b()) {
                        ackPurchaseResponseListener.a(o_2.m);
                    } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
                        zza.zzb("BillingClient", "Please provide a valid purchase token.");
                        ackPurchaseResponseListener.a(o_2.j);
                    } else if (!realBillingClient.m) {
                        ackPurchaseResponseListener.a(o_2.b);
                    } else if (realBillingClient.j(new u_2(realBillingClient, acknowledgePurchaseParams, ackPurchaseResponseListener), 30000L, new AcknowledgeTimeoutRunnable(ackPurchaseResponseListener)) == null) {
                        ackPurchaseResponseListener.a(realBillingClient.h());
                    }
                } else {
                    trace("consumePurchase  -  sku=" + sku + " already acknowledged", Console.Level.DEBUG);
                    // Already acknowledged, so no request is made. Delivery here depends only on
                    // deliverOnConsume, unlike the acknowledge-success path, which uses the error
                    // flags.
                    if (deliverOnConsume) {
                        ConsumedPurchaseDelivery delivery = new ConsumedPurchaseDelivery(BillingHelper.this, purchaseSku);
                        if (activity != null) {
                            activity.e.queueEvent(delivery);
                        }
                    }
                    if (userInitiated) {
                        BillingInterface.nativeOnUserInitiatedRetrySuccessful();
                    }
                }
            } else {
                trace("consumePurchase  -  sku=" + sku + " token=" + token + " developerPayload=" + developerPayload, Console.Level.DEBUG);
                ConsumeParams.newBuilder().a = token;
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                // On consumable items, a consumed SKU is delivered only when deliverOnConsume is
                // true. The callback's s argument carries the token back.
                ConsumeParams consumeParams = new ConsumeParams();
                consumeParams.a = token;
                ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                    @Override
                    public void a(BillingResult billingResult, String s) {
                        if (billingResult != null && billingResult.a == BillingResponseCode.OK) {
                            logCallback(BillingHelper.this, "onConsumeResponse  -  successfully consumed sku=" + purchaseSku + " token=" + s);
                            if (deliverOnConsume) {
                                deliverOwnedPurchase(purchaseSku);
                            }
                            if (userInitiated) {
                                BillingInterface.nativeOnUserInitiatedRetrySuccessful();
                            }
                        } else {
                            // Tracking
                            String message = (billingResult == null) ? "billingResult was null" : billingResult.b;
                            trace("onConsumeResponse  -  failed to consume sku=" + purchaseSku + " token=" + s + ", message=" + message, Console.Level.ERROR);
                            onConsumePurchasesFailed((!showErrorOnFail || userInitiated));
                        }
                    }
                };
                trace("consumePurchase  -  consumeAsync, waiting for onConsumeResponse...", Console.Level.DEBUG);
                // Uses the same dispatch pattern as acknowledge, with a 30000 ms timeout but fewer
                // pre-checks. Immediate failures pass the token from consumeParams to the
                // listener.
                BillingClientImpl realBillingClient = (BillingClientImpl) billingClient;
                if (!realBillingClient.b()) {
                    consumeResponseListener.a(o_2.m, consumeParams.a);
                } else if (realBillingClient.j(new u_2(realBillingClient, consumeParams, consumeResponseListener), 30000L, new v_2(consumeResponseListener, consumeParams)) == null) {
                    consumeResponseListener.a(realBillingClient.h(), consumeParams.a);
                }
            }
        }
        // A missing product counts as a failure only when delivery was requested; without
        // deliverOnConsume, a miss is silent.
        if (deliverOnConsume && !productFound) {
            trace("consumePurchase  -  no product found", Console.Level.ERROR);
            onConsumePurchasesFailed((!showErrorOnFail || userInitiated));
        }
    }

    /**
     * Queues native delivery of the SKU on the activity's event queue. If no activity is attached,
     * the delivery is dropped without notice.
     */
    public void deliverOwnedPurchase(String sku) {
        ConsumedPurchaseDelivery delivery = new ConsumedPurchaseDelivery(BillingHelper.this, sku);
        if (activity != null) {
            activity.e.queueEvent(delivery);
        }
    }

    // Logging
    public final void trace(String log, Console.Level level) {
        // Every message gets the same tag and prefix, so all billing logs can be filtered
        // together.
        Console.trace(TAG, "[BillingHelper] " + log, level);
    }

    /**
     * Static form of trace at DEBUG level, called from anonymous listeners and runnables with
     * BillingHelper.this.
     */
    public static void logCallback(BillingHelper is, String message) {
        is.trace(message, Console.Level.DEBUG);
    }

    /**
     * Runs once client setup completes. On OK, in-app purchases are replayed, then subscription
     * purchases; after that, if the network is up and subscriptions are supported, subscription
     * history is requested with this helper as receiver. Non-OK setup results are only logged.
     */
    public void onBillingSetupFinished(BillingResult billingResult) {
        trace("[#BillingHelper] onBillingSetupFinished  -  billingResult: " + billingResult.a, Console.Level.DEBUG);
        if (billingResult.a == BillingResponseCode.OK) {
            trace("[#BillingHelper] onBillingSetupFinished - OK", Console.Level.DEBUG);
            // The billing client is ready.
            if (isClientReady()) {
                // Resume pending purchases
                trace("resumePendingPurchases", Console.Level.DEBUG);
                // In-app results go first. Each result goes through onResumePendingPurchaseResult,
                // which sends purchased but unacknowledged items to verifyPurchase.
                Purchase.PurchasesResult inAppPurchases = billingClient.d("inapp");
                onResumePendingPurchaseResult(inAppPurchases.b, inAppPurchases.a);

                Purchase.PurchasesResult subsPurchases = billingClient.d("subs");

                onResumePendingPurchaseResult(subsPurchases.b, subsPurchases.a);
            } else {
                trace("resumePendingPurchases  -  billing client is not ready", Console.Level.WARNING);
            }

            if (OsUtilsHelper.isNetworkAvailable() && isSubscriptionSupported()) {
                // restoreRequested is cleared so this automatic history fetch neither decrements
                // pendingRestoreCount nor queues restore results. subscriptionSkus is replaced so
                // it holds only this response's subscription SKUs.
                restoreRequested = false;
                subscriptionSkus = new ArrayList<>();
                trace("getSubsPurchaseHistory", Console.Level.DEBUG);
                billingClient.c("subs", this);
            }
        }
    }

    /**
     * Handles a purchase history response. Restorable records are appended to the restore lists,
     * and subscription-style SKUs to subscriptionSkus. When a restore was requested, a failed
     * response queues the failure runnable. A successful response queues either the collected
     * arrays or a no-products notice once pendingRestoreCount reaches zero.
     */
    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
        if (billingResult.a != BillingResponseCode.OK) {
            trace("onPurchaseHistoryResponse failed to get record list", Console.Level.ERROR);
            if (restoreRequested) {
                trace("onRestoreFailed", Console.Level.DEBUG);
                Runnable runnable = new RestoreFailureRunnable(this);
                if (activity != null) {
                    activity.e.queueEvent(runnable);
                }
            }
        } else {
            if (list != null) {
                trace("onPurchaseHistoryResponse list.length=" + list.size(), Console.Level.DEBUG);

                for (PurchaseHistoryRecord purchaseHistoryRecord : list) {
                    if (purchaseHistoryRecord == null) {
                        continue;
                    }

                    // Check if product can be restored
                    String jsonsku = purchaseHistoryRecord.c.optString("productId");
                    trace("onPurchaseHistoryResponse sku=" + jsonsku, Console.Level.DEBUG);

                    // Only non-consumable SKUs are restorable; consumables in the history are
                    // ignored for restore.
                    if (jsonsku != null && jsonsku.matches(NON_CONSUMABLE_SKU_REGEX)) {
                        trace("onPurchaseHistoryResponse  -  Found product to restore sku=" + jsonsku, Console.Level.DEBUG);
                        String jsonPurchaseHistoryRecord = purchaseHistoryRecord.a;
                        try {
                            // The record JSON is parsed again and given packageName and
                            // purchaseState 0 before it is stored. On a parse failure, the
                            // continue skips this record for restore and also skips the
                            // subscription check below.
                            JSONObject jsonObject = new JSONObject(jsonPurchaseHistoryRecord);
                            jsonObject.put("packageName", activity.getPackageName());
                            jsonObject.put("purchaseState", 0);
                            // Neither restore list is cleared in this class, so records accumulate
                            // across responses, and a SKU seen twice is stored twice.
                            restoredSkus.add(jsonsku);
                            restoredPayloads.add(jsonObject.toString());
                            trace(jsonObject.toString(), Console.Level.DEBUG);
                        } catch (JSONException e) {
                            continue;
                        }
                    }
                    if (jsonsku != null && jsonsku.matches(PIZZA_SUB_SKU_REGEX)) {
                        subscriptionSkus.add(jsonsku);
                    }
                }
            }

            if (restoreRequested) {
                // Only the response that brings the count to zero or below delivers results: with
                // a count of 2, the first response just decrements it to 1. toArray makes new
                // arrays, so later changes to the lists do not reach the queued runnable.
                if (--pendingRestoreCount <= 0) {
                    if (restoredSkus.size() > 0) {
                        final String[] skus = restoredSkus.toArray(new String[restoredSkus.size()]);
                        final String[] payload = restoredPayloads.toArray(new String[restoredPayloads.size()]);
                        trace("onRestoreSuccessful", Console.Level.DEBUG);
                        Runnable runnable = new RestoreSuccessRunnable(this, skus, payload);
                        if (activity != null) {
                            activity.e.queueEvent(runnable);
                        }
                    } else {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                BillingInterface.nativeOnRestoreNoProductsToRestore();
                            }
                        };
                        if (activity != null) {
                            activity.e.queueEvent(runnable);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes purchase-flow results. OK with a list verifies each purchase; cancel and ERROR notify
     * native; ITEM_ALREADY_OWNED re-delivers only a pending subscription SKU; other codes are only
     * logged. OK with a null list also falls to the final log branch.
     */
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> listPurchase) {
        int responseCode = billingResult.a;
        trace("onPurchasesUpdated  -  responseCode=" + responseCode, Console.Level.DEBUG);
        if (responseCode == BillingResponseCode.OK && listPurchase != null) {
            // 遍历并验证所有购买凭证
            trace("onPurchasesUpdated  -  purchases ok, verifying() each purchase in purchases list (length=" + listPurchase.size() + ")", Console.Level.DEBUG);
            for(Purchase purchase : listPurchase) {
                verifyPurchase(purchase);
            }
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            trace("onPurchasesUpdated  -  purchase canceled, nativeOnBuyProductCancelled() will be called", Console.Level.WARNING);
            onPurchaseCanceled();
        } else if (responseCode == BillingResponseCode.ERROR) {
            trace("onPurchasesUpdated  -  purchase error, nativeOnBuyProductError() will be called", Console.Level.WARNING);
            onBuyProductError();
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            trace("onPurchasesUpdated  -  product already owned", Console.Level.WARNING);
            String pr = pendingSku;
            // The SKU must be longer than 12 characters and start with "subscription". So
            // "subscription_pizza" qualifies but a bare "subscription" does not, and other SKUs
            // get no native call.
            if (pr != null && pr.length() > 12 && pr.substring(0, 12).equals("subscription")) {
                deliverOwnedPurchase(pendingSku);
                BillingInterface.nativeOnUserInitiatedRetrySuccessful();
            }
        } else {
            // Tracking
            String debugMessage = billingResult.b;
            trace("onPurchasesUpdated  -  purchases failed (handled by buyProduct()) (debug=" + debugMessage + ")", Console.Level.ERROR);
        }
    }

    /**
     * Reviews purchases found at setup. Only items that are PURCHASED and not yet acknowledged go
     * to verifyPurchase; pending or already acknowledged items are just logged.
     */
    public void onResumePendingPurchaseResult(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.a;
        trace("onResumePendingPurchaseResult  -  responseCode=" + responseCode, Console.Level.DEBUG);
        if (responseCode == BillingResponseCode.OK && list != null) {
            trace("onResumePendingPurchaseResult  -  purchases ok", Console.Level.DEBUG);
            for (Purchase purchase : list) {
                int state = purchase.a();
                String stateStr;
                if (state == Purchase.PurchaseState.PENDING) {           // The user has not yet made a payment.
                    stateStr = "PENDING";
                } else if (state == Purchase.PurchaseState.PURCHASED) {  // The user has completed the transaction.
                    stateStr = "PURCHASED";
                } else {                                     // The transaction state could not be determined.
                    stateStr = "UNKNOWN";
                }
                trace("onResumePendingPurchaseResult  -  sku=" + purchase.b() + " state=" + stateStr + " isAcknowledged=" + purchase.c(), Console.Level.DEBUG);
                if (stateStr == "PURCHASED" && !purchase.c()) {
                    trace("onResumePendingPurchaseResult  -  sku=" + purchase.b() + " purchased but not acknowledged, calling verifyPurchase", Console.Level.DEBUG);
                    verifyPurchase(purchase);
                }
            }
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            trace("onResumePendingPurchaseResult  -  purchase canceled, nativeOnBuyProductCancelled() will be called", Console.Level.WARNING);
            onPurchaseCanceled();
        } else {
            // Tracking
            String debugMessage = billingResult.b;
            trace("onResumePendingPurchaseResult  -  purchases failed (handled by buyProduct()) (debug=" + debugMessage + ")", Console.Level.ERROR);
        }
    }

    /**
     * Publishes each returned product to native and caches its SkuDetails by SKU. A null result,
     * failure codes and a null list are only logged. Codes not listed in the switch fall through
     * with no action.
     */
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode;
        String debugMessage;

        trace("onSkuDetailsResponse", Console.Level.DEBUG);
        if (billingResult == null) {
            trace("onSkuDetailsResponse  -  billingResult=null", Console.Level.DEBUG);
            return;
        }

        responseCode = billingResult.a;
        debugMessage = billingResult.b;
        switch (responseCode) {
            case BillingResponseCode.ERROR:
            case BillingResponseCode.DEVELOPER_ERROR:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingResponseCode.ITEM_NOT_OWNED:
            case BillingResponseCode.USER_CANCELED:
            case BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingResponseCode.SERVICE_UNAVAILABLE: {
                trace("onSkuDetailsResponse  -  Failed to populate skuDetails. (responseCode=" + responseCode + " debug:" + debugMessage + ")", Console.Level.ERROR);
                break;
            }
            case BillingResponseCode.OK: {
                /**
                 * Success
                 */
                if (skuDetailsList == null) {
                    trace("onSkuDetailsResponse  -  BillingClient.BillingResponseCode.OK BUT skuDetailsList is null", Console.Level.WARNING);
                    break;
                }

                trace("onSkuDetailsResponse  -  BillingClient.BillingResponseCode.OK (skuDetailsList size=" + skuDetailsList.size() + ")", Console.Level.DEBUG);

                for (int i = 0; i < skuDetailsList.size(); i++) {
                    SkuDetails skuDetails = skuDetailsList.get(i);

                    // price_amount_micros is in millionths of the currency unit, so 1990000
                    // becomes 1.99 after dividing by 1E6. A missing field yields 0.
                    double price = skuDetails.b.optLong("price_amount_micros");
                    price = price / 1E6;
                    final String sku = skuDetails.a();
                    final String title = skuDetails.b.optString("title");
                    final String currency = skuDetails.b.optString("price_currency_code");
                    final String priceString = OsUtilsHelper.getFormattedPrice(price, currency);
                    final double price_double = price;

                    trace("onSkuDetailsResponse  -  i=" + i + " price=" + price + " priceString=" + priceString + " sku=" + sku + " title=" + skuDetails.b.optString("title") + ")", Console.Level.DEBUG);

                    // The activity is read from the shared instance; this is the same object
                    // whenever this helper was obtained through getInstance.
                    BaseHelper baseHelper = BillingHelper.getInstance();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            BillingInterface.nativeOnProductInfoReceived(sku, title, priceString, price_double, currency);
                        }
                    };
                    if (baseHelper.activity != null) {
                        baseHelper.activity.e.queueEvent(runnable);
                    }
                    skuDetailsBySku.put(sku, skuDetails);
                }
                break;
            }
        }
    }

    // Other methods
    public List<Purchase> queryAllPurchases() {
        // Both queries run before either is checked, in-app first. The method returns null as soon
        // as either result is null or not OK, so a partial list is never returned. When both
        // succeed with no purchases, it returns an empty list.
        List<Purchase.PurchasesResult> purchasesResultList = new ArrayList<>();
        List<Purchase> iter2 = new ArrayList<>();
        // Note: We query purchases in-app and subscriptions.
        purchasesResultList.add(billingClient.d("inapp"));
        purchasesResultList.add(billingClient.d("subs"));

        for (Purchase.PurchasesResult purchasesResult2 : purchasesResultList) {
            if (purchasesResult2 == null) {
                trace("queryAllPurchases  -  Result is null", Console.Level.DEBUG);
                return null;
            }
            if (purchasesResult2.b.a != BillingResponseCode.OK) {
                trace("queryAllPurchases  -  Result response code is not equal to BillingClient.BillingResponseCode.OK (code=" + purchasesResult2.b.a + ")", Console.Level.DEBUG);
                return null;
            }
            // A null purchase list with an OK code counts as no purchases.
            if (purchasesResult2.a != null) {
                iter2.addAll(purchasesResult2.a);
            }
        }
        trace("queryAllPurchases  -  numPurchases=" + iter2.size(), Console.Level.DEBUG);
        return iter2;
    }

    public void onPurchaseCanceled() {
        // As with the other notifiers here, the native call is queued on the activity's event
        // queue and dropped if no activity is attached.
        trace("onPurchaseCanceled", Console.Level.DEBUG);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BillingInterface.nativeOnBuyProductCancelled();
            }
        };
        if (super.activity != null) {
            super.activity.e.queueEvent(runnable);
        }
    }

    public void onBuyProductError() {
        trace("onBuyProductError", Console.Level.DEBUG);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BillingInterface.nativeOnBuyProductError();
            }
        };
        if (super.activity != null) {
            super.activity.e.queueEvent(runnable);
        }
    }

    public void onConsumePurchasesFailed(boolean showErrorMessage) {
        // The runnable captures showErrorMessage and passes it unchanged to native.
        trace("onConsumePurchasesFailed (showErrorMessage=" + showErrorMessage + ")", Console.Level.DEBUG);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BillingInterface.nativeOnConsumePurchasesFailed(showErrorMessage);
            }
        };
        if (super.activity != null) {
            super.activity.e.queueEvent(runnable);
        }
    }

    /**
     * 验证购买
     *
     * @param purchase
     */
    public void verifyPurchase(Purchase purchase) {
        // Only PURCHASED purchases are forwarded. Pending and unknown states are logged and
        // produce no native call from this method.
        int state = purchase.a();
        String stateStr;

        if (state == Purchase.PurchaseState.PENDING) {           // The user has not finished the purchase (e.g., for a real world item, the user has not paid for the item).
            stateStr = "PENDING";
        } else if (state == Purchase.PurchaseState.PURCHASED) {  // The user has completed the transaction.
            stateStr = "PURCHASED";
        } else {                                     // The transaction state could not be determined.
            stateStr = "UNKNOWN";
        }
        trace("verifyPurchase  -  sku=" + purchase.b() + " state=" + stateStr + " isAcknowledged=" + purchase.c(), Console.Level.DEBUG);
        if (purchase.a() == Purchase.PurchaseState.PURCHASED) { // PURCHASED

            // The raw JSON, signature, orderId and developerPayload are captured for
            // nativeOnBuyProductSuccessful. This method neither acknowledges nor consumes; those
            // happen only through consumePurchase.
            final String signature = purchase.b;
            final String jsonObject = purchase.a;
            final String orderId = purchase.c.optString("orderId");
            final String developerPayload = purchase.c.optString("developerPayload");
            final String sku = purchase.b();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    logCallback(BillingHelper.this, "verifyPurchase  -  sku=" + sku + " calling BillingInterface.nativeOnBuyProductSuccessful");
                    BillingInterface.nativeOnBuyProductSuccessful(sku, jsonObject, signature, orderId, developerPayload);
                }
            };
            if (super.activity != null) {
                super.activity.e.queueEvent(runnable);
            }
        }
    }

    /**
     * Query for already purchased items and try to correct all missing states
     *
     * @param productId
     */
    public void retry(String productId, final boolean isUserInitiated) {
        // Runs in two modes. A user-initiated retry forwards only the first purchase whose SKU
        // equals productId, then returns. An automatic retry forwards every purchase whose SKU
        // does not match PRODUCT_SKU_REGEX, then queues the inactive notice if no pizza
        // subscription was seen. A client that is not ready, or a failed or empty query, returns
        // before either notice.
        trace("retry  -  " + productId, Console.Level.DEBUG);
        if (!isClientReady()) {
            trace("retry  -  billingClient is not ready", Console.Level.ERROR);
            return;
        }
        List<Purchase> listPurchase = queryAllPurchases();
        if (listPurchase == null || listPurchase.size() == 0) {
            trace("retry  -  no purchases found (list null or empty)", Console.Level.WARNING);
            return;
        }

        boolean pizzaSubFound = false;

        for (Purchase purchase : listPurchase) {
            if (purchase == null) {
                continue;
            }

            final String purchaseSku = purchase.b();
            trace("retry  -  retrying sku=" + purchaseSku + " isUserInitiated=" + isUserInitiated, Console.Level.DEBUG);
            if (isUserInitiated) {
                // The comparison is exact and case-sensitive, and a null productId matches
                // nothing.
                if (!purchaseSku.equals(productId)) {
                    continue;
                }
            } else {
                // Automatic retry skips these products
                if (purchaseSku.matches(PRODUCT_SKU_REGEX)) {
                    continue;
                }
                if (purchaseSku.matches(PIZZA_SUB_SKU)) {
                    pizzaSubFound = true;
                }
            }

            final String developerPayload = purchase.c.optString("developerPayload");
            final String originalJson = purchase.a;
            final String signature = purchase.b;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    BillingInterface.nativeVerifyAndConsumeOnRetry(purchaseSku, originalJson, signature, developerPayload, isUserInitiated);
                }
            };
            if (super.activity != null) {
                super.activity.e.queueEvent(runnable);
            }
            // A user-initiated retry handles at most one match, so the not-found warning below is
            // reached only when nothing matched.
            if (isUserInitiated) {
                return;
            }
        }
        // Reached only in automatic mode after the loop. When purchases exist but none has the
        // pizza SKU, native is told the subscription is inactive.
        if (!isUserInitiated && !pizzaSubFound) {
            // Trigger pizza sub has expired
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    BillingInterface.nativeOnPizzaSubInactive();
                }
            };
            if (super.activity != null) {
                super.activity.e.queueEvent(runnable);
            }
        }
        if (isUserInitiated) {
            trace("retry  -  productId '" + productId + "' has not been found", Console.Level.WARNING);
        }
    }
}
