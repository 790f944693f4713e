/*
 * Holds the SDK's server-driven settings: Gson field keys map the settings JSON, and the field
 * initializers act as defaults. Most getters are plain reads, but the four endpoint getters swap
 * in the game code from the SdkInstance singleton. Two template fillers put runtime values into
 * tracker URLs and event strings. getTranslation and mergeDictionary fall back to built-in English
 * strings and may replace or extend the server dictionary. setTmpAdvertisingId must run before the
 * fillers for the [UUID] token to get a real value. saveVideos prunes cached video files against
 * the server's video list.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsApp implements Serializable {

    /**
     * Server translation table, keyed by string id. It is null until the JSON supplies one or
     * getTranslation or mergeDictionary creates it.
     */
    @SerializedName("i18n")
    private Map<String, String> mDictionnary;

    /**
     * Videos the server expects on the device. saveVideos keeps only files matching these entries.
     */
    @SerializedName("videos")
    private Video[] mVideos;

    @SerializedName("initTtl")
    private int mInitTTL = 120;

    /**
     * Read from the JSON key "ttl" and returned by getGetCampaignDelay; it is 45 when the key is
     * absent.
     */
    @SerializedName("ttl")
    private int mGetCampaignDelay = 45;

    @SerializedName("getCampaigns_max")
    private int mMaxCampaign = 3;

    @SerializedName("checksumActive")
    private boolean mChecksumActive = true;

    /**
     * Matched against the running SDK version by exact string equality in checkLatestSdkVersion,
     * with no numeric ordering.
     */
    @SerializedName("AndroidLatestSDKVersion")
    private String mAndroidLatestVersionSDK = "1.2.2";

    @SerializedName("AndroidLatestSDKVersionWarningDelay")
    private int mAndroidLatestVersionSDKDelay = 5;

    @SerializedName("analyticsViewLogCode")
    private String mAnalyticsViewLogCode = "UA-XXXXXXXX-1";

    @SerializedName("analyticsErrorLogCode")
    private String mAnalyticsErrorLogCode = "UA-XXXXXXXX-4";

    @SerializedName("analyticsInfoLogCode")
    private String mAnalyticsInfoLogCode = "UA-XXXXXXXX-4";

    @SerializedName("analyticsRequestLogCode")
    private String mAnalyticsRequestLogCode = "UA-XXXXXXXX-3";

    /**
     * These five tracker tokens are searched for literally in replaceTrackerUrls, so the server
     * can rename them. A null token turns off that one substitution.
     */
    @SerializedName("trackerTimestamp")
    private String mTrackerTimestamp = "[TIMESTAMP]";

    @SerializedName("trackerUuid")
    private String mTrackerUuid = "[UUID]";

    @SerializedName("trackerGameCode")
    private String mTrackerGameCode = "[GAMECODE]";

    @SerializedName("trackerPlacementCode")
    private String mTrackerPlacementCode = "[PLACEMENTCODE]";

    @SerializedName("trackerCampaignCode")
    private String mTrackerCampaignCode = "[CAMPAIGNCODE]";

    /**
     * The endpoint templates carry the mPlaceHolderCode token, which the URL getters replace with
     * the game code.
     */
    @SerializedName("initWS")
    private String mInitLink = "http://adserver.ads-platform.example/v1/init/[GAME_CODE]";

    @SerializedName("getCampaignsWS")
    private String mGetCampaingLink = "http://cmp.ads-platform.example/v1/delivery/[GAME_CODE]/get_campaigns";

    @SerializedName("startViewWS")
    private String mStartView = "http://adserver.ads-platform.example/v1/view/start";

    @SerializedName("completeViewWS")
    private String mCompleteView = "http://adserver.ads-platform.example/v1/view/complete";

    /**
     * The single token that all four endpoint getters replace. A server that renames it must use
     * the new spelling inside the endpoint templates too.
     */
    @SerializedName("gameCodePlaceholder")
    private String mPlaceHolderCode = "[GAME_CODE]";

    @SerializedName("rewardNamePlaceholder")
    private String mRewardNamePlaceholder = "[REWARD_NAME]";

    @SerializedName("rewardAmountPlaceholder")
    private String mRewardAmountPlaceholder = "[REWARD_AMOUNT]";

    @SerializedName("playerAutoHideControlsDefaultDelay")
    private int mPlayerAutoHideControlsDelay = 5;

    /**
     * If this list is empty, isProtocolSupported fills it with http and https on its first call.
     */
    @SerializedName("webviewSupportedProtocols")
    private LinkedList<String> mWebViewSupportedProtocols = new LinkedList<String>();

    /**
     * Only the exact, case-sensitive value "ACTIVE" makes isActive return true.
     */
    @SerializedName("status")
    private String mStatus = "INACTIVE";

    /**
     * replacePlaceholders walks these tokens in this order. Each token found is replaced at every
     * place it occurs, and every token here has its own branch there.
     */
    public final static String[] PLACEHOLDERS = {"[TIMESTAMP]",
                                                 "[UUID]",
                                                 "[GAMECODE]",
                                                 "[PLACEMENTCODE]",
                                                 "[CAMPAIGNCODE]",
                                                 "[USERGAMEID]",
                                                 "[USERBIRTHYEAR]",
                                                 "[USERGENDER]",
                                                 "[USERLOCALE]",
                                                 "[USERLANGUAGE]",
                                                 "[SDKVERSION]",
                                                 "[DEVICEVERSION]",
                                                 "[DEVICEMODEL]",
                                                 "[CURRENTPAGE]",
                                                 "[CURRENTORIENTATION]",
                                                 "[MINDURATION]",
                                                 "[GUARANTEEDDURATION]",
                                                 "[GUARANTEEDPERCENTAGEPLAYED]",
                                                 "[MAXDURATION]",
                                                 "[CURRENTSTATEPLAYER]",
                                                 "[HASBANNER]",
                                                 "[PLAYERREADY]",
                                                 "[VIDEOENDED]",
                                                 "[CONTROLSVISIBLE]",
                                                 "[HASSOCIALLINKS]",
                                                 "[SOCIALLINKSNUMBER]",
                                                 "[SHAREDENABLED]",
                                                 "[HASDESCRIPTION]"};

    /**
     * Keeps checkLatestSdkVersion from raising more than one warning while the mismatch persists.
     */
    private boolean mBadSDKVersion = false;

    @SerializedName("isApplication")
    private boolean isApplication = false;

    /**
     * While this is null, replaceTrackerUrls leaves [UUID] untouched and replacePlaceholders
     * writes "N/A" in its place.
     */
    private String tmpAdvertisingId = null;

    /**
     * Built-in English fallbacks, used by getTranslation and mergeDictionary.
     */
    private Map<String, String> mDictionnaryBase = new HashMap<String, String>();

    /**
     * Seeds the thirteen default strings that lookups fall back to whenever the server dictionary
     * lacks a key.
     */
    public SettingsApp() {
        this.mDictionnaryBase.put("android_player_label_watch", "Watch the video");
        this.mDictionnaryBase.put("android_player_button_continue", "Continue");
        this.mDictionnaryBase.put("android_player_label_continue", "Click continue to access your content");
        this.mDictionnaryBase.put("android_landing_label_header_access", "You can access your content!");
        this.mDictionnaryBase.put("android_landing_label_header_item", "You just won");
        this.mDictionnaryBase.put("android_landing_label_header_unknown", "Thank you for watching!");
        this.mDictionnaryBase.put("android_landing_label_congrats", "Congrats!");
        this.mDictionnaryBase.put("android_landing_button_backtogame", "Back to game");
        this.mDictionnaryBase.put("android_landing_button_backtoapplication", "Back to application");
        this.mDictionnaryBase.put("android_webview_loading", "Loading...");
        this.mDictionnaryBase.put("android_webview_actionsheet_browser", "Open in browser");
        this.mDictionnaryBase.put("android_webview_actionsheet_share", "Share");
        this.mDictionnaryBase.put("android_webview_cancel", "Cancel");
    }

    public int getInitTtl() {
        return this.mInitTTL;
    }

    public int getMaxCampaign() {
        return this.mMaxCampaign;
    }

    public boolean isChecksumActive() {
        return this.mChecksumActive;
    }

    public boolean isApplication() {
        return this.isApplication;
    }

    public void checkLatestSdkVersion() {
        if (this.mAndroidLatestVersionSDK != null && SdkInstance.getInstance() != null && SdkInstance.getInstance().getSdkVersion() != null) {
            if (!this.mAndroidLatestVersionSDK.equals(SdkInstance.getInstance().getSdkVersion())) {
                if (!this.mBadSDKVersion) {
                    // The warning is built only for the effects of its constructor; the object is
                    // not kept.
                    new SdkVersionWarning(this);
                    this.mBadSDKVersion = true;
                }
            } else {
                this.mBadSDKVersion = false;
            }
        }
    }

    public int getLatestSdkVersionDelay() {
        return this.mAndroidLatestVersionSDKDelay;
    }

    public String getAnalyticsViewLogCode() {
        return this.mAnalyticsViewLogCode;
    }

    public String getAnalyticsErrorLogCode() {
        return this.mAnalyticsErrorLogCode;
    }

    public String getAnalyticsInfoLogCode() {
        return this.mAnalyticsInfoLogCode;
    }

    /**
     * Replaces every occurrence of the token. For example, a template ending in /init/[GAME_CODE]
     * with game code ABC gives /init/ABC. If there is no SdkInstance or game code, the template
     * comes back with the token still in it.
     */
    public String getInitUrl() {
        if (SdkInstance.getInstance() != null && SdkInstance.getInstance().getGameCode()!= null)
            return this.mInitLink.replace(this.mPlaceHolderCode, SdkInstance.getInstance().getGameCode());
        else
            return this.mInitLink;
    }

    /**
     * Same substitution as getInitUrl, applied to the campaign delivery template.
     */
    public String getGetCampaignsUrl() {
        if (SdkInstance.getInstance() != null && SdkInstance.getInstance().getGameCode()!= null)
            return this.mGetCampaingLink.replace(this.mPlaceHolderCode, SdkInstance.getInstance().getGameCode());
        else
            return this.mGetCampaingLink;
    }

    /**
     * The default start-view template has no token, so it comes back as is unless the server sends
     * one that includes it.
     */
    public String getStartViewUrl() {
        if (SdkInstance.getInstance() != null && SdkInstance.getInstance().getGameCode()!= null)
            return this.mStartView.replace(this.mPlaceHolderCode, SdkInstance.getInstance().getGameCode());
        else
            return this.mStartView;
    }

    /**
     * Same substitution, applied to the complete-view template.
     */
    public String getCompleteViewUrl() {
        if (SdkInstance.getInstance() != null && SdkInstance.getInstance().getGameCode()!= null)
            return this.mCompleteView.replace(this.mPlaceHolderCode, SdkInstance.getInstance().getGameCode());
        else
            return this.mCompleteView;
    }

    public int getPlayerAutoHideControlsDelay() {
        return this.mPlayerAutoHideControlsDelay;
    }

    /**
     * The match is exact and case-sensitive: "HTTP" is not supported, and a null argument gives
     * false. Seeding the empty list changes the stored settings, so later calls see http and https
     * as configured.
     */
    public boolean isProtocolSupported(String pProtocolString) {
        if (this.mWebViewSupportedProtocols.size() == 0) {
            this.mWebViewSupportedProtocols.add("http");
            this.mWebViewSupportedProtocols.add("https");
        }
        boolean supported = false;
        for (String protocolString : this.mWebViewSupportedProtocols) {
            if (protocolString.equals(pProtocolString)) {
                supported = true;
                break;
            }
        }
        return supported;
    }

    public int getGetCampaignDelay() {
        return this.mGetCampaignDelay;
    }

    /**
     * Lookup order is the server dictionary first, then the built-in defaults. The result is null
     * for a null or empty key, or for a key found in neither. The side effect below means that,
     * once the server dictionary was null, later lookups of default keys are served from the new
     * copy.
     */
    public String getTranslation(String pKey) {
        String retVal = null;
        if (this.mDictionnary != null && pKey != null && !pKey.isEmpty() && this.mDictionnary.containsKey(pKey)) {
            retVal = this.mDictionnary.get(pKey);
        } else {
            // A missing key is looked up in the built-in defaults; the server's dictionary stays.
            if (this.mDictionnary == null) {
                this.mDictionnary = new HashMap<String, String>();
                this.mDictionnary.putAll(mDictionnaryBase);
            }
            // A key the server dictionary already holds never reaches this branch, so server
            // values always win over defaults.
            if (pKey != null && !pKey.isEmpty() && this.mDictionnaryBase.containsKey(pKey)) {
                retVal = this.mDictionnaryBase.get(pKey);
            }
        }
        return retVal;
    }

    public boolean isActive() {
        return this.mStatus.equals("ACTIVE");
    }

    /**
     * Returns a new array with the same length and order as the input, or null when the campaign,
     * the SdkInstance or the input list is null. Each entry goes through five substitutions in a
     * fixed order, and null entries stay null. For example, "t=[TIMESTAMP]&c=[CAMPAIGNCODE]"
     * becomes "t=" plus the current epoch milliseconds, then "&c=" plus the campaign code.
     */
    public String[] replaceTrackerUrls(String[] pTrackerList, Campaign pCampaign) {
        String[] NewTrackerList = null;
        if (pCampaign != null && SdkInstance.getInstance() != null && pTrackerList != null) {
            List<String> listTrackers = new LinkedList<String>();
            for (String tracker : pTrackerList) {
                if (tracker != null && this.mTrackerTimestamp != null && tracker.contains(this.mTrackerTimestamp)) {
                    Date currentTime = new Date();
                    // A new Date is made for each entry, so timestamps in one list can differ by a
                    // few milliseconds.
                    tracker = tracker.replace(this.mTrackerTimestamp, String.valueOf(currentTime.getTime()));
                }
                // With no advertising id, the [UUID] token is left in the URL rather than blanked.
                if (tracker != null && this.mTrackerUuid != null && tracker.contains(this.mTrackerUuid) && this.tmpAdvertisingId != null) {
                    tracker = tracker.replace(this.mTrackerUuid, this.tmpAdvertisingId);
                }
                if (tracker != null && this.mTrackerGameCode != null && tracker.contains(this.mTrackerGameCode)) {
                    tracker = tracker.replace(this.mTrackerGameCode, SdkInstance.getInstance().getGameCode());
                }
                if (tracker != null && this.mTrackerPlacementCode != null && tracker.contains(this.mTrackerPlacementCode)) {
                    tracker = tracker.replace(this.mTrackerPlacementCode, pCampaign.getPlacementCode());
                }
                if (tracker != null && this.mTrackerCampaignCode != null && tracker.contains(this.mTrackerCampaignCode)) {
                    tracker = tracker.replace(this.mTrackerCampaignCode, pCampaign.getCampaignCode());
                }
                listTrackers.add(tracker);
            }
            NewTrackerList = listTrackers.toArray(new String[listTrackers.size()]);
        }
        return NewTrackerList;
    }

    /**
     * Returns pEvent unchanged when pUserInformations or its user infos are null; otherwise pEvent
     * must be non-null. pDictionnary is read only for tokens in the last three groups, so it may
     * be null only when the event contains none of those. Any value that is missing becomes "N/A".
     */
    public String replacePlaceholders(String pEvent, HashMap<String, Object> pDictionnary, SdkInstance pUserInformations, int pAndroidVersion, String pAndroidModel) {
        String retVal = pEvent;
        if (pUserInformations != null && pUserInformations.getUserInfos() != null) {
            UserInfos usrInfos = pUserInformations.getUserInfos();
            for (String ph : PLACEHOLDERS) {
                if (retVal.contains(ph)) {
                    if (ph.equals("[TIMESTAMP]")) {
                        Date currentTime = new Date();
                        retVal = retVal.replace(ph, String.valueOf(currentTime.getTime()));
                    } else if (ph.equals("[UUID]") && this.tmpAdvertisingId != null) {
                        retVal = retVal.replace(ph, this.tmpAdvertisingId);
                    } else if (ph.equals("[GAMECODE]")) {
                        // The game code comes from the singleton, not from pUserInformations.
                        retVal = retVal.replace(ph, (SdkInstance.getInstance().getGameCode() != null) ? SdkInstance.getInstance().getGameCode() : "N/A");
                    } else if (ph.equals("[USERGAMEID]")) {
                        retVal = retVal.replace(ph, (usrInfos.getUserAppId() != null) ? usrInfos.getUserAppId() : "N/A");
                    } else if (ph.equals("[USERBIRTHYEAR]")) {
                        retVal = retVal.replace(ph, (usrInfos.getBirthYear() != null) ? usrInfos.getBirthYear() : "N/A");
                    } else if (ph.equals("[USERGENDER]")) {
                        // Writes the enum name, such as "FEMALE"; a fresh UserInfos yields
                        // "UNDEFINED".
                        retVal = retVal.replace(ph, (usrInfos.getGender() != null) ? usrInfos.getGender().name() : "N/A");
                    } else if (ph.equals("[USERLOCALE]")) {
                        // getDisplayLanguage names the language in the device's default locale.
                        // For example, a French locale on an English device gives "French", while
                        // [USERLANGUAGE] gives the code "fr".
                        retVal = retVal.replace(ph, (pUserInformations.getLocale() != null) ? pUserInformations.getLocale().getDisplayLanguage() : "N/A");
                    } else if (ph.equals("[USERLANGUAGE]")) {
                        retVal = retVal.replace(ph, (pUserInformations.getLocale() != null) ? pUserInformations.getLocale().getLanguage() : "N/A");
                    } else if (ph.equals("[SDKVERSION]")) {
                        retVal = retVal.replace(ph, (pUserInformations.getSdkVersion() != null) ? pUserInformations.getSdkVersion() : "N/A");
                    } else if (ph.equals("[DEVICEVERSION]")) {
                        retVal = retVal.replace(ph, String.valueOf(pAndroidVersion));
                    } else if (ph.equals("[DEVICEMODEL]")) {
                        retVal = retVal.replace(ph, pAndroidModel);
                    } else if (ph.equals("[PLACEMENTCODE]") ||
                               ph.equals("[CAMPAIGNCODE]") ||
                               ph.equals("[CURRENTPAGE]") ||
                               ph.equals("[CURRENTORIENTATION]") ||
                               ph.equals("[CURRENTSTATEPLAYER]")) {
                        // These values are cast to String, so callers must store strings under
                        // these keys.
                        retVal = retVal.replace(ph, (pDictionnary.get(ph) != null) ? (String) pDictionnary.get(ph) : "N/A");
                    } else if (ph.equals("[MINDURATION]") ||
                               ph.equals("[GUARANTEEDDURATION]") ||
                               ph.equals("[GUARANTEEDPERCENTAGEPLAYED]") ||
                               ph.equals("[MAXDURATION]") ||
                               ph.equals("[SOCIALLINKSNUMBER]")) {
                        Object o = pDictionnary.get(ph);
                        // An Integer prints as is, so 30 gives "30". A Double or Float prints with
                        // two decimals and a dot separator, so 12.5 gives "12.50". Any other type,
                        // such as Long, gives "N/A".
                        retVal = retVal.replace(ph, (o != null) ? ((o instanceof Integer) ? String.valueOf(o) : ((o instanceof Double) ? String.format(Locale.US, "%.2f", (Double) o) : ((o instanceof Float) ? String.format(Locale.US, "%.2f", (Float) o) : "N/A" ))) : "N/A");
                    } else if (ph.equals("[HASBANNER]") ||
                               ph.equals("[PLAYERREADY]") ||
                               ph.equals("[VIDEOENDED]") ||
                               ph.equals("[CONTROLSVISIBLE]") ||
                               ph.equals("[HASSOCIALLINKS]") ||
                               ph.equals("[SHAREDENABLED]") ||
                               ph.equals("[HASDESCRIPTION]")) {
                        Boolean b = null;
                        if (pDictionnary.get(ph) != null)
                            b = (Boolean) pDictionnary.get(ph);
                        // true gives "1", false gives "0" and an absent value gives "N/A"; a value
                        // stored here must be a Boolean.
                        retVal = (b != null) ? retVal.replace(ph, (b ? "1" : "0")) : retVal.replace(ph, "N/A");
                    } else {
                        // Reached only by [UUID] when no advertising id is set.
                        retVal = retVal.replace(ph, "N/A");
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Covers only the dictionary, not the other settings. Each pair is URL-encoded in UTF-8 and
     * pairs are joined by " & ", so key "a b" with value "x&y" gives "a+b = x%26y". Pair order
     * follows HashMap iteration and is not fixed. The result is an empty string when the
     * dictionary is null or empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String value;
        if (this.mDictionnary != null && !this.mDictionnary.isEmpty()) {
            for (String key: this.mDictionnary.keySet()) {
                if (sb.length() > 0) {
                    sb.append(" & ");
                }
                value = this.mDictionnary.get(key);
                try {
                    sb.append((key != null) ? URLEncoder.encode(key, "UTF-8") : "");
                    sb.append(" = ");
                    sb.append((value != null) ? URLEncoder.encode(value, "UTF-8") : "");
                } catch (UnsupportedEncodingException e) {
                    Logger.log(false, "SettingsApp", "This method requires UTF-8 encoding support - " + e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                } catch (Exception e) {
                    Logger.log(false, "SettingsApp", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                }
            }
        }
        return sb.toString();
    }

    public void setTmpAdvertisingId(String pTmpAdvertisingId) {
        this.tmpAdvertisingId = pTmpAdvertisingId;
    }

    /**
     * The name kept for each video is advertCode, a hyphen and videoId, so advert AD1 with video
     * 42 keeps "AD1-42". ManageFile then deletes the other files. A null or empty video list skips
     * pruning entirely, so existing files survive.
     */
    public void saveVideos() {
        if (this.mVideos != null && this.mVideos.length > 0) {
            // Requires the SdkInstance singleton to exist when videos are present.
            Context ctx = SdkInstance.getInstance().getContext();
            List<String> filesToKeep = new LinkedList<String>();
            for (Video video: this.mVideos) {
                filesToKeep.add(video.getAdvertCode() + "-" + video.getVideoId());
            }
            ManageFile.deleteUnlistedFiles(ctx, filesToKeep);
        }
    }

    /**
     * Adds every default key the server dictionary lacks, without overwriting server values. After
     * this runs, getTranslation finds each default key in its first branch.
     */
    public void mergeDictionary() {
        if (mDictionnary == null) {
            mDictionnary = new HashMap<String, String>();
        }
        for (Map.Entry<String, String> entry: this.mDictionnaryBase.entrySet()) {
            if (!mDictionnary.containsKey(entry.getKey())) {
                mDictionnary.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The reward tokens are only returned here; callers do the substitution.
     */
    public String getRewardNamePlaceholder() {
        return this.mRewardNamePlaceholder;
    }

    public String getRewardAmountPlaceholder() {
        return this.mRewardAmountPlaceholder;
    }
}
