/*
 * Identifies one cached video by advertCode and videoId; saveVideos joins them as
 * "advertCode-videoId" to pick the files to keep.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class Video implements Serializable{

    @SerializedName("advertCode")
    private String advertCode;

    @SerializedName("videoId")
    private String videoId;

    public String getAdvertCode() {
        return advertCode;
    }

    public String getVideoId() {
        return videoId;
    }
}
