/*
 * User profile values that replacePlaceholders reads for the user tokens. The defaults are
 * UNDEFINED and empty strings, so those tokens become "UNDEFINED" or "" rather than "N/A" unless a
 * field is null. Only appName has a setter here.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;

public class UserInfos implements Serializable {

    public enum GENDER_TYPE {
        MALE,
        FEMALE,
        UNDEFINED;
    }

    private GENDER_TYPE gender = GENDER_TYPE.UNDEFINED;

    private String birthYear = "";

    private String userAppId = "";

    private String appName = "";

    public GENDER_TYPE getGender() {
        return this.gender;
    }

    public String getBirthYear() {
        return this.birthYear;
    }

    public String getUserAppId() {
        return this.userAppId;
    }

    public String getAppName() {
        return this.appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
