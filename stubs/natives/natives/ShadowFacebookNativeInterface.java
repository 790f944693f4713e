/*
 * The game's native side of FacebookNativeInterface (see GameNatives).
 */
package natives;

import com.lorritix.facebook.FacebookNativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookNativeInterface.class)
public class ShadowFacebookNativeInterface
{
	@Implementation
	public static int nativeGetMaxFriendsPerRequest()
	{
		return GameNatives.ask("nativeGetMaxFriendsPerRequest", 0);
	}

	@Implementation
	public static boolean nativeLoginStatusPointerExpired(long pointer)
	{
		return GameNatives.ask("nativeLoginStatusPointerExpired", false, pointer);
	}

	@Implementation
	public static void nativeAddAppFriend(FacebookNativeInterface.UserData user)
	{
		GameNatives.call("nativeAddAppFriend", user.id, user.first_name, user.last_name, user.name, user.gender, user.token_for_business,
				user.picture, user.is_silhouette, user.age_range_min, user.age_range_max);
	}

	@Implementation
	public static void nativeSetLaunchUrl(String url)
	{
		GameNatives.call("nativeSetLaunchUrl", url);
	}
}
