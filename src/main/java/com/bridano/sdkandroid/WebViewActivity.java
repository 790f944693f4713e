/*
 * Opens the page URL given in the urlWebview extra in a JavaScript-enabled WebView that fills the
 * screen, with WebClientImpl as its client.
 */
package com.bridano.sdkandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.bridano.sdkandroid.core.Campaign;

/**
 * Shows a campaign's page in the SDK's web view, titled by WebClientImpl.
 */
public class WebViewActivity extends Activity {

    String pageTitle;
    Campaign campaign;
    WebView contextHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        campaign = (Campaign) getIntent().getSerializableExtra("campaign");

        contextHolder = new WebView(this);
        contextHolder.getSettings().setJavaScriptEnabled(true);
        contextHolder.setWebViewClient(new WebClientImpl(this));
        setContentView(contextHolder);

        // The page loads only after the client is set, so its callbacks see this first load.
        contextHolder.loadUrl(getIntent().getStringExtra("urlWebview"));
    }

    /**
     * Activity.getActionBar returns null when the theme has no action bar, so callers must allow
     * for that.
     */
    ActionBar getTitleBar() {
        return getActionBar();
    }
}
