/*
 * The game's native side of IABNativeInterface (see GameNatives).
 */
package natives;

import com.lorritix.iab.IABNativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IABNativeInterface.class)
public class ShadowIABNativeInterface
{
	@Implementation
	public static void nativeOnBuyProductSuccessful(String productId, String verifySignature, String verifyResponses, String consumeSignature, String consumeResponses)
	{
		GameNatives.call("nativeOnBuyProductSuccessful", productId, verifySignature, verifyResponses, consumeSignature, consumeResponses);
	}

	@Implementation
	public static void nativeOnBuyProductCancelled()
	{
		GameNatives.call("nativeOnBuyProductCancelled");
	}

	@Implementation
	public static void nativeOnBuyProductError()
	{
		GameNatives.call("nativeOnBuyProductError");
	}

	@Implementation
	public static void nativeOnRestoreSuccessful(String[] alreadyDelivered, String[] alreadyConsumed)
	{
		GameNatives.call("nativeOnRestoreSuccessful", alreadyDelivered, alreadyConsumed);
	}

	@Implementation
	public static void nativeOnRestoreNoProductsToRestore()
	{
		GameNatives.call("nativeOnRestoreNoProductsToRestore");
	}

	@Implementation
	public static void nativeOnRestoreFailed()
	{
		GameNatives.call("nativeOnRestoreFailed");
	}

	@Implementation
	public static void nativeOnConsumePurchasesFailed(boolean data)
	{
		GameNatives.call("nativeOnConsumePurchasesFailed", data);
	}

	@Implementation
	public static void nativeAbortTransactions()
	{
		GameNatives.call("nativeAbortTransactions");
	}

	@Implementation
	public static void nativeOnProductInfoReceived(String productId, String title, String description, double price, String currencySymbol)
	{
		GameNatives.call("nativeOnProductInfoReceived", productId, title, description, price, currencySymbol);
	}

	@Implementation
	public static void nativeDeliverConsumedPurchases(String[] data)
	{
		GameNatives.call("nativeDeliverConsumedPurchases", (Object)data);
	}

	@Implementation
	public static void nativeSetGoogleAccountAddress(String accountAddress)
	{
		GameNatives.call("nativeSetGoogleAccountAddress", accountAddress);
	}

	@Implementation
	public static void nativeVerifyAndConsumeOnRetry(String productId, String verifySignature, String verifyResponses, String consumeSignature, String consumeResponses, boolean verifyPurchase)
	{
		GameNatives.call("nativeVerifyAndConsumeOnRetry", productId, verifySignature, verifyResponses, consumeSignature, consumeResponses, verifyPurchase);
	}
}
