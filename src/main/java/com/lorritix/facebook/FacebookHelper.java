/*
 * Fetches the player's Facebook friends page by page through the Graph API and passes each one to
 * native code, then reports a single success or error. fetchFriends issues an async request for
 * me/friends, and its completion handler calls fetchFriends again with the next cursor until no
 * page remains. Every native call and every callback result is queued onto the Cocos2d-x GL
 * surface thread through the activity held by the shared singleton, so results reach the engine on
 * its render thread. Lifecycle overrides start the SDK in onCreate, forward activity results to
 * the callback manager, and hand a stored launch URL to native code on resume.
 */
package com.lorritix.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.lorritix.helpers.BaseHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper extends BaseHelper {
    public interface ResultCallback {
        void onResult(boolean success, String error);
    }
    /**
     * Lazily created by getInstance; the notify methods and the per-friend queueing read the
     * activity from this shared instance rather than from this.
     */
    public static FacebookHelper instance;
    public CallbackManager callbackManager = null;

    public static FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null);
    }

    /**
     * Drops the error silently when the callback is null or no activity is attached, because the
     * result can only be delivered by queueing it onto the GL surface view.
     */
    public final void notifyError(final ResultCallback callback, String error) {
        if (callback != null) {
            BaseHelper helper = FacebookHelper.getInstance();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false, error);
                }
            };
            // Deliver the result on the GL thread
            Cocos2dxActivity activity = helper.activity;
            if (activity != null) {
                activity.mGLSurfaceView.queueEvent(runnable);
            }
        }
    }

    /**
     * Mirrors notifyError with success set to true and a null error string, using the same
     * GL-thread queueing and the same silent drop when no activity is attached.
     */
    public final void notifySuccess(final ResultCallback callback) {
        if (callback != null) {
            BaseHelper helper = FacebookHelper.getInstance();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onResult(true, null);
                }
            };
            // Deliver the result on the GL thread
            Cocos2dxActivity activity = helper.activity;
            if (activity != null) {
                activity.mGLSurfaceView.queueEvent(runnable);
            }
        }
    }

    /**
     * Pass a null cursor for the first page; later pages are requested recursively with the cursor
     * read from the previous response, and the same pointer and callback are threaded through
     * every page.
     */
    public final void fetchFriends(final ResultCallback callback, String cursor, final long pointer) {
        // Get more friends
        Bundle params = new Bundle();
        // Page size comes from native code, so the number of requests depends on it: for example,
        // 120 friends at 50 per page take three requests.
        params.putInt("limit", FacebookNativeInterface.nativeGetMaxFriendsPerRequest());
        params.putString("fields", "id,first_name,last_name,name,picture");
        if (cursor != null) {
            params.putString("after", cursor);
        }

        GraphRequest graphRequest = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/friends",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        // Checked at the start of every page, so a native login status that has
                        // gone away stops the whole chain with an error before any more friends
                        // are delivered.
                        if (FacebookNativeInterface.nativeLoginStatusPointerExpired(pointer)) {
                            notifyError(callback, "ERROR");
                            return;
                        }

                        if (response.getError() != null) {
                            notifyError(callback, "ERROR");

                        } else {
                            JSONObject graphObject = response.getJSONObject();
                            if (graphObject != null) {
                                String nextPageCursor = null;
                                try {
                                    JSONArray friendsArray = graphObject.getJSONArray("data");

                                    JSONObject pagingObject = graphObject.optJSONObject("paging");
                                    // A cursor is only taken when paging.next is non-empty and
                                    // cursors.after is non-empty; otherwise nextPageCursor stays
                                    // null and this page is treated as the last one.
                                    if ((pagingObject != null) &&
                                            !pagingObject.optString("next").isEmpty()) {
                                        JSONObject cursors = pagingObject.optJSONObject("cursors");
                                        if ((cursors != null) && !cursors.optString("after").isEmpty()) {
                                            nextPageCursor = cursors.getString("after");
                                        }
                                    }


                                    if (friendsArray != null) {
                                        for (int i = 0; i < friendsArray.length(); ++i) {
                                            JSONObject userFriendObject = friendsArray.getJSONObject(i);

                                            final FacebookNativeInterface.UserData userData = parseUserData(FacebookHelper.this, userFriendObject);

                                            BaseHelper helper = FacebookHelper.getInstance();
                                            // Each friend is queued separately, and these
                                            // runnables are queued before the next page request or
                                            // the final notifySuccess, so every friend on this
                                            // page reaches native code first.
                                            Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    FacebookNativeInterface.nativeAddAppFriend(userData);
                                                }
                                            };
                                            Cocos2dxActivity activity = helper.activity;
                                            if (activity != null) {
                                                activity.mGLSurfaceView.queueEvent(runnable);
                                            }
                                        }

                                        // Recursing from the completion handler chains the pages
                                        // one after another; the caller sees only one result,
                                        // delivered after the last page or the first failure.
                                        if (nextPageCursor != null) {
                                            fetchFriends(callback, nextPageCursor, pointer);

                                        } else {
                                            notifySuccess(callback);
                                        }
                                    }

                                } catch (Exception e) {
                                    notifyError(callback, "ERROR");
                                }
                            } else {
                                notifyError(callback, "ERROR");
                            }
                        }
                    }
                }
        );

        graphRequest.executeAsync();
    }

    /**
     * Missing string fields become empty strings; picture URL and is_silhouette are read from
     * picture.data, and age_range min and max default to -1 when that object exists but lacks the
     * key. Returns null only when userObject is null or an exception is thrown while parsing.
     */
    public static FacebookNativeInterface.UserData parseUserData(FacebookHelper helper, JSONObject userObject) {
        FacebookNativeInterface.UserData userData = null;

        if (userObject != null) {
            FacebookNativeInterface.UserData parsedData = new FacebookNativeInterface.UserData();

            parsedData.id = userObject.optString("id", "");
            parsedData.first_name = userObject.optString("first_name", "");
            parsedData.last_name = userObject.optString("last_name", "");
            parsedData.name = userObject.optString("name", "");
            parsedData.gender = userObject.optString("gender", "");
            parsedData.token_for_business = userObject.optString("token_for_business", "");

            try {
                JSONObject object = userObject.optJSONObject("picture");
                if (object != null && object.optJSONObject("data") != null) {
                    parsedData.picture = userObject.getJSONObject("picture").getJSONObject("data").optString("url", "");
                    parsedData.is_silhouette = userObject.getJSONObject("picture").getJSONObject("data").optBoolean("is_silhouette", false);
                }

                object = userObject.optJSONObject("age_range");
                if (object != null) {
                    parsedData.age_range_min = userObject.getJSONObject("age_range").optInt("min", -1);
                    parsedData.age_range_max = userObject.getJSONObject("age_range").optInt("max", -1);
                }

                userData = parsedData;
            } catch (Exception ignored) {
            }
        }

        return userData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs the activity inherited from BaseHelper to be set before onCreate runs; the SDK is
        // initialised before the callback manager is created.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        FacebookSdk.setGraphApiVersion("v8.0");

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relies on onCreate having run first, because callbackManager starts out as null.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public String pendingLaunchUrl = "";

    @Override
    public void onResume() {
        // The URL is forwarded at most once: it is cleared after every resume, so a later resume
        // does not send it again.
        if (!pendingLaunchUrl.isEmpty()) {
            FacebookNativeInterface.nativeSetLaunchUrl(pendingLaunchUrl);
        }
        pendingLaunchUrl = "";
    }
}
