package com.bridano.sdkandroid.core;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Calls the campaign's tracker URLs for an event, with the settings' placeholders replaced. An
 * event the campaign does not track sends nothing.
 */
public final class TrackerSender {

    /**
     * @param percent the percent of a progress event (XX in its name), null for other events
     * @param caller  the screen that fired the event, for the log
     */
    public static void sendTrackers(SdkInstance sdkInstance, Campaign campaign, Campaign.TrackersType type, String percent, SettingsApp settings, final String caller) {
        if (campaign == null || sdkInstance == null || sdkInstance.getContext() == null) {
            return;
        }

        String[] urls = percent == null ? campaign.getTrackerUrls(type) : campaign.getTrackerUrls(type, percent);
        if (urls != null && settings != null) {
            urls = settings.replaceTrackerUrls(urls, campaign);
        }
        if (urls == null) {
            return;
        }

        for (final String url : urls) {
            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log(false, "TrackerSender", caller + " sent " + url, Logger.LOG_STATE.LOG_DEV);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.logError(caller + " could not send tracker " + url + " - " + error);
                }
            });
            request.setShouldCache(false);
            RequestQueues.getQueue(sdkInstance.getContext()).add(request);
        }
    }
}
