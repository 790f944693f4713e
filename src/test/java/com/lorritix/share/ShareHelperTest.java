/*
 * Checks ShareHelper.share with share targets made resolvable by install(), which registers an
 * activity under a package for a plain-text ACTION_SEND. The chooser's main intent goes to
 * com.facebook.katana with only the text. Its one initial intent goes to com.twitter.android with
 * the caption and a JPEG copy on external storage. The unlisted package is left out of the
 * chooser. onActivityResult deletes the copy, and when no listed app is installed nothing is
 * started.
 */
package com.lorritix.share;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Parcelable;

import com.lorritix.game.CriminalCaseLauncher;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareHelperTest extends GameRun
{
	/**
	 * The image copy share() writes; it must be non-empty after sharing and gone after the
	 * activity result.
	 */
	private final File copy = new File(Environment.getExternalStorageDirectory(), "criminalcase.jpg");

	private void install(String packageName)
	{
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		// Every call adds to the same intent, so all installed packages resolve for it together.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	@Test
	public void chooserOffersTheInstalledListedAppsAndTheCopyIsDeletedAfter()
	{
		ActivityController<CriminalCaseLauncher> game = start();
		install("com.facebook.katana");
		install("com.example.chat");
		install("com.twitter.android");

		ShareHelper.getInstance().share("caption", "Come and play", "Share with");
		idle();

		Intent chooser = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The com.facebook.katana target becomes the chooser's main intent, and
		// com.twitter.android goes into the initial intents.
		Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// Only one extra intent: com.example.chat is installed but not listed, so it is skipped.
		assertEquals(1, others.length);
		Intent twitter = (Intent)others[0];

		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals("Come and play", facebook.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(facebook.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("com.twitter.android", twitter.getPackage());
		assertEquals("caption", twitter.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/jpeg", twitter.getType());
		assertEquals("file:///sdcard/criminalcase.jpg", twitter.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		assertTrue(copy.length() > 0);

		// This result call alone removes the copy.
		ShareHelper.getInstance().onActivityResult(1, 0, null);
		assertFalse(copy.exists());
	}

	@Test
	public void nothingStartsWithoutAListedApp()
	{
		ActivityController<CriminalCaseLauncher> game = start();
		install("com.example.chat");

		ShareHelper.getInstance().share("caption", "Come and play", "Share with");
		idle();

		// With only an unlisted app installed, share() starts no activity at all.
		assertNull(shadowOf(game.get()).getNextStartedActivity());
	}
}
