/*
 * The game's native side of LocalNotificationNativeInterface (see GameNatives).
 */
package natives;

import com.lorritix.notification.LocalNotificationNativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalNotificationNativeInterface.class)
public class ShadowLocalNotificationNativeInterface
{
	@Implementation
	public static String nativeGetTextForKey(String key)
	{
		return GameNatives.ask("nativeGetTextForKey", null, key);
	}

	@Implementation
	public static String nativeGetTextForKeyWithRankAndName(String key)
	{
		return GameNatives.ask("nativeGetTextForKeyWithRankAndName", null, key);
	}
}
