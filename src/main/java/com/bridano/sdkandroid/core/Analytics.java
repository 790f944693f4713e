package com.bridano.sdkandroid.core;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Queues Google Analytics hits and sends them one at a time, head first. A hit leaves the queue
 * only after an HTTP 200, or after onSendFailure has counted too many failures for it.
 */
public class Analytics {
    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * This is built during class initialization, so SdkInstance must already hold a context the
     * first time Analytics is used.
     */
    private static Analytics instance =
            new Analytics(SdkInstance.getInstance().getContext());

    private Context context;
    private int failureCount = 0;
    /**
     * While this is true, send() returns at once. This keeps queued requests going out one after
     * another.
     */
    private boolean sending = false;

    private ArrayList<URL> pendingUrls = new ArrayList<URL>();

    public enum EventCategory {
        Error,
        Info,
        View
    }

    public enum EventType {
        ERROR,
        VIEW,
        VIEWCAMPAIGNS,
        VIEWLANDING
    }

    private Analytics(Context context) {
        this.context = context;
    }

    public static synchronized void sendEvent(final EventType type,
                                              final EventCategory category,
                                              final String trackingId,
                                              final String action,
                                              final String label,
                                              final String appName) {
        // build the analytics URL once the advertising id is known
        AdvertisingIdLoader.load(new AdvertisingIdCallback() {
            @Override
            public void onAdvertisingIdLoaded(AdvertisingIdClient.Info info) {
                // The advertising id becomes the client id ("cid"). Every hit carries protocol
                // version 1, the tracking id, the app name, and a fixed app version and installer
                // id.
                Uri.Builder builder =
                        Uri.parse("http://www.google-analytics.com/collect?").buildUpon();
                builder.appendQueryParameter("v", "1");
                builder.appendQueryParameter("tid", trackingId);
                builder.appendQueryParameter("an", appName);
                builder.appendQueryParameter("av", "1.2.2");
                builder.appendQueryParameter("aiid", "bridano_android_sdk");
                builder.appendQueryParameter("cid", info.getId());
                // ERROR becomes an event hit with category, action and label. The three VIEW types
                // become screenview hits that differ only in screen name, and they ignore
                // category, action and label.
                if (type == EventType.ERROR) {
                    builder.appendQueryParameter("t", "event");
                    builder.appendQueryParameter("ec", category.toString());
                    builder.appendQueryParameter("ea", action);
                    builder.appendQueryParameter("el", label);
                } else if (type == EventType.VIEW) {
                    builder.appendQueryParameter("t", "screenview");
                    builder.appendQueryParameter("cd", "VideoPlayer");
                } else if (type == EventType.VIEWCAMPAIGNS) {
                    builder.appendQueryParameter("t", "screenview");
                    builder.appendQueryParameter("cd", "GetCampaigns");
                } else if (type == EventType.VIEWLANDING) {
                    builder.appendQueryParameter("t", "screenview");
                    builder.appendQueryParameter("cd", "Landing");
                }

                // A URL that cannot be built is logged and dropped. The queue is still processed
                // afterwards. The queue and its flags are only touched while holding the instance.
                synchronized (instance) {
                    try {
                        // add URL to pending queue
                        instance.pendingUrls.add(new URL(builder.build().toString()));
                    } catch (MalformedURLException e) {
                        Logger.log(false, TAG, e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                    } catch (Exception e) {
                        Logger.log(false, TAG, e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                    }

                    // process the queue
                    instance.processQueue();
                }
            }
        });
    }

    /**
     * Only the head is sent. The next send starts from the success or failure path of this one, so
     * the queue drains one URL per finished request.
     */
    private synchronized void processQueue() {
        if (pendingUrls.size() > 0) {
            send(pendingUrls.get(0));
        } else {
            Logger.log(false, TAG, "No analytics to dequeue", Logger.LOG_STATE.LOG_DEV);
        }
    }

    private synchronized void send(final URL url) {
        if (sending) {
            // do not send because analytics are being sent, or a retry is pending
            return;
        }

        // When offline, the head of the queue is retried every 5 seconds on a new Timer until the
        // network returns. The queue itself is not changed, and the pending retry holds the
        // in-flight flag, so only one retry runs at a time.
        if (!NetworkUtils.isConnected(context)) {
            // network not available
            sending = true;

            // retry in 5 seconds
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    synchronized (Analytics.this) {
                        sending = false;
                        processQueue();
                    }
                }
            }, 5000);

            return;
        }

        sending = true;

        Logger.log(false, TAG, "Send analytics " + String.valueOf(url), Logger.LOG_STATE.LOG_DEV);

        // The request runs off the calling thread because Android forbids network calls on the
        // main thread. Only HTTP 200 counts as success; any other code or any exception goes to
        // onSendFailure.
        Thread send = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn;
                try {
                    // send request
                    conn = (HttpURLConnection) url.openConnection();
                    int responseCode = conn.getResponseCode();
                    conn.disconnect();

                    // check response code
                    // -----------------------------------------------------------------------------
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        synchronized (Analytics.this) {
                            // reset failure count
                            failureCount = 0;

                            // remove url from queue
                            if (pendingUrls.size() > 0) {
                                // The head is the URL just sent, because processQueue only ever
                                // sends the head and nothing else leaves the queue meanwhile.
                                pendingUrls.remove(0);
                            }

                            sending = false;

                            Logger.log(false, TAG, "Analytics correctly send " + String.valueOf(url),
                                    Logger.LOG_STATE.LOG_DEV);

                            // process the queue
                            processQueue();
                        }
                    } else {
                        // bad server response
                        onSendFailure();
                    }

                } catch (IOException e) {
                    Logger.log(false, TAG, e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                    onSendFailure();
                } catch (Exception e) {
                    Logger.log(false, TAG, e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
                    onSendFailure();
                }
            }
        });
        send.start();
    }

    /**
     * failureCount counts failures of the current head. Failures one to three retry the same URL
     * at once; the fourth drops it and resets the count.
     */
    private synchronized void onSendFailure() {
        failureCount++;
        if (failureCount > 3) {
            failureCount = 0;
            Logger.log(false, TAG, "Analytics failed 3 times, canceling this analytic", Logger.LOG_STATE.LOG_DEV);

            // remove url from queue
            if (pendingUrls.size() > 0) {
                pendingUrls.remove(0);
            }
        }

        // This is cleared before processQueue so the retry or the next URL is not blocked by the
        // in-flight flag.
        sending = false;

        // process the queue
        processQueue();
    }
}
