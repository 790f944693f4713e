/*
 * Checks the consent dialog inside the launched game. The first test checks that the title,
 * message, link and button show the texts passed in, and that tapping the link starts a view
 * intent for the given address. It then checks that back leaves the dialog open, and that OK
 * closes it only once the main looper runs, sending exactly gdprOK() to the native side. The
 * second test lays the dialog out with native graphics and checks that no text view is shorter
 * than its own laid-out text.
 */
package com.lorritix.gdpr;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.lorritix.criminalcasepacificbayandroid.R;
import com.lorritix.game.CriminalCaseLauncher;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import natives.GameNatives;
import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GDPRDialogTest extends GameRun
{
	@Test
	public void theDialogShowsItsTextsOpensTheLinkAndClosesOnlyOnOk()
	{
		final CriminalCaseLauncher game = start().get();
		// Clearing after start drops the calls made while launching, so the single-entry list at
		// the end proves OK sends gdprOK() and nothing else.
		GameNatives.calls.clear();
		// A one-element array lets the anonymous Runnable hand the dialog back, since the locals
		// it captures must be final.
		final GDPRDialog[] shown = new GDPRDialog[1];
		game.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				shown[0] = new GDPRDialog(game, "Your privacy", "We use data to improve the game.", "Privacy policy", "https://example.com/privacy", "Accept");
				shown[0].show();
			}
		});
		// The Runnable has already run: the test runs on the main thread, and runOnUiThread runs
		// its task at once when called from there.
		GDPRDialog dialog = shown[0];
		assertEquals("Your privacy", ((TextView)dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("We use data to improve the game.", ((TextView)dialog.findViewById(R.id.message)).getText().toString());
		assertEquals("Privacy policy", dialog.linkView.getText().toString());
		assertEquals("Accept", dialog.okButton.getText().toString());

		((Spanned)dialog.linkView.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(dialog.linkView);
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/privacy", browser.getDataString());

		// Back must not dismiss the dialog; only the OK button may close it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());

		// The click only posts the dismissal, so the dialog is still showing until idle() drains
		// the main looper.
		dialog.okButton.performClick();
		assertTrue(dialog.isShowing());
		idle();
		assertFalse(dialog.isShowing());
		assertEquals(Collections.singletonList("gdprOK()"), GameNatives.calls);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyTextShowsWhole()
	{
		CriminalCaseLauncher game = start().get();
		GDPRDialog dialog = new GDPRDialog(game, "Data", "We keep scores and your progress on our servers for one year.", "Read the policy", "https://example.org/policy", "Accept");
		dialog.show();
		idle();
		for (int id : new int[] { R.id.title, R.id.message, R.id.link, R.id.btn_ok })
		{
			TextView view = dialog.findViewById(id);
			// The view's height must hold the whole text layout plus top and bottom padding; a
			// shorter view clips lines, and the message names the text that is cut.
			assertTrue(view.getText() + " is cut", view.getHeight() >= view.getLayout().getHeight() + view.getTotalPaddingTop() + view.getTotalPaddingBottom());
		}
	}
}
