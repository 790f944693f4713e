/*
 * The game's native side of AdNativeInterface (see GameNatives).
 */
package natives;

import com.lorritix.ads.AdNativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdNativeInterface.class)
public class ShadowAdNativeInterface
{
	@Implementation
	public static void nativeSetNetworkAvailability(String networkName, boolean available)
	{
		GameNatives.call("nativeSetNetworkAvailability", networkName, available);
	}

	@Implementation
	public static String nativeGetPlacementIdForPlayerProfile(String networkName)
	{
		return GameNatives.ask("nativeGetPlacementIdForPlayerProfile", null, networkName);
	}

	@Implementation
	public static String[] nativeGetAllPlacementIdsForNetwork(String networkName)
	{
		return GameNatives.ask("nativeGetAllPlacementIdsForNetwork", null, networkName);
	}

	@Implementation
	public static void nativeNextAd()
	{
		GameNatives.call("nativeNextAd");
	}

	@Implementation
	public static void nativeRewardUser()
	{
		GameNatives.call("nativeRewardUser");
	}
}
