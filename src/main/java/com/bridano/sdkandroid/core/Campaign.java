/*
 * Holds one campaign, with its fields mapped to JSON keys through Gson's SerializedName
 * annotations, plus a few values assigned after parsing: view and network codes, download status
 * and a fallback video file name. Integer flags from the JSON are exposed as booleans where any
 * nonzero value means true, and several of them carry preset defaults that stand unless the JSON
 * sets them. Tracker URLs are found by matching a TrackersType name against each TrackersModel
 * event string. Cached thumbnail and video file names are derived from the advert code, video id
 * and quality, and toString writes a subset of the fields back out as JSON text.
 */
package com.bridano.sdkandroid.core;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manage Campaign object, a campaign is an entity received reading
 * campaign
 * cached information or requesting campaigns to the server
 */
@SuppressWarnings("ALL")
public class Campaign implements Serializable {
    /**
     * Constant names double as the JSON keys written by toString; trackers is the key under which
     * toString writes the trackingEvents array, which is read under the key trackingEvents.
     */
    @SuppressWarnings("unused")
    public enum Key {
        advertCode, description1, socialLinks, guaranteedDuration, thumbnail,
        banner, duration, publicName, leadText, leadUrl, checksum, trackers, placementCode, placementType,
        rewardName, rewardAmount, conversionRate, payout, videoUrl, videoQuality, videoId, campaignCode,
    }

    /**
     * Download state of the campaign's media; each new instance starts at NDOWNLOAD, and
     * getVideoFileName switches to the bad-quality file name only under SDOWNLOAD.
     */
    public enum Status {
        NDOWNLOAD, /* not download */
        DOWNLOAD, /* downloading */
        EDOWNLOAD, /* error (on campaign media download) */
        ECHECKSUM, /* error (on checksum) */
        ESAVE, /* error (on save) */
        EBANNER, /* error (on banner) */
        BSAVE, /* error (on banner save) */
        SDOWNLOAD, /* bad quality (bad quality video download) */
        MBQSAVE, /* bad quality saved (bad quality video saved) */
        BADOWNLOAD, /* error (on bad quality video download) */
        TSAVE /* error (on thumbnail save) */
    }

    public enum State {
        OK, CANCEL, ERROR
    }

    /**
     * Names are compared literally with TrackersModel event strings in getTrackerUrls; the XX in
     * the Progress names is a placeholder that the two-argument lookup replaces with a percentage,
     * as in AdVideoProgress05.
     */
    public enum TrackersType {
        AdVideoVolumeMute, AdVideoVolumeUnmute, AdImpression, AdVideoPlay, AdVideoPause,
        AdVideoStart, AdVideoFirstQuartile, AdVideoMidpoint, AdVideoThirdQuartile, AdVideoComplete,
        AdVideoProgressXX, AdVideoReplay, AdVideoGuaranteedFirstQuartile, AdVideoGuaranteedMidpoint,
        AdVideoGuaranteedThirdQuartile, AdVideoGuaranteedComplete, AdVideoGuaranteedProgressXX,
        AdVideoGuaranteedValidate, AdPlayerClickThruMainRedirect, AdLandingClickThruMainRedirect,
        AdLandingClickDescriptionButton, AdLandingClickThruDescription, AdLandingClickThruThumbnail,
        AdLandingClickSocialButton, AdLandingClickThruSocialFacebook, AdLandingClickThruSocialTwitter,
        AdLandingClickThruSocialGplus, AdLandingClickThruSocialYoutube, AdLandingClickThruShareButton,
        AdWebViewClickThruActionButton, AdWebViewClickThruCustomActivity, AdWebViewClickThruShareButton,
        AdWebViewClickThruBrowserButton, AdUserBackToGame, AdUserCancel, AdError,
    }

    /**
     * Used in both derived file names and written first by toString.
     */
    @com.google.gson.annotations.SerializedName("advertCode")
    private String advertCode;

    @com.google.gson.annotations.SerializedName("description1")
    private String description1;

