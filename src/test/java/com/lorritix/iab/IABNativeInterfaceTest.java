/*
 * Drives in-app billing through the static IABNativeInterface calls against the store held by
 * Device, and checks each outcome by the ordered calls recorded in GameNatives. Every test starts
 * with the two-product catalogue. Tests that need purchases to go through first swap in a store
 * whose pays() always answers true, then fill it with the same catalogue. buy() pushes one
 * purchase through the store's purchase screen. The tests cover billing support, product info,
 * buying, restoring, retrying, consuming and the error dialog.
 */
package com.lorritix.iab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.lorritix.game.CriminalCaseLauncher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import device.Device;
import natives.GameNatives;
import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IABNativeInterfaceTest extends GameRun
{
	private CriminalCaseLauncher game;

	@Before
	public void catalogue() throws Exception
	{
		// Prices are given in millionths of the currency unit: 990000 comes back as 0.99 in the
		// product info test, and 2490000 as 2.49.
		Device.store.addProduct("gems_100", "100 gems", "A bag of gems", 990000, "EUR");
		Device.store.addProduct("pet_cat", "Cat", "A loyal cat", 2490000, "USD");
	}

	/**
	 * Clearing after start drops whatever calls the launch made, so assertions see only the test's
	 * own calls.
	 */
	private void startGame()
	{
		game = start().get();
		GameNatives.calls.clear();
	}

	/** A store whose users pay: only tests switch to it. */
	private void payingStore() throws Exception
	{
		// Installing this store replaces the one the catalogue filled, so catalogue() is called
		// again to give it the same two products.
		Device.installStore(new StoreBillingService(app)
		{
			@Override
			protected boolean pays(String sku)
			{
				return true;
			}
		});
		catalogue();
	}

	private void buy(String productId) throws Exception
	{
		// The first idle() lets the purchase screen come up so Device can answer it; the second
		// delivers the store's answer to the game side.
		IABNativeInterface.buyProduct(productId, "order-1");
		idle();
		Device.answerPurchaseScreen(game);
		idle();
	}

	/**
	 * Runs the looper first so posted callbacks have landed, then returns the live list itself,
	 * which keeps growing across later calls().
	 */
	private List<String> calls()
	{
		idle();
		return GameNatives.calls;
	}

	@Test
	public void billingSupportFollowsTheStoreAndTheAccount()
	{
		// Before the game starts, the service connection reports -1.
		assertEquals(-1, IABHelper.getInstance().getServiceConnection().getBillingSupportStatus());
		startGame();
		// Traced by store state: the default store gives 0 and allows purchases; API version 2
		// gives 1 and refuses them; API version 1 with no account gives 2 and the no-account
		// marker; adding a Google account then gives -1 and that account's address.
		assertEquals(0, IABNativeInterface.getBillingSupportStatus());
		assertTrue(IABNativeInterface.canMakePurchases());

		Device.store.setApiVersion(2);
		IABNativeInterface.updateBillingSupportStatus();
		assertEquals(1, IABNativeInterface.getBillingSupportStatus());
		assertFalse(IABNativeInterface.canMakePurchases());

		Device.store.setApiVersion(1);
		IABNativeInterface.updateBillingSupportStatus();
		assertEquals(2, IABNativeInterface.getBillingSupportStatus());
		assertEquals(IABHelper.NO_GOOGLE_ACCOUNT, IABNativeInterface.getGoogleAccountAddress());

		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		IABNativeInterface.updateBillingSupportStatus();
		assertEquals(-1, IABNativeInterface.getBillingSupportStatus());
		assertEquals("player@example.com", IABNativeInterface.getGoogleAccountAddress());
	}

	@Test
	public void withoutBillingV3NothingIsAskedOfTheStore()
	{
		// The version is lowered before start, so the game comes up without billing v3 and none of
		// the three requests below reaches the game side.
		Device.store.setApiVersion(2);
		startGame();
		IABNativeInterface.updateProductInfo("gems_100");
		IABNativeInterface.restorePurchases();
		IABNativeInterface.autoRetryUnconsumedPurchases();
		assertEquals(Collections.emptyList(), calls());
	}

	@Test
	public void productInfoArrivesForEachProduct()
	{
		startGame();
		// Ids are comma separated and a space after a comma is dropped; the unknown id gets no
		// callback at all.
		IABNativeInterface.updateProductInfo("gems_100, pet_cat,unknown");
		assertEquals(Arrays.asList("nativeOnProductInfoReceived(gems_100, 100 gems, A bag of gems, 0.99, EUR)",
				"nativeOnProductInfoReceived(pet_cat, Cat, A loyal cat, 2.49, USD)"), calls());
	}

	@Test
	public void anUnpaidBuyIsCancelledAndAnUnknownProductFails() throws Exception
	{
		startGame();
		// The default store does not pay, so this purchase is cancelled; buying an unknown product
		// reports an error instead.
		buy("gems_100");
		IABNativeInterface.buyProduct("unknown", "order-2");
		assertEquals(Arrays.asList("nativeOnBuyProductCancelled()", "nativeOnBuyProductError()"), calls());

		IABNativeInterface.restorePurchases();
		IABNativeInterface.consumeProductAndDeliver("gems_100");
		// Indexes 2 and 3 are read because calls() returns the same list, still holding the two
		// entries asserted above.
		assertEquals("nativeOnRestoreNoProductsToRestore()", calls().get(2));
		assertEquals("nativeOnConsumePurchasesFailed(true)", calls().get(3));
	}

	@Test
	public void aPaidBuyIsVerifiedConsumedAndDelivered() throws Exception
	{
		payingStore();
		startGame();
		buy("gems_100");
		String success = calls().get(0);
		// The regex requires the product id, then a token, then a JSON receipt naming gems_100
		// with developer payload order-1. The back-references \1 and \2 require that token and
		// receipt to be repeated as the last two arguments.
		assertTrue(success, success.matches("nativeOnBuyProductSuccessful\\(gems_100, (\\S+), (\\{.*\"productId\":\"gems_100\".*\"developerPayload\":\"order-1\".*\\}), \\1, \\2\\)"));

		IABNativeInterface.consumeProductAndDeliver("gems_100");
		// The first consume delivers gems_100; the second fails with true because the purchase is
		// no longer owned.
		IABNativeInterface.consumeProductAndDeliver("gems_100");
		assertEquals(Arrays.asList("nativeDeliverConsumedPurchases([gems_100])", "nativeOnConsumePurchasesFailed(true)"), calls().subList(1, 3));
	}

	@Test
	public void ownedPurchasesAreRestoredRetriedAndConsumed() throws Exception
	{
		payingStore();
		startGame();
		buy("gems_100");
		buy("pet_cat");
		GameNatives.calls.clear();

		IABNativeInterface.restorePurchases();
		IABNativeInterface.autoRetryUnconsumedPurchases();
		List<String> calls = calls();
		assertEquals("nativeOnRestoreSuccessful([gems_100, pet_cat], [])", calls.get(0));
		// The retry call is made once per owned purchase, in purchase order; the gems_100 call
		// ends with true.
		assertTrue(calls.get(1).startsWith("nativeVerifyAndConsumeOnRetry(gems_100, ") && calls.get(1).endsWith(", true)"));
		assertTrue(calls.get(2).startsWith("nativeVerifyAndConsumeOnRetry(pet_cat, "));

		GameNatives.calls.clear();
		// Retry consumption delivers gems_100, while consuming without delivering sends nothing
		// for pet_cat; with both consumed, the restore then finds nothing.
		IABNativeInterface.consumeProductOnRetry("gems_100", true);
		IABNativeInterface.consumeProductWithoutDelivering("pet_cat");
		IABNativeInterface.restorePurchases();
		assertEquals(Arrays.asList("nativeDeliverConsumedPurchases([gems_100])", "nativeOnRestoreNoProductsToRestore()"), calls());
	}

	@Test
	public void debugConsumesEverythingOwned() throws Exception
	{
		payingStore();
		startGame();
		buy("gems_100");
		buy("pet_cat");
		GameNatives.calls.clear();

		// The debug call also consumes the pet, so nothing is left to restore.
		IABNativeInterface.debugConsumeAllIncludingPets();
		IABNativeInterface.restorePurchases();
		assertEquals(Collections.singletonList("nativeOnRestoreNoProductsToRestore()"), calls());
	}

	@Test
	public void aFailingStoreFailsRestoreAndConsume() throws Exception
	{
		payingStore();
		startGame();
		buy("gems_100");
		GameNatives.calls.clear();
		// The failure is set after buying, so gems_100 is owned; every store request after this
		// fails. Consume reports false here, against true for a product that is not owned.
		Device.store.setFailure(6);

		IABNativeInterface.restorePurchases();
		IABNativeInterface.consumeProductWithoutDelivering("gems_100");
		IABNativeInterface.buyProduct("pet_cat", "order-3");
		assertEquals(Arrays.asList("nativeOnRestoreFailed()", "nativeOnConsumePurchasesFailed(false)", "nativeOnBuyProductError()"), calls());
	}

	@Test
	public void theErrorDialogAbortsTheTransactionsWhenClosed()
	{
		startGame();
		// Showing the dialog alone sends nothing; only pressing its positive button sends
		// nativeAbortTransactions().
		IABNativeInterface.showErrorDialogAndAbort("Store", "Try again later");
		idle();

		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals("Try again later", ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(Collections.emptyList(), calls());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Collections.singletonList("nativeAbortTransactions()"), calls());
	}
}
