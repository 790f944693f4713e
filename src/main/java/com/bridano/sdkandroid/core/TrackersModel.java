/*
 * Pairs an event name with its tracker URLs, filled from the JSON keys "event" and "urls".
 * toString renders it back as a JSON object, turning null urls into an empty array. A null event
 * drops the "event" key, because org.json removes a key that is put with a null value. If building
 * the JSON throws, the error is logged and toString returns null.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrackersModel implements Serializable {

    @SerializedName("event")
    private String event;

    @SerializedName("urls")
    private String[] urls;

    public String getEvent() {
        return this.event;
    }

    public String[] getUrls() {
        return this.urls;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", this.event);
            JSONArray jsonArray = new JSONArray();
            if (this.urls != null) {
                for (String url : this.urls) {
                    jsonArray.put(url);
                }
            }
            json.put("urls", jsonArray);
            return json.toString();
        } catch (JSONException e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        } catch (Exception e) {
            Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }
        return null;
    }
}
