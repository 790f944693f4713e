/*
 * Checks SafeMediaPlayer against Robolectric's ShadowMediaPlayer, with one 3000 ms track
 * registered before each test. player() sets the source, calls prepareMedia(false, true) and runs
 * the looper, after which the player is ready and playing. The handler passed in collects each
 * player it is called with, so the failures list counts handler calls. The tests cover pause,
 * resume and stop, the end of the track, reported errors, a player with no handler, and looping.
 */
package com.lorritix.media;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SafeMediaPlayerTest extends GameRun
{
	private static final String TRACK = "/data/app/music/theme.ogg";
	private final List<SafeMediaPlayer> failures = new ArrayList<SafeMediaPlayer>();

	@Before
	public void track()
	{
		// The MediaInfo gives the track a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private SafeMediaPlayer player(PlayerErrorHandler handler) throws Exception
	{
		SafeMediaPlayer player = new SafeMediaPlayer(handler);
		player.setDataSource(TRACK);
		player.prepareMedia(false, true);
		idle();
		return player;
	}

	@Test
	public void playsPausesResumesAndReportsTheEndOfTheTrack() throws Exception
	{
		start();
		SafeMediaPlayer player = player(failures::add);
		assertTrue(player.isReady() && player.isPlaying());

		player.pause();
		assertFalse(player.isPlaying());
		// Resuming after a pause plays again; after stop() the same call leaves the player silent.
		player.resumeIfWasPlaying();
		assertTrue(player.isPlaying());
		player.stop();
		player.resumeIfWasPlaying();
		assertFalse(player.isPlaying());
		assertTrue(failures.isEmpty());

		SafeMediaPlayer second = player(failures::add);
		// Advancing 3100 ms passes the end of the 3000 ms track; the end is reported to the
		// handler as one entry naming the second player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertFalse(second.isPlaying());
		assertEquals(1, failures.size());
		assertEquals(second, failures.get(0));
	}

	@Test
	public void errorsReachTheHandler() throws Exception
	{
		SafeMediaPlayer player = player(failures::add);
		// A reported error reaches the handler once and leaves the player no longer ready.
		shadowOf(player).invokeErrorListener(1, -1004);
		assertEquals(1, failures.size());
		assertFalse(player.isReady());
	}

	@Test
	public void withoutAHandlerTheEndReleasesThePlayer() throws Exception
	{
		SafeMediaPlayer player = player(null);
		// With no handler, reaching the end of the track releases the player, which the shadow
		// shows as the END state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void aLoopingTrackDoesNotEnd() throws Exception
	{
		SafeMediaPlayer player = player(failures::add);
		player.setLooping(true);
		// A looping track is still playing after 3100 ms, and the handler is never called.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(player.isPlaying());
		assertTrue(failures.isEmpty());
	}
}