    /**
     * Stays null when the JSON has no socialLinks object; both social-link getters check for that
     * and then return null.
     */
    @com.google.gson.annotations.SerializedName("socialLinks")
    private Map<String, String> socialLinks = null;

    /**
     * Parsed from JSON but can be overwritten through setGuaranteedDuration; toString always
     * writes it, as 0 when it was never set.
     */
    @com.google.gson.annotations.SerializedName("guaranteedDuration")
    private int guaranteedDuration;

    @com.google.gson.annotations.SerializedName("thumbnail")
    private String thumbnail;

    @com.google.gson.annotations.SerializedName("duration")
    private int duration;

    @com.google.gson.annotations.SerializedName("publicName")
    private String publicName;

    @com.google.gson.annotations.SerializedName("leadText")
    private String leadText;

    @com.google.gson.annotations.SerializedName("leadUrl")
    private String leadUrl;

    @com.google.gson.annotations.SerializedName("placementCode")
    private String placementCode;

    @com.google.gson.annotations.SerializedName("placementType")
    private String placementType;

    @com.google.gson.annotations.SerializedName("rewardName")
    private String rewardName;

    @com.google.gson.annotations.SerializedName("rewardAmount")
    private String rewardAmount;

    @com.google.gson.annotations.SerializedName("videoUrl")
    private String videoUrl;

    /**
     * A null quality makes getVideoFileName put the letter l in its place.
     */
    @com.google.gson.annotations.SerializedName("videoQuality")
    private String videoQuality;

    @com.google.gson.annotations.SerializedName("videoId")
    private String videoId;

    @com.google.gson.annotations.SerializedName("campaignCode")
    private String campaignCode;

    @com.google.gson.annotations.SerializedName("banner")
    private String banner;

    @com.google.gson.annotations.SerializedName("checksum")
    private String checksum;

    /**
     * Read under the key trackingEvents; toString writes the same array back under the key
     * trackers.
     */
    @com.google.gson.annotations.SerializedName("trackingEvents")
    private TrackersModel[] trackingEvents;

    /**
     * Counted by hasPresentableOptions; the getter returns this array itself, not a copy, so
     * changes made through it affect this campaign.
     */
    @com.google.gson.annotations.SerializedName("customActivities")
    private CustomLink[] customActivities;

    // additional parameters
    private String viewCode;
    /**
     * Has no SerializedName, so Gson maps it by its field name; the setter lets it be assigned
     * after parsing, as with viewCode.
     */
    private String networkCode;

    /**
     * Written under the campaign's lock by setStatus.
     */
    private Status status = Status.NDOWNLOAD;

    private int mTry = 0;

    /**
     * Defaults to 1, so isCheckMimeType is true unless the JSON supplies 0.
     */
    @com.google.gson.annotations.SerializedName("checkMimeType")
    private int checkMimeType = 1;

    @com.google.gson.annotations.SerializedName("shareUrl")
    private String shareUrl;

    @com.google.gson.annotations.SerializedName("shareString")
    private String shareString;

    /**
     * This and presentBrowserOption default to 1, so hasPresentableOptions is true for a campaign
     * whose JSON omits both options.
     */
    @com.google.gson.annotations.SerializedName("presentShareOption")
    private int presentShareOption = 1;

    @com.google.gson.annotations.SerializedName("presentBrowserOption")
    private int presentBrowserOption = 1;

    @com.google.gson.annotations.SerializedName("browserUrl")
    private String browserUrl;

    @com.google.gson.annotations.SerializedName("webviewTitle")
    private String webviewTitle;

    /**
     * Like the other int flags here that default to 0, its getter treats any nonzero value as
     * true, so 2 behaves like 1.
     */
    @com.google.gson.annotations.SerializedName("webviewDisabled")
    private int webviewDisabled = 0;

    @com.google.gson.annotations.SerializedName("landingEnableShareButton")
    private int landingEnableShareButton = 0;

    /**
     * Color groups stay null when absent from the JSON; ColorArray offers isValid to detect
     * components set to -1.
     */
    @com.google.gson.annotations.SerializedName("landingColorBackground")
    private ColorArray landingColorBackground;

