/*
 * WebViewClient for WebViewActivity. It sets the title bar when a page finishes, sends an
 * analytics error event when a load fails, and loads every link inside the same WebView.
 */
package com.bridano.sdkandroid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.SdkInstance;

class WebClientImpl extends WebViewClient {
    final WebViewActivity activity;

    WebClientImpl(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (activity.getTitleBar() != null) {
            if (activity.pageTitle != null && activity.pageTitle.length() != 0) {
                activity.getTitleBar().setTitle(activity.pageTitle);
            } else {
                // The first title is cached in pageTitle: the campaign's webview title if set,
                // else the page's own. Later pages reuse it.
                activity.pageTitle = activity.campaign.getWebviewTitle() == null ?
                        view.getTitle() :
                        activity.campaign.getWebviewTitle();
                activity.getTitleBar().setTitle(activity.pageTitle);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // The event is sent only when the context, the campaign, the SDK instance, its user info
        // and the app name all exist.
        if (activity.contextHolder != null &&
                activity.contextHolder.getContext() != null && activity.campaign != null &&
                SdkInstance.getInstance() != null && SdkInstance.getInstance().getUserInfos() != null && SdkInstance.getInstance().getUserInfos().getAppName() != null) {

            Analytics.sendEvent(Analytics.EventType.ERROR,
                    Analytics.EventCategory.Error,
                    SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode(),
                    "2506 : WebView load failed",
                    "WebViewActivity" + " - " + failingUrl + " - " + errorCode + " - " + description + " - " + activity.campaign.getCampaignCode() + " - " + activity.campaign.getPlacementType(),
                    SdkInstance.getInstance().getUserInfos().getAppName());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Loading here and returning true keeps navigation inside this view instead of handing the
        // URL to another app.
        view.loadUrl(url);

        return true;
    }
}
