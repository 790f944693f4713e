/*
 * The game's native side of XPromoNativeInterface (see GameNatives).
 */
package natives;

import com.lorritix.xpromo.XPromoNativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(XPromoNativeInterface.class)
public class ShadowXPromoNativeInterface
{
	@Implementation
	public static void nativeOnStoreClosed()
	{
		GameNatives.call("nativeOnStoreClosed");
	}
}