    /**
     * Nested colors for one button, split into background, title and border, each a ButtonArray
     * whose default state is reached through getDefault.
     */
    @com.google.gson.annotations.SerializedName("landingColorButtonMore")
    private ColorButtonArray landingColorButtonMore;

    @com.google.gson.annotations.SerializedName("landingColorLabelCongrats")
    private ColorArray landingColorLabelCongrats;

    @com.google.gson.annotations.SerializedName("landingColorLabelDescription")
    private ColorArray landingColorLabelDescription;

    @com.google.gson.annotations.SerializedName("landingColorButtonBack")
    private ColorButtonArray landingColorButtonBack;

    @com.google.gson.annotations.SerializedName("playerColorLabelWatch")
    private ColorArray playerColorLabelWatch;

    @com.google.gson.annotations.SerializedName("playerColorLabelContinue")
    private ColorArray playerColorLabelContinue;

    @com.google.gson.annotations.SerializedName("playerColorButtonContinue")
    private ColorButtonArray playerColorButtonContinue;

    @com.google.gson.annotations.SerializedName("playerColorButtonMore")
    private ColorButtonArray playerColorButtonMore;

    @com.google.gson.annotations.SerializedName("playerColorBackground")
    private ColorArray playerColorBackground;

    @com.google.gson.annotations.SerializedName("playerEnableAutoTransition")
    private int playerEnableAutoTransition = 0;

    @com.google.gson.annotations.SerializedName("landingEnableThumbnailButton")
    private int landingEnableThumbnailButton = 0;

    @com.google.gson.annotations.SerializedName("landingEnableDescriptionButton")
    private int landingEnableDescriptionButton = 0;

    @com.google.gson.annotations.SerializedName("landingAutoOpenSection")
    private String landingAutoOpenSection = null;

    @com.google.gson.annotations.SerializedName("landingHideCallToAction")
    private int landingHideCallToAction = 0;

    @com.google.gson.annotations.SerializedName("playerHideCallToAction")
    private int playerHideCallToAction = 0;

    @com.google.gson.annotations.SerializedName("playerAutoHideControlsDisabled")
    private int playerAutoHideControlsDisabled = 0;

    /**
     * Stays -1 when the JSON omits it, unlike the other numeric display settings, which start at
     * 0; the getter returns it unchanged, so callers receive -1 in that case.
     */
    @com.google.gson.annotations.SerializedName("playerAutoHideControlsDelay")
    private int playerAutoHideControlsDelay = -1;

    @com.google.gson.annotations.SerializedName("landingHeaderText")
    private String landingHeaderText = null;

    @com.google.gson.annotations.SerializedName("landingActionButtonText")
    private String landingActionButtonText = null;

    @com.google.gson.annotations.SerializedName("playerThumbnailDisabled")
    private int playerThumbnailDisabled = 0;

    /**
     * Seconds of playback before the close button appears.
     */
    @com.google.gson.annotations.SerializedName("closeButtonDelay")
    private int closeButtonDelay = 0;

    @com.google.gson.annotations.SerializedName("closeButtonHidden")
    private int closeButtonHidden = 0;

    @com.google.gson.annotations.SerializedName("fullViewRequired")
    private int fullViewRequired = 0;

    /**
     * Seconds before the landing shows its close image.
     */
    @com.google.gson.annotations.SerializedName("landingDelay")
    private int landingDelay = 0;

    @com.google.gson.annotations.SerializedName("thumbnailRedirectUrl")
    private String thumbnailRedirectUrl;

    public String getAdvertCode() {
        return advertCode;
    }

    public String getDescription1() {
        return description1;
    }

    /**
     * Returns null, not an empty array, when no socialLinks object was parsed; otherwise copies
     * the values into a String array in the order the map's values() iterates them, so a map
     * holding facebook to u1 and twitter to u2 yields u1 and u2 in that iteration order.
     */
    public String[] getSocialLinkValues() {
        String[] values = null;
        if (socialLinks != null) {
            Object[] objects = socialLinks.values().toArray();
            values = Arrays.copyOf(objects, objects.length, String[].class);
        }
        return values;
    }

