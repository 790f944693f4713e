package com.bridano.sdkandroid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridano.sdkandroid.core.RemoteLogger;
import com.bridano.sdkandroid.core.SdkManager;

/**
 * Keeps navigation inside the activity's WebView and sets the title bar once a page has loaded.
 */
class WebClientImpl extends WebViewClient {
    final WebViewActivity activity;

    WebClientImpl(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (activity.getTitleBar() != null) {
            // A title already set wins. Otherwise the campaign title is used, falling back to the
            // page's own title. The choice is stored so later pages keep it.
            if (activity.pageTitle != null && activity.pageTitle.length() != 0) {
                activity.getTitleBar().setTitle(activity.pageTitle);
            } else {
                activity.pageTitle = activity.campaign.getCampaignTitle() == null ?
                        view.getTitle() :
                        activity.campaign.getCampaignTitle();
                activity.getTitleBar().setTitle(activity.pageTitle);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // The failure is logged remotely only when every value the report needs is present.
        // Otherwise it is dropped.
        if (activity.contextHolder != null &&
                activity.contextHolder.getContext() != null && activity.campaign != null &&
                SdkManager.getInstance() != null && SdkManager.getInstance().getConfig() != null && SdkManager.getInstance().getConfig().getTrackingKey() != null) {

            RemoteLogger.log(RemoteLogger.ReportType.ERROR,
                    RemoteLogger.ReportSeverity.Error,
                    activity.contextHolder.getContext(),
                    "2506 : WebView load failed",
                    "WebViewActivity" + " - " + failingUrl + " - " + errorCode + " - " + description + " - " + activity.campaign.getCampaignId() + " - " + activity.campaign.getCampaignType(),
                    SdkManager.getInstance().getConfig().getTrackingKey());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Loading here and returning true keeps every link in this WebView instead of passing it
        // to another app.
        view.loadUrl(url);

        return true;
    }
}
