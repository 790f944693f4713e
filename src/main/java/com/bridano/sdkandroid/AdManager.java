/*
 * Runs the video ad SDK's server side and media for an app. initialize asks for settings, and when
 * they come back active it fetches the campaigns, queuing each campaign whose video file is
 * missing for download on a single worker thread. The worker broadcasts each outcome, which comes
 * back to onCampaignStatus through the MediaDownloadReceiver registered in the constructor. A
 * campaign counts as ready only when its video file exists; playAdForPlacement opens the player
 * screen for a ready one, and onStart later turns the result stored in SdkInstance into the
 * listener's ad result.
 */
package com.bridano.sdkandroid;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bridano.sdkandroid.core.AdvertisingIdCallback;
import com.bridano.sdkandroid.core.AdvertisingIdLoader;
import com.bridano.sdkandroid.core.BridaNoBase;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.DownloadStatusListener;
import com.bridano.sdkandroid.core.FetchThumbnailsAndBanners;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.MediaDownloadReceiver;
import com.bridano.sdkandroid.core.RequestQueues;
import com.bridano.sdkandroid.core.SdkInstance;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.listener.InitListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the SDK: gets the settings and the campaigns from the ad server, downloads the campaigns'
 * media, starts the player screen and hands the screens' result to the listener.
 */
class AdManager implements DownloadStatusListener {

    /**
     * Used both by the broadcast in download and by the receiver's filter; the two must stay equal
     * or no status arrives.
     */
    static final String DOWNLOAD_STATUS_ACTION = "com.bridano.sdkandroid.DOWNLOAD_STATUS";

    private final Context context;
    private final SdkInstance sdkInstance;
    /**
     * May stay null; every notification checks it and is dropped when it is.
     */
    private InitListener listener;
    /**
     * The first getMaxCampaign() campaigns of the last readable answer; each read and write of the
     * list holds its own lock.
     */
    private final List<Campaign> campaigns = new ArrayList<Campaign>();
    /**
     * Downloads run one after another on this worker thread.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();

    AdManager(Context context, SdkInstance sdkInstance) {
        // Keeps the application context rather than the one passed in, and hands it to
        // SdkInstance.
        this.context = context.getApplicationContext();
        this.sdkInstance = sdkInstance;
        sdkInstance.setContext(this.context);
        // The app's label becomes the user info's app name.
        sdkInstance.getUserInfos().setAppName(this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()).toString());

        // The download worker reports each campaign's media status through this receiver.
        this.context.registerReceiver(new MediaDownloadReceiver(this), new IntentFilter(DOWNLOAD_STATUS_ACTION));
    }

    /**
     * Needs to be set before initialize, or the init result and campaign updates have no one to go
     * to.
     */
    void setListener(InitListener listener) {
        this.listener = listener;
    }

