/*
 * Checks that starting CriminalCaseLauncher hands the activity to its helpers and forwards
 * lifecycle events and activity results to them. A recording subclass is put into XPromoHelper's
 * static instance field before start, so it receives the launcher's callbacks. Its onCreate reads
 * the helper's activity field, so that field must already be set by then. The expected list fixes
 * the order: create, start, resume, the result, then pause and stop.
 */
package com.lorritix.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorritix.game.CriminalCaseLauncher;
import com.lorritix.share.ShareHelper;
import com.lorritix.xpromo.XPromoHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class CriminalCaseTest extends GameRun
{
	@Test
	public void startHandsTheActivityToEveryHelperAndForwardsItsLifecycle()
	{
		final List<String> events = new ArrayList<String>();
		// Replaces the static singleton by reflection; this must happen before start() for the
		// launcher to pick up this instance.
		ReflectionHelpers.setStaticField(XPromoHelper.class, "instance", new XPromoHelper()
		{
			// activity is the helper's field; reading its class name here shows it was set before
			// onCreate ran.
			@Override public void onCreate(Bundle state) { events.add("create " + activity.getClass().getSimpleName()); }
			@Override public void onStart() { events.add("start"); }
			@Override public void onResume() { events.add("resume"); }
			@Override public void onPause() { events.add("pause"); }
			@Override public void onStop() { events.add("stop"); }
			@Override public void onActivityResult(int request, int result, Intent data) { events.add("result " + request + " " + result); }
		});

		ActivityController<CriminalCaseLauncher> game = start();
		// ShareHelper is handed the same launcher instance.
		assertSame(game.get(), ShareHelper.getInstance().activity);

		game.get().startActivityForResult(new Intent("com.example.PICK"), 7);
		// Delivers RESULT_OK, which is -1, for request 7 back to the launcher.
		shadowOf(game.get()).receiveResult(shadowOf(game.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
		game.pause().stop();

		// The result lands between resume and pause because it is delivered while the launcher is
		// resumed.
		assertEquals(Arrays.asList("create CriminalCaseLauncher", "start", "resume", "result 7 -1", "pause", "stop"), events);
	}
}
