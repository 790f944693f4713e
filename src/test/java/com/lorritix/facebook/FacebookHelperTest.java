/*
 * Robolectric tests, on GameRun, for FacebookHelper's login state, paged friend fetch, user-data
 * parsing, launch-URL hand-off and activity-result routing. loggedIn() sets an access token, fills
 * the GraphRequest.friends static with five friends and starts the launcher. It then answers a
 * page size of 2, so fetchFriends() walks three pages of 2, 2 and 1. Results land in
 * GameNatives.calls, which the callback also writes to, so friend calls, login checks and the
 * final callback can all be counted in one ordered list.
 */
package com.lorritix.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.lorritix.game.CriminalCaseLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import natives.GameNatives;
import testing.GameRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FacebookHelperTest extends GameRun
{
	private ActivityController<CriminalCaseLauncher> game;

	/**
	 * Logs the outcome into the same list as the native calls, so its position relative to them
	 * can be checked.
	 */
	private final FacebookHelper.ResultCallback callback = new FacebookHelper.ResultCallback()
	{
		@Override
		public void onResult(boolean success, String error)
		{
			GameNatives.calls.add("callback(" + success + ", " + error + ")");
		}
	};

	@Before
	public void loggedIn() throws Exception
	{
		// A non-null current token, so the helper counts as logged in.
		AccessToken.setCurrentAccessToken(new AccessToken("token"));
		GraphRequest.friends = new JSONArray();
		for (int i = 1; i <= 5; i++)
		{
			// Friend 3 alone is a silhouette, so the third friend call is the one expected to
			// carry true.
			GraphRequest.friends.put(new JSONObject().put("id", "f" + i).put("first_name", "First" + i).put("last_name", "Last" + i).put("name", "Friend " + i)
					.put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://example.com/" + i + ".jpg").put("is_silhouette", i == 3))));
		}
		game = start();
		GameNatives.calls.clear();
		// Two friends per request, so five friends need three requests.
		GameNatives.answer("nativeGetMaxFriendsPerRequest", 2);
	}

	private List<String> fetchFriends()
	{
		// Pointer 7 is passed through and shows up in each login-status check.
		FacebookHelper.getInstance().fetchFriends(callback, null, 7L);
		// Five idles give the three chained page requests and the final callback time to run.
		for (int i = 0; i < 5; i++)
		{
			idle();
		}
		return GameNatives.calls;
	}

	@Test
	public void theLoginStateFollowsTheAccessToken()
	{
		assertTrue(FacebookHelper.getInstance().isLoggedIn());
		AccessToken.setCurrentAccessToken(null);
		assertFalse(FacebookHelper.getInstance().isLoggedIn());
	}

	@Test
	public void everyFriendOfEveryPageReachesTheGameThenSuccessOnce()
	{
		List<String> calls = fetchFriends();
		List<String> friends = new ArrayList<String>();
		for (String call : calls)
		{
			if (call.startsWith("nativeAddAppFriend"))
			{
				friends.add(call);
			}
		}
		assertEquals(5, friends.size());
		// Fields in order, with the two empty ones and the -1 age bounds left at their defaults.
		assertEquals("nativeAddAppFriend(f3, First3, Last3, Friend 3, , , https://example.com/3.jpg, true, -1, -1)", friends.get(2));
		assertEquals("callback(true, null)", calls.get(calls.size() - 1));
		assertEquals(1, Collections.frequency(calls, "callback(true, null)"));
		// Login status is checked once per page, giving three pages and three checks, and success
		// is reported once, after the last friend.
		assertEquals(3, Collections.frequency(calls, "nativeLoginStatusPointerExpired(7)"));
	}

	@Test
	public void errorsAreReportedOnceAndStopThePaging()
	{
		AccessToken.setCurrentAccessToken(null);
		// Without a token the first check fails: one error callback and no friend calls.
		assertEquals(Arrays.asList("nativeGetMaxFriendsPerRequest()", "nativeLoginStatusPointerExpired(7)", "callback(false, ERROR)"), new ArrayList<String>(fetchFriends()));

		AccessToken.setCurrentAccessToken(new AccessToken("token"));
		JSONArray friends = GraphRequest.friends;
		GraphRequest.friends = null;
		GameNatives.calls.clear();
		// With no friend data the third call is the error, and nothing follows it.
		assertEquals("callback(false, ERROR)", fetchFriends().get(2));
		assertEquals(3, GameNatives.calls.size());

		GraphRequest.friends = friends;
		// An expired login pointer also stops the fetch before any friend is added.
		GameNatives.answer("nativeLoginStatusPointerExpired", true);
		GameNatives.calls.clear();
		assertEquals(Arrays.asList("nativeGetMaxFriendsPerRequest()", "nativeLoginStatusPointerExpired(7)", "callback(false, ERROR)"), new ArrayList<String>(fetchFriends()));
	}

	@Test
	public void missingFieldsKeepTheirDefaults() throws Exception
	{
		// Only id and an empty picture are given, so name and picture stay empty, silhouette stays
		// false and both age bounds stay -1.
		FacebookNativeInterface.UserData bare = FacebookHelper.parseUserData(null, new JSONObject().put("id", "x").put("picture", new JSONObject()));
		assertEquals(Arrays.asList("x", "", "", false, -1, -1), Arrays.<Object>asList(bare.id, bare.name, bare.picture, bare.is_silhouette, bare.age_range_min, bare.age_range_max));

		FacebookNativeInterface.UserData full = FacebookHelper.parseUserData(null, new JSONObject().put("gender", "female")
				.put("age_range", new JSONObject().put("min", 21)).put("token_for_business", "tfb"));
		// Only min is given, so max keeps -1.
		assertEquals(Arrays.asList("female", "tfb", 21, -1), Arrays.<Object>asList(full.gender, full.token_for_business, full.age_range_min, full.age_range_max));
		// A null object gives null, not an empty record.
		assertNull(FacebookHelper.parseUserData(null, null));
	}

	@Test
	public void aPendingLaunchUrlIsPassedOnceAndResultsReachTheCallbackManager()
	{
		FacebookHelper.getInstance().pendingLaunchUrl = "https://example.com/invite?case=3";
		game.pause().resume();
		game.pause().resume();
		// Two resumes pass the pending URL only once.
		assertEquals(Collections.singletonList("nativeSetLaunchUrl(https://example.com/invite?case=3)"), GameNatives.calls);

		final List<Integer> results = new ArrayList<Integer>();
		FacebookHelper.getInstance().callbackManager = new CallbackManager()
		{
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data)
			{
				// add always returns true, so this reports the result as handled while recording
				// its request code.
				return results.add(requestCode);
			}
		};
		game.get().startActivityForResult(new Intent("com.example.LOGIN"), 64206);
		shadowOf(game.get()).receiveResult(shadowOf(game.get()).getNextStartedActivity(), Activity.RESULT_OK, null);
		// The launcher forwards request code 64206 to the helper's callbackManager.
		assertEquals(Collections.singletonList(64206), results);
	}
}
