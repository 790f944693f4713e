/*
 * Robolectric tests for DraraTixVideoPlayerActivity, which plays a URL from its intent inside a
 * VideoPlayerFragment and reports leaving and returning to a progress handler. SdkHolder is shared
 * static state: noSdk() empties it before every test, and installSdk() fills it with a holder
 * whose view controller records each reported AdProgressState in reported. Tests open the screen
 * through open(), with or without the URL extra, and drive its lifecycle. They drain the main
 * looper with idle() before checking what was played, logged or reported.
 */
package com.draratix.android.sdk.videoplayer;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.draratix.android.sdk.analytics.AdProgressState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import controller.ViewController;
import controller.ViewControllerHolder;
import core.sdk.shared.base.holder.SdkHolder;
import core.sdk.shared.base.tracking.AdProgressHandler;
import player.VideoPlayerFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DraraTixVideoPlayerActivityTest
{
	private static final String URL = "https://cdn.example.com/ad.mp4";
	/**
	 * Shared by every handler that installSdk hands out, so states reported through any of them
	 * land in one ordered list.
	 */
	private final List<AdProgressState> reported = new ArrayList<AdProgressState>();

	@Before
	public void noSdk()
	{
		// Without this, a holder installed by an earlier test would stay in the static SdkHolder
		// and change what the screen reports.
		SdkHolder.INSTANCE.setAppContextHolder(null);
	}

	private void installSdk()
	{
		final ViewController viewController = new ViewController()
		{
			@Override
			public AdProgressHandler adProgressHandler()
			{
				// A new handler per call, all writing to the same list.
				return new AdProgressHandler()
				{
					@Override
					public void updateState(AdProgressState state)
					{
						reported.add(state);
					}
				};
			}
		};
		SdkHolder.INSTANCE.setAppContextHolder(new ViewControllerHolder()
		{
			@Override
			public ViewController getViewController()
			{
				return viewController;
			}
		});
	}

	private static ActivityController<DraraTixVideoPlayerActivity> open(Intent intent)
	{
		// setup() drives the activity through create, start and resume to visible, so the fragment
		// and its view exist on return.
		return Robolectric.buildActivity(DraraTixVideoPlayerActivity.class, intent).setup();
	}

	private static Intent withUrl()
	{
		// The extra the activity reads its URL from; open(new Intent()) leaves it out.
		return new Intent().putExtra("com.draratix.android.VIDEO_URL", URL);
	}

	private static VideoPlayerFragment player(DraraTixVideoPlayerActivity activity)
	{
		// Looked up by the tag the activity adds it under; the cast throws if a different fragment
		// type holds that tag.
		return (VideoPlayerFragment)activity.getSupportFragmentManager().findFragmentByTag("VideoPlayerFragment");
	}

	private static void idle()
	{
		// Runs everything queued on the main looper, so posted work has happened before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theScreenPlaysTheUrlAlsoAfterARecreation()
	{
		ActivityController<DraraTixVideoPlayerActivity> screen = open(withUrl());
		VideoView video = (VideoView)player(screen.get()).getView();
		// The fragment's view is the VideoView itself, already given the URL and started.
		assertEquals(URL, shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// After recreation the new fragment still holds the URL, so it survives the activity being
		// rebuilt.
		screen.recreate();
		assertEquals(URL, player(screen.get()).getUrl());
	}

	@Test
	public void withoutAUrlTheScreenLogsAndFinishes()
	{
		ActivityController<DraraTixVideoPlayerActivity> screen = open(new Intent());
		// With no URL the activity finishes during setup, and its first log under the DraraTix tag
		// is this message.
		assertTrue(screen.get().isFinishing());
		assertEquals("URL argument was not passed to DraraTixVideoPlayerActivity", ShadowLog.getLogsForTag("DraraTix").get(0).msg);
	}

	@Test
	public void leavingAndComingBackAreReportedToTheInstalledSdk()
	{
		installSdk();
		ActivityController<DraraTixVideoPlayerActivity> screen = open(withUrl());
		idle();
		// Opening and resuming the first time reports nothing.
		assertEquals(Collections.emptyList(), reported);

		screen.pause();
		idle();
		screen.resume();
		idle();
		// finish() comes before this pause, and this pause adds no state, since only two states
		// are expected.
		screen.get().finish();
		screen.pause();
		idle();
		// One pause and one resume give exactly BACKGROUNDED then INPROGRESS, in that order.
		assertEquals(Arrays.asList(AdProgressState.BACKGROUNDED, AdProgressState.INPROGRESS), reported);
	}

	@Test
	public void withoutAnSdkTheScreenPlaysAndReportsNothing()
	{
		ActivityController<DraraTixVideoPlayerActivity> screen = open(withUrl());
		screen.pause().resume();
		idle();
		// With SdkHolder empty, a pause and resume leave playback in START and do not throw.
		assertEquals(ShadowVideoView.START, shadowOf((VideoView)player(screen.get()).getView()).getCurrentVideoState());
	}
}
