/*
 * Stand-in for a Facebook Graph API request (the Graph API is an outside service that cannot be
 * had here). It answers "me/friends" for the current access token from the friend list the run
 * gives it, a page of "limit" friends (25 by default) from the "after" cursor on, with the paging
 * cursors and a "next" link while friends remain. Without an access token, or for an unknown
 * cursor or path, it answers an error; while the run gives no friend list (the user shared none),
 * a body without "data". Callbacks arrive on the main thread, after the call.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface Callback
	{
		void onCompleted(GraphResponse response);
	}

	/** The current user's friends, as the Graph API describes each one. */
	public static JSONArray friends = null;

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public void executeAsync()
	{
		final GraphResponse response = answer();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(response);
			}
		});
	}

	private GraphResponse answer()
	{
		if (accessToken == null || !"me/friends".equals(graphPath))
		{
			return new GraphResponse(null, new FacebookRequestError(accessToken == null ? "An active access token must be used" : "Unknown path " + graphPath));
		}
		if (friends == null)
		{
			return new GraphResponse(new JSONObject(), null);
		}

		int limit = parameters.getInt("limit", 0) > 0 ? parameters.getInt("limit") : 25;
		int from = 0;
		try
		{
			String after = parameters.getString("after");
			from = after != null ? Integer.parseInt(after) : 0;
			if (from < 0 || from > friends.length())
			{
				throw new NumberFormatException(after);
			}

			JSONArray page = new JSONArray();
			int to = Math.min(from + limit, friends.length());
			for (int i = from; i < to; i++)
			{
				page.put(friends.get(i));
			}

			JSONObject paging = new JSONObject().put("cursors", new JSONObject().put("before", String.valueOf(from)).put("after", String.valueOf(to)));
			if (to < friends.length())
			{
				paging.put("next", "https://graph.facebook.com/" + FacebookSdk.getGraphApiVersion() + "/me/friends?limit=" + limit + "&after=" + to);
			}
			return new GraphResponse(new JSONObject().put("data", page).put("paging", paging), null);
		}
		catch (NumberFormatException | JSONException e)
		{
			return new GraphResponse(null, new FacebookRequestError("Invalid cursor: " + e.getMessage()));
		}
	}
}
