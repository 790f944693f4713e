/*
 * Tests the player screen for SdkRun's campaign 101. It covers the countdown over the guaranteed
 * duration, the close button delay, pause and play, and auto-hidden controls. It also covers
 * player errors, auto transition to the landing, the back key, volume trackers, and fragment
 * handling on rotation and with two video files. Each test inits, opens the player through the SDK
 * and moves the main looper's clock with advance. It then checks views, tracker URLs and the
 * result the game hears on its next onStart.
 */
package com.bridano.sdkandroid;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.bridano.sdkandroid.core.SdkInstance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import servers.OutsideServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerScreenTest extends SdkRun
{
	@Test
	public void theVideoPlaysWithItsCountdownControlsAndTrackersUntilContinue() throws Exception
	{
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		PlayerFragment player = player(screen);
		assertEquals("Watch it all", player.topLabel.getText().toString());

		advance(1000);
		// guaranteedDuration 5 becomes a 5000 ms progress maximum, so one second in, 00:04
		// remains.
		assertEquals("00:04", player.timeLeftText.getText().toString());
		assertEquals(5000, player.progressBar.getMax());
		assertTrue(player.progressBar.getProgress() >= 900);
		assertEquals(View.GONE, player.closeButton.getVisibility());
		advance(1500);
		// closeButtonDelay is 2, so the close button shows by 2.5 s.
		assertEquals(View.VISIBLE, player.closeButton.getVisibility());

		player.playPauseButton.performClick();
		advance(2000);
		// After 2.5 s of play the countdown shows 00:03 and stays there through two paused
		// seconds.
		assertEquals("00:03", player.timeLeftText.getText().toString());
		player.playPauseButton.performClick();
		advance(3000);
		// Three more seconds of play make 5.5 s, past the guaranteed 5 s, so continue shows and
		// the countdown hides.
		assertEquals(View.VISIBLE, player.continueLayout.getVisibility());
		assertEquals(View.GONE, player.timeLeftText.getVisibility());
		// Playing past the 10-second end fires the completion trackers.
		advance(6000);

		List<String> events = trackers();
		for (String event : events)
		{
			assertTrue(event, event.endsWith("?c=101&p=PL1&g=GAME1"));
			// Every tracker goes out exactly once, with its campaign, placement and game
			// placeholders filled.
			assertEquals(event, 1, Collections.frequency(events, event));
		}
		events.replaceAll(event -> event.replaceAll("\\?.*", ""));
		// Validate, cancel, back-to-game, error and landing click are not expected before continue
		// is tapped.
		assertEquals(new HashSet<String>(Arrays.asList("AdImpression", "AdVideoStart", "AdVideoPause", "AdVideoPlay", "AdVideoProgress10",
				"AdVideoFirstQuartile", "AdVideoGuaranteedMidpoint", "AdVideoGuaranteedComplete", "AdVideoMidpoint", "AdVideoThirdQuartile",
				"AdVideoComplete")), new HashSet<String>(events));

		player.continueLayout.performClick();
		advance(500);
		assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.vc__container) instanceof LandingFragment);
		assertTrue(trackers().contains("AdVideoGuaranteedValidate?c=101&p=PL1&g=GAME1"));
		// The landing screen view is logged to the view analytics code UA-1-1.
		assertTrue(requested("http://www.google-analytics.com/collect?v=1&tid=UA-1-1&an=Game", "&t=screenview&cd=Landing"));
	}

	@Test
	public void theCloseButtonCancelsAndTheGameHearsItOnce() throws Exception
	{
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		advance(2500);
		player(screen).closeButton.performClick();
		assertTrue(screen.get().isFinishing());
		assertTrue(trackers().contains("AdUserCancel?c=101&p=PL1&g=GAME1"));

		BridaNoSdk.getInstance().onStart();
		BridaNoSdk.getInstance().onStart();
		// Only the cancel result follows the started callback, despite two onStart calls.
		assertEquals(Collections.singletonList("result VC_STATUS_CODE_CANCEL"), heard.subList(heard.indexOf("started") + 1, heard.size()));
	}

	@Test
	public void theControlsHideAfterTheirDelayAndComeBackOnATap() throws Exception
	{
		// A 1-second auto-hide delay means the controls are hidden by 1.5 s.
		campaigns.getJSONObject(0).put("playerAutoHideControlsDelay", 1);
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		PlayerFragment player = player(screen);
		advance(1500);
		assertTrue(player.controlsHidden);
		assertEquals(View.INVISIBLE, player.topLabel.getVisibility());

		advance(1500);
		View overlay = screen.get().findViewById(R.id.vc__gradient_overlay);
		// A touch on the gradient overlay brings the controls back. This includes the close
		// button, whose delay has passed.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(player.controlsHidden);
		assertEquals(View.VISIBLE, player.topLabel.getVisibility());
		assertEquals(View.VISIBLE, player.closeButton.getVisibility());
	}

	@Test
	public void aPlayerErrorEndsInErrorAndRemovesTheVideo() throws Exception
	{
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		advance(1000);
		VideoPlayerFragment worker = (VideoPlayerFragment)screen.get().getSupportFragmentManager().findFragmentByTag("player_worker_fragment");
		// A player error must finish the screen and delete the video. It must also send AdError
		// and a "Player error" event, so the placement can no longer play.
		shadowOf(worker.mediaPlayer).invokeErrorListener(1, -1004);

		assertTrue(screen.get().isFinishing());
		assertFalse(new File(videos(), "ADV1-V1-720p.mp4").exists());
		assertTrue(trackers().contains("AdError?c=101&p=PL1&g=GAME1"));
		assertTrue(requested("google-analytics.com/collect?", "tid=UA-1-4", "&t=event&ec=Error&ea=1505%20%3A%20Player%20error"));
		BridaNoSdk.getInstance().onStart();
		assertEquals("result VC_STATUS_CODE_ERROR", heard.get(heard.size() - 1));
		assertFalse(BridaNoSdk.getInstance().canPlayAd("PL1"));
	}

	@Test
	public void anAutoTransitionCampaignGoesStraightToTheLanding() throws Exception
	{
		// With auto transition on, the landing appears after the video ends without a continue
		// tap.
		campaigns.getJSONObject(0).put("playerEnableAutoTransition", 1);
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		advance(11000);
		assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.vc__container) instanceof LandingFragment);
	}

	@Test
	public void anEndedVideoWaitsForContinueAcrossAPause() throws Exception
	{
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		advance(11000);
		// A pause and resume after the end must not skip continue, so the player fragment stays.
		screen.pause().resume();
		advance(500);
		assertTrue(screen.get().getSupportFragmentManager().findFragmentById(R.id.vc__container) instanceof PlayerFragment);
	}

	@Test
	public void withoutACampaignThePlayerEndsInError() throws Exception
	{
		initWithCampaigns();
		// The intent carries settings but no campaign, so the activity finishes at once and
		// reports an error.
		Intent noCampaign = new Intent(app, PlayerActivity.class).putExtra("settings", SdkInstance.getInstance().getSettings());
		ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, noCampaign).setup();
		assertTrue(screen.get().isFinishing());
		BridaNoSdk.getInstance().onStart();
		assertEquals("result VC_STATUS_CODE_ERROR", heard.get(heard.size() - 1));
	}

	@Test
	public void twoResolutionsOfTheVideoGetOnePlayer() throws Exception
	{
		initWithCampaigns();
		File other = new File(videos(), "ADV1-V1-480p.mp4");
		Files.write(other.toPath(), VIDEO);
		// A second resolution of the same video is on disk with its own media info, yet only one
		// player worker fragment may exist.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(other.getAbsolutePath())), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ActivityController<PlayerActivity> screen = openPlayer();
		int players = 0;
		for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments())
		{
			players += fragment instanceof VideoPlayerFragment ? 1 : 0;
		}
		assertEquals(1, players);
	}

	@Test
	public void aRotatedPlayerDrawsOnTheNewSurface() throws Exception
	{
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		advance(1000);
		screen.recreate();
		SurfaceView surface = (SurfaceView)screen.get().findViewById(R.id.vc__surfaceview);
		// After recreate, the new surface has exactly one holder callback, so the player is
		// attached to it once.
		assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
	}

	@Test
	public void mutingAndUnmutingSendTheirTrackersOncePerChange() throws Exception
	{
		// Plain mute and unmute URLs make their request paths exactly "mute" and "unmute".
		campaigns.getJSONObject(0).getJSONArray("trackingEvents")
				.put(new org.json.JSONObject("{\"event\":\"AdVideoVolumeMute\",\"urls\":[\"" + TRACKERS + "mute\"]}"))
				.put(new org.json.JSONObject("{\"event\":\"AdVideoVolumeUnmute\",\"urls\":[\"" + TRACKERS + "unmute\"]}"));
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		// Trace: 0 mutes, the repeated 0 changes nothing, 5 unmutes, 3 stays unmuted and the last
		// 0 mutes again, giving two mutes and one unmute.
		for (int volume : new int[] { 0, 0, 5, 3, 0 })
		{
			screen.get().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume));
			idle();
		}
		// Trackers go out in parallel, so only their counts are certain.
		List<String> events = trackers();
		assertEquals(2, Collections.frequency(events, "mute"));
		assertEquals(1, Collections.frequency(events, "unmute"));
	}

	@Test
	public void backCancelsThePlayerAndIsSwallowedOnceTheGuaranteedPartIsOver() throws Exception
	{
		initWithCampaigns();
		ActivityController<PlayerActivity> screen = openPlayer();
		advance(6000);
		View root = player(screen).getView();
		// At 6 s, past the guaranteed 5 s, back on the fragment's view is consumed and does not
		// finish. The activity's own back below then cancels.
		assertTrue(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(screen.get().isFinishing());

		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
		BridaNoSdk.getInstance().onStart();
		assertEquals("result VC_STATUS_CODE_CANCEL", heard.get(heard.size() - 1));
	}
}