    /**
     * Gets the settings for the app id; with active settings the campaigns follow.
     */
    void initialize() {
        get(sdkInstance.getSettings().getInitUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                SettingsApp settings;
                try {
                    // Gson throws on malformed JSON and returns null on an empty body; both cases
                    // end in onInitFailed.
                    settings = new Gson().fromJson(body, SettingsApp.class);
                } catch (RuntimeException e) {
                    settings = null;
                }
                if (settings == null) {
                    onInitFailed("not settings: " + body);
                    return;
                }

                // The new settings are stored before anything reads them, including
                // fetchCampaigns, which builds its URL from SdkInstance's settings.
                sdkInstance.setSettings(settings);
                settings.mergeDictionary();
                settings.saveVideos();
                settings.checkLatestSdkVersion();
                final SettingsApp loaded = settings;
                // The advertising id arrives later, on the main thread, and is stored on these
                // settings; a failed read leaves them without it.
                AdvertisingIdLoader.load(new AdvertisingIdCallback() {
                    @Override
                    public void onAdvertisingIdLoaded(AdvertisingIdClient.Info info) {
                        loaded.setTmpAdvertisingId(info.getId());
                    }
                });

                // Init reports success as soon as the settings are read, before any campaign is
                // fetched; inactive settings still succeed but fetch nothing.
                notifyListener(true, BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS);
                if (settings.isActive()) {
                    fetchCampaigns();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onInitFailed(String.valueOf(error));
            }
        });
    }

    /**
     * Failures go out through onInitResult, the same path as success, carrying the error code.
     */
    private void onInitFailed(String why) {
        Logger.logError("Init failed: " + why);
        notifyListener(true, BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR);
    }

    private void fetchCampaigns() {
        get(sdkInstance.getSettings().getGetCampaignsUrl(), new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                Campaign[] received;
                try {
                    // A malformed answer is logged and leaves the previous campaigns as they were;
                    // an empty body gives null and also changes nothing.
                    received = new Gson().fromJson(body, Campaign[].class);
                } catch (RuntimeException e) {
                    Logger.logError("Unreadable campaigns: " + e.getMessage());
                    return;
                }
                if (received == null) {
                    return;
                }

                synchronized (campaigns) {
                    campaigns.clear();
                    // Keeps at most getMaxCampaign() campaigns from the start of the answer: with
                    // 5 received and a maximum of 3, the first three stay; with 2 received, both
                    // stay.
                    campaigns.addAll(Arrays.asList(received).subList(0, Math.min(received.length, sdkInstance.getSettings().getMaxCampaign())));
                    for (Campaign campaign : campaigns) {
                        // Only missing videos are downloaded, and download only queues work, so
                        // the lock is not held during the transfer.
                        if (!videoFile(campaign).exists()) {
                            download(campaign);
                        }
                    }
                }
                // Listeners hear of the new list at once, while its downloads may still be
                // running.
                if (listener != null) {
                    listener.onCampaignsUpdated();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Campaigns not available: " + error);
            }
        });
    }

    private void get(String url, Response.Listener<String> onBody, Response.ErrorListener onError) {
        StringRequest request = new StringRequest(Request.Method.GET, url, onBody, onError);
        // Caching is off, so each settings and campaigns request reaches the server.
        request.setShouldCache(false);
        RequestQueues.getQueue(context).add(request);
    }

    /**
     * The video's final place; whether this file exists is what makes a campaign ready.
     */
    private File videoFile(Campaign campaign) {
        return new File(context.getDir(ManageFile.DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE), campaign.getVideoFileName());
    }

    /**
     * Downloads the video into the temporary folder, checks its md5 when the settings ask, then
     * moves it into the video folder. The outcome is broadcast: DOWNLOAD when the video is in
     * place, EDOWNLOAD, ECHECKSUM or ESAVE otherwise.
     */
    private void download(final Campaign campaign) {
        // The status is DOWNLOAD from the moment of queuing; onCampaignStatus later sets the
        // outcome that is reported.
        campaign.setStatus(Campaign.Status.DOWNLOAD);
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                // The video is written in vc_tmp first, so a partial file does not sit under the
                // name findReadyCampaign checks.
                File tmp = new File(context.getDir(ManageFile.DirectoryName.vc_tmp.toString(), Context.MODE_PRIVATE), campaign.getVideoFileName());
                Campaign.Status status = Campaign.Status.DOWNLOAD;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(campaign.getVideoUrl()).openConnection();
                    // Any answer other than 200 counts as a failed download, the same as an
                    // exception.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(tmp);
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    Logger.logError("Download of " + campaign.getVideoUrl() + " failed: " + e);
                    status = Campaign.Status.EDOWNLOAD;
                }

                // With checksums active, the md5 must match, ignoring case; a null checksum
                // becomes the text "null" and so fails.
                if (status == Campaign.Status.DOWNLOAD && sdkInstance.getSettings().isChecksumActive()
                        && !String.valueOf(campaign.getChecksum()).equalsIgnoreCase(ManageFile.computeFileMd5(tmp.getAbsolutePath()))) {
                    status = Campaign.Status.ECHECKSUM;
                }
                // Each check runs only while the status is still DOWNLOAD, so the first failure is
                // the one reported.
                if (status == Campaign.Status.DOWNLOAD && !tmp.renameTo(videoFile(campaign))) {
                    status = Campaign.Status.ESAVE;
                }
                // After a good rename the temporary file is already gone and this does nothing;
                // after a failure it removes what was written.
                tmp.delete();

                // setPackage keeps the broadcast inside this app; it carries the campaign code and
                // the status name.
                context.sendBroadcast(new Intent(DOWNLOAD_STATUS_ACTION).setPackage(context.getPackageName())
                        .putExtra("com.bridano.sdkandroid.CAMPAIGN_ID", campaign.getCampaignCode())
                        .putExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS", status.name()));
            }
        });
    }

    @Override
    public void onCampaignStatus(String campaignId, String status) {
        synchronized (campaigns) {
            for (Campaign campaign : campaigns) {
                if (campaign.getCampaignCode() != null && campaign.getCampaignCode().equals(campaignId) && status != null) {
                    // valueOf throws for a name that is not a Campaign.Status constant; every
                    // campaign with a matching code takes the reported status.
                    campaign.setStatus(Campaign.Status.valueOf(status));
                    // Only a successful download fetches the thumbnail and tells the listener;
                    // error statuses are just stored.
                    if (campaign.getStatus() == Campaign.Status.DOWNLOAD) {
                        if (campaign.getThumbnail() != null && !campaign.getThumbnail().isEmpty()) {
                            new FetchThumbnailsAndBanners(context, campaign.getThumbnail(), FetchThumbnailsAndBanners.ImageType.THUMBNAIL, campaign);
                        }
                        if (listener != null) {
                            listener.onCampaignsUpdated();
                        }
                    }
                }
            }
        }
    }

    /**
     * The first campaign of the placement whose video is in place, or with a campaign code, the
     * campaign of that code if its video is in place.
     */
    private Campaign findReadyCampaign(String placementCode, String campaignCode) {
        synchronized (campaigns) {
            for (Campaign campaign : campaigns) {
                // placementCode must not be null, since equals is called on it. For example,
                // placement-1 with code 101 matches only a placement-1 campaign coded 101 whose
                // file is in vc_videos.
                if (placementCode.equals(campaign.getPlacementCode())
                        && (campaignCode == null || campaignCode.equals(campaign.getCampaignCode()))
                        && videoFile(campaign).exists()) {
                    return campaign;
                }
            }
        }
        return null;
    }

    /**
     * Needs both active settings and a ready campaign; inactive settings answer false even with
     * videos on disk.
     */
    boolean canPlayAd(String placementCode) {
        return sdkInstance.getSettings().isActive() && findReadyCampaign(placementCode, null) != null;
    }

    /**
     * Opens the player screen for the placement's first ready campaign (campaignId -1) or for the
     * campaign of that code.
     */
    void playAdForPlacement(Context context, String placementCode, int campaignId) {
        // A campaignId of -1 takes any campaign; otherwise the number's text is matched, so 101
        // finds the code "101".
        Campaign campaign = findReadyCampaign(placementCode, campaignId == -1 ? null : String.valueOf(campaignId));
        if (campaign == null) {
            Logger.logError("No ad ready for placement " + placementCode);
            return;
        }

        // Clears any earlier result before the screen starts, so onStart does not report a result
        // left from another play.
        sdkInstance.setResult(null);
        Intent player = new Intent(context, PlayerActivity.class);
        // The campaign and settings go as Serializable extras, which PlayerActivity reads back
        // with getSerializableExtra.
        player.putExtra("campaign", campaign);
        player.putExtra("settings", sdkInstance.getSettings());
        context.startActivity(player);

        // onAdStarted fires right after the start is requested, not when the screen actually
        // shows.
        if (listener != null) {
            listener.onAdStarted();
        }
    }

    /**
     * The app is back: the result of the ad screens, if any, goes to the listener once.
     */
    void onStart() {
        String result = sdkInstance.getResult();
        if (result != null) {
            // The result is cleared first, so a later onStart does not report it a second time.
            sdkInstance.setResult(null);
            // OK maps to success, CANCEL to cancel, and any other text to error.
            BridaNoBase.VCStatusCode code = BridaNoBase.VCStatusCode.VC_STATUS_CODE_ERROR;
            if (Campaign.State.OK.name().equals(result)) {
                code = BridaNoBase.VCStatusCode.VC_STATUS_CODE_SUCCESS;
            } else if (Campaign.State.CANCEL.name().equals(result)) {
                code = BridaNoBase.VCStatusCode.VC_STATUS_CODE_CANCEL;
            }
            notifyListener(false, code);
        }
    }

    void onStop() {
        Logger.log(false, "AdManager", "onStop", Logger.LOG_STATE.LOG_DEV);
    }

    /**
     * The map holds one entry, the status code's name such as VC_STATUS_CODE_SUCCESS; init chooses
     * onInitResult over onAdResult.
     */
    private void notifyListener(boolean init, BridaNoBase.VCStatusCode code) {
        if (listener == null) {
            return;
        }
        HashMap<BridaNoBase.VCData, String> data = new HashMap<BridaNoBase.VCData, String>();
        data.put(BridaNoBase.VCData.VC_DATA_STATUS_CODE, code.name());
        if (init) {
            listener.onInitResult(data);
        } else {
            listener.onAdResult(data);
        }
    }
}
