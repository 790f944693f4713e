package com.bridano.sdkandroid.core;

import android.content.Context;

import java.util.Locale;

/**
 * Process-wide state of the SDK: the context, the game code, the settings from the init call, the
 * user's information and the result of the last ad shown.
 */
public class SdkInstance {

    private static SdkInstance instance = null;

    private Context context;
    private String gameCode;
    private SettingsApp settings = new SettingsApp();
    private final UserInfos userInfos = new UserInfos();
    /**
     * A Campaign.State name set by the ad screens, null while there is none to deliver.
     */
    private String result;
    private String validatedResult;

    public static synchronized SdkInstance getInstance() {
        if (instance == null) {
            instance = new SdkInstance();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The app id given to init() is the game code of the ad server's URLs and trackers.
     */
    public void setAppId(String appId) {
        this.gameCode = appId;
    }

    public String getGameCode() {
        return gameCode;
    }

    public SettingsApp getSettings() {
        return settings;
    }

    public void setSettings(SettingsApp settings) {
        this.settings = settings;
    }

    public UserInfos getUserInfos() {
        return userInfos;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String getSdkVersion() {
        return "1.2.2";
    }

    /**
     * Nothing shows banners in this SDK, so there is no banner manager.
     */
    public BannerManager getBannerManager() {
        return null;
    }

    public synchronized String getResult() {
        return result;
    }

    public synchronized void setResult(String result) {
        this.result = result;
    }

    public synchronized void setValidatedResult(String validatedResult) {
        this.validatedResult = validatedResult;
    }
}
