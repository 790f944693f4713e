/*
 * The game's native side of BuyNoAdsDialog (see GameNatives); the rest of the dialog is
 * Robolectric's.
 */
package natives;

import com.lorritix.ads.BuyNoAdsDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@Implements(BuyNoAdsDialog.class)
public class ShadowBuyNoAdsDialog extends ShadowDialog
{
	@Implementation
	public static void noAdsClose()
	{
		GameNatives.call("noAdsClose");
	}

	@Implementation
	public static void noAdsBuy()
	{
		GameNatives.call("noAdsBuy");
	}
}