    /**
     * Returns null for a null or empty key, a missing map or an absent key; for example
     * getSocialLink with an empty string gives null even if the map holds an empty-string key.
     */
    public String getSocialLink(String forkey) {
        String result = null;
        if (socialLinks != null && forkey != null && !forkey.isEmpty()) {
            if (socialLinks.containsKey(forkey)) {
                result = socialLinks.get(forkey);
            }
        }
        return result;
    }

    public int getGuaranteedDuration() {
        return guaranteedDuration;
    }

    public void setGuaranteedDuration(int guaranteedDuration) {
        this.guaranteedDuration = guaranteedDuration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getLeadText() {
        return leadText;
    }

    public String getLeadUrl() {
        return leadUrl;
    }

    public String getPlacementCode() {
        return placementCode;
    }

    public String getPlacementType() {
        return placementType;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardAmount() {
        return rewardAmount;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getCampaignCode() {
        return campaignCode;
    }

    public String getBanner() {
        return banner;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Synchronized on the campaign, so status writes from different threads are serialized with
     * each other.
     */
    public synchronized void setStatus(Status status) {
        this.status = status;
    }

    public String getViewCode() {
        return viewCode;
    }

    public void setViewCode(String viewCode) {
        this.viewCode = viewCode;
    }

    public String getNetworkCode() {
        return networkCode;
    }

    public void setNetworkCode(String networkCode) {
        this.networkCode = networkCode;
    }

    /**
     * Advert code A1 and video id v9 give A1-v9.png; a null part appears as the text null through
     * string concatenation.
     */
    public String getThumbnailFileName() {
        return(getAdvertCode() + "-" + getVideoId() + ".png");
    }

    /**
     * The bad-quality name is used only when status is SDOWNLOAD and a name was set; otherwise the
     * quality is embedded, so A1, v9 and quality h give A1-v9-h.mp4, and a null quality gives
     * A1-v9-l.mp4.
     */
    public String getVideoFileName() {
        String videoName;
        if (getStatus() == Status.SDOWNLOAD && badQualityMovieName != null) {
            videoName = badQualityMovieName;
        } else {
            if (getVideoQuality() != null) {
                videoName = getAdvertCode() + "-" + getVideoId() + "-" + getVideoQuality() + ".mp4";
            } else {
                videoName = getAdvertCode() + "-" + getVideoId() + "-l.mp4";
            }
        }
        return videoName;
    }

    /**
     * Scans the events in order and returns the URLs of the first whose event string equals the
     * enum name, or null when there are no events, no type or no match; each event string must be
     * non-null, since equals is called on it.
     */
    public String[] getTrackerUrls(TrackersType type) {
        if (trackingEvents == null || trackingEvents.length == 0 || type == null)
            return null;
        for (TrackersModel trackersModel : trackingEvents) {
            if (trackersModel.getEvent().equals(type.toString())) {
                return trackersModel.getUrls();
            }
        }
        return null;
    }

    /**
     * Pads a one-character percent with a leading zero and puts it in place of XX before matching:
     * AdVideoProgressXX with 5 looks for AdVideoProgress05, with 100 for AdVideoProgress100, and
     * with an empty string for AdVideoProgress. A null percent returns null before any other
     * check, and names without XX match as in the one-argument lookup.
     */
    public String[] getTrackerUrls(TrackersType type, String percent) {
        if (percent != null) {
            if (percent.length() == 1)
                percent = "0" + percent;
        } else return null;
        if (trackingEvents == null || trackingEvents.length == 0 || type == null)
            return null;
        for (TrackersModel trackersModel : trackingEvents) {
            if (trackersModel.getEvent().equals(type.toString().replace("XX", percent))) {
                return trackersModel.getUrls();
            }
        }
        return null;
    }

    public CustomLink[] getCustomActivities() {
        return customActivities;
    }

    /**
     * Puts only when both key and value are non-null, and returns the same object so calls can be
     * chained; a null object comes back as null untouched.
     */
    public JSONObject putIfNotNull(JSONObject jsonObject, String key, String value) throws JSONException {
        if (jsonObject != null) {
            if (value != null && key != null) {
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * A missing shareString is reported as an empty string, so callers never get null here.
     */
    public String getShareString() {
        if (shareString == null)
            return "";
        else
            return shareString;
    }

    public boolean isPresentBrowserOption() {
        return presentBrowserOption != 0;
    }

    public boolean isPresentShareOption() {
        return presentShareOption != 0;
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    /**
     * True when either present flag is nonzero or at least one custom activity exists; because
     * both flags default to 1, it is false only when the JSON sets both to 0 and lists no custom
     * activities.
     */
    public boolean hasPresentableOptions() {
        return (
            presentBrowserOption != 0 ||
            presentShareOption != 0 ||
            (customActivities != null && customActivities.length > 0)
        );
    }

    public String getWebviewTitle() {
        return webviewTitle;
    }

    public boolean isWebviewDisabled() {
        return webviewDisabled != 0;
    }

    public boolean isLandingEnableShareButton() {
        return landingEnableShareButton != 0;
    }

    public boolean isCheckMimeType() {
        return checkMimeType != 0;
    }

    public boolean isPlayerEnableAutoTransition() {
        return playerEnableAutoTransition != 0;
    }

    public boolean isLandingEnableThumbnailButton() {
        return landingEnableThumbnailButton != 0;
    }

    public boolean isLandingEnableDescriptionButton() {
        return landingEnableDescriptionButton != 0;
    }

    public String getLandingAutoOpenSection() {
        return landingAutoOpenSection;
    }

    public boolean isLandingHideCallToAction() {
        return landingHideCallToAction != 0;
    }

    /**
     * Takes the raw int, so any nonzero value makes isLandingHideCallToAction true.
     */
    public void setLandingHideCallToAction(int landingHideCallToAction) {
        this.landingHideCallToAction = landingHideCallToAction;
    }

    public boolean isPlayerHideCallToAction() {
        return playerHideCallToAction != 0;
    }

    public void setPlayerHideCallToAction(int playerHideCallToAction) {
        this.playerHideCallToAction = playerHideCallToAction;
    }

    public boolean isPlayerAutoHideControlsDisabled() {
        return playerAutoHideControlsDisabled != 0;
    }

    public int getPlayerAutoHideControlsDelay() {
        return playerAutoHideControlsDelay;
    }

    /**
     * Writes a subset of fields as JSON text: strings only when non-null, both durations always,
     * social links as a nested object and trackers as an array. Status, view and network codes,
     * colors and display flags are left out. Any exception is logged, and whatever was put before
     * it is still returned.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = putIfNotNull(jsonObject, Key.advertCode.toString(), advertCode);
            jsonObject = putIfNotNull(jsonObject, Key.description1.toString(), description1);
            // Int fields are put directly because they cannot be null, so 0 is written when the
            // JSON never set them.
            jsonObject.put(Key.guaranteedDuration.toString(), guaranteedDuration);
            jsonObject = putIfNotNull(jsonObject, Key.thumbnail.toString(), thumbnail);
            jsonObject = putIfNotNull(jsonObject, Key.publicName.toString(), publicName);
            jsonObject = putIfNotNull(jsonObject, Key.leadText.toString(), leadText);
            jsonObject = putIfNotNull(jsonObject, Key.leadUrl.toString(), leadUrl);
            jsonObject = putIfNotNull(jsonObject, Key.placementCode.toString(), placementCode);
            jsonObject = putIfNotNull(jsonObject, Key.placementType.toString(), placementType);
            jsonObject = putIfNotNull(jsonObject, Key.rewardName.toString(), rewardName);
            jsonObject.put(Key.duration.toString(), duration);
            // Put without the null check; org.json removes the key when the value is null, so a
            // null rewardAmount is left out just like the other null strings.
            jsonObject.put(Key.rewardAmount.toString(), rewardAmount);
            jsonObject = putIfNotNull(jsonObject, Key.videoUrl.toString(), videoUrl);
            jsonObject = putIfNotNull(jsonObject, Key.videoQuality.toString(), videoQuality);
            jsonObject = putIfNotNull(jsonObject, Key.videoId.toString(), videoId);
            jsonObject = putIfNotNull(jsonObject, Key.campaignCode.toString(), campaignCode);
            jsonObject = putIfNotNull(jsonObject, Key.banner.toString(), banner);
            jsonObject = putIfNotNull(jsonObject, Key.checksum.toString(), checksum);

            // Copies each entry so the social links nest as one JSON object under socialLinks.
            if (socialLinks != null) {
                JSONObject sLinks = new JSONObject();
                for (Map.Entry<String, String> entry : socialLinks.entrySet()) {
                    sLinks.put(entry.getKey(), entry.getValue());
                }
                jsonObject.put(Key.socialLinks.toString(), sLinks);
            }

            // Each tracker's own toString text is parsed back into a JSONObject; if any of it
            // fails to parse, the exception skips the rest, and the trackers key is not written.
            if (trackingEvents != null) {
                JSONArray trackers = new JSONArray();
                for (TrackersModel trackersModel : trackingEvents) {
                    trackers.put(new JSONObject(trackersModel.toString()));
                }
                jsonObject.put(Key.trackers.toString(), trackers);
            }

        } catch (JSONException e) {
            Logger.log(false, Campaign.class.getSimpleName(), e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        } catch (NullPointerException e) {
            Logger.log(false, Campaign.class.getSimpleName(), e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        } catch (Exception e) {
            Logger.log(false, Campaign.class.getSimpleName(), e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }
        // Also reached after a caught exception, so the text may hold only the keys put before the
        // failure.
        return jsonObject.toString();
    }

    public ColorArray getPlayerColorBackground() {
        return this.playerColorBackground;
    }

    public ColorArray getLandingColorBackground() {
        return this.landingColorBackground;
    }

    public ColorArray getPlayerColorLabelWatch() {
        return this.playerColorLabelWatch;
    }

    public ColorArray getPlayerColorLabelContinue() {
        return this.playerColorLabelContinue;
    }

    public ColorArray getLandingColorLabelCongrats() {
        return this.landingColorLabelCongrats;
    }

    public ColorArray getLandingColorLabelDescription() {
        return this.landingColorLabelDescription;
    }

    public ColorButtonArray getPlayerColorButtonMore() {
        return this.playerColorButtonMore;
    }

    public ColorButtonArray getPlayerColorButtonContinue() {
        return this.playerColorButtonContinue;
    }

    public ColorButtonArray getLandingColorButtonMore() {
        return this.landingColorButtonMore;
    }

    public ColorButtonArray getLandingColorButtonBack() {
        return this.landingColorButtonBack;
    }

    // private properties
    private String badQualityMovieName = null;

    public String getBadQualityMovieName() {
        return badQualityMovieName;
    }

    /**
     * Only read by getVideoFileName while status is SDOWNLOAD; setting it under any other status
     * leaves the video file name unchanged.
     */
    public void setBadQualityMovieName(String name) {
        this.badQualityMovieName = name;
    }

    public String getLandingHeaderText() {
        return this.landingHeaderText;
    }

    public String getLandingActionButtonText() {
        return this.landingActionButtonText;
    }

    public boolean isPlayerThumbnailDisabled() {
        return this.playerThumbnailDisabled != 0;
    }

    public int getCloseButtonDelay() {
        return this.closeButtonDelay;
    }

    public boolean isCloseButtonHidden() {
        return this.closeButtonHidden != 0;
    }

    public boolean isFullViewRequired() {
        return this.fullViewRequired != 0;
    }

    public int getLandingDelay() {
        return this.landingDelay;
    }

    public String getThumbnailRedirectUrl() {
        return this.thumbnailRedirectUrl;
    }
}
