/*
 * The game's native side of InterstitialAdsNativeInterface (see GameNatives).
 */
package natives;

import com.lorritix.ads.interstitials.InterstitialAdsNativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InterstitialAdsNativeInterface.class)
public class ShadowInterstitialAdsNativeInterface
{
	@Implementation
	public static void nativeSetNetworkAdAvailable(String networkName)
	{
		GameNatives.call("nativeSetNetworkAdAvailable", networkName);
	}

	@Implementation
	public static String nativeGetAdUnitForPlayerProflile()
	{
		return GameNatives.ask("nativeGetAdUnitForPlayerProflile", null);
	}

	@Implementation
	public static void nativeOnInterstitialClosed()
	{
		GameNatives.call("nativeOnInterstitialClosed");
	}

	@Implementation
	public static void nativeRequestInterstitial(String networkName)
	{
		GameNatives.call("nativeRequestInterstitial", networkName);
	}
}
