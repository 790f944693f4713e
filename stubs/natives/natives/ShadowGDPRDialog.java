/*
 * The game's native side of GDPRDialog (see GameNatives); the rest of the dialog is Robolectric's.
 */
package natives;

import com.lorritix.gdpr.GDPRDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@Implements(GDPRDialog.class)
public class ShadowGDPRDialog extends ShadowDialog
{
	@Implementation
	public static void gdprOK()
	{
		GameNatives.call("gdprOK");
	}
}
