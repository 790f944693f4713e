/*
 * Tests the landing screen shown after the video. It covers the reward header, thumbnail and link,
 * and the back key held off for landingDelay. It also covers opening the campaign page in the
 * in-app web view or an outside browser, and the single success result the game hears. landing()
 * plays SdkRun's campaign past its end, taps continue and returns the fragment in the container.
 */
package com.bridano.sdkandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import servers.OutsideServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LandingScreenTest extends SdkRun
{
	private ActivityController<PlayerActivity> screen;

	private LandingFragment landing() throws Exception
	{
		initWithCampaigns();
		screen = openPlayer();
		// The media info from openPlayer makes the video 10000 ms long, so 11 seconds passes its
		// end and the continue layout is showing.
		advance(11000);
		player(screen).continueLayout.performClick();
		// Half a second lets the switch to the landing fragment complete.
		advance(500);
		// Clearing the log leaves trackers() and requested() with only the landing's traffic.
		OutsideServers.requests.clear();
		return (LandingFragment)screen.get().getSupportFragmentManager().findFragmentById(R.id.vc__container);
	}

	private static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	@Test
	public void theLandingShowsTheRewardOpensTheCampaignPageAndReturnsOk() throws Exception
	{
		LandingFragment landing = landing();
		View root = landing.getView();
		// The default header uses rewardAmount 50 and rewardName coins from SdkRun's campaign.
		assertEquals("You just won 50 coins", text(root, R.id.vc__landing_top_textview));
		assertEquals("Play now", text(root, R.id.vc__landing_link_textview));
		assertNotNull(((ImageView)root.findViewById(R.id.vc__thumbnail)).getDrawable());
		assertNotNull(((ImageView)root.findViewById(R.id.vc__blurred_background)).getDrawable());
		assertEquals(View.GONE, root.findViewById(R.id.vc__call_to_action).getVisibility());

		// Within the 3-second landingDelay, back is consumed and the top image stays hidden. After
		// 3000 ms the image shows and back is no longer consumed.
		assertTrue(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.INVISIBLE, landing.landingTopImage.getVisibility());
		advance(3000);
		assertEquals(View.VISIBLE, landing.landingTopImage.getVisibility());
		assertFalse(root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		root.findViewById(R.id.vc__thumbnail).performClick();
		Intent web = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The lead URL's placeholders are filled with PL1 and 101.
		assertEquals("http://brand.example/go?p=PL1&c=101", web.getStringExtra("urlWebview"));

		root.findViewById(R.id.vc__landing_top).performClick();
		assertTrue(screen.get().isFinishing());
		assertTrue(trackers().contains("AdUserBackToGame?c=101&p=PL1&g=GAME1"));
		BridaNoSdk.getInstance().onStart();
		BridaNoSdk.getInstance().onStart();
		assertEquals("result VC_STATUS_CODE_SUCCESS", heard.get(heard.size() - 1));
		// Two onStart calls still give exactly one result, so the stored result is used up when
		// delivered.
		assertEquals(1, heard.stream().filter(event -> event.startsWith("result")).count());
	}

	@Test
	public void backOnTheLandingReturnsOk() throws Exception
	{
		landing();
		advance(3000);
		// Once landingDelay is over, the activity's back finishes the screen and reports success,
		// not cancel.
		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
		BridaNoSdk.getInstance().onStart();
		assertEquals("result VC_STATUS_CODE_SUCCESS", heard.get(heard.size() - 1));
	}

	@Test
	public void theHeaderComesFromTheCampaignOrTheRewardType() throws Exception
	{
		// A campaign header text wins over the default, with its reward placeholders filled.
		campaigns.getJSONObject(0).put("landingHeaderText", "[REWARD_AMOUNT] [REWARD_NAME] are yours");
		View root = landing().getView();
		assertEquals("50 coins are yours", text(root, R.id.vc__landing_top_textview));

		campaigns.getJSONObject(0).remove("landingHeaderText");
		// landing() runs again on the edited campaigns. The ACCESS type brings its own default
		// header, and webviewDisabled shows the call-to-action button.
		campaigns.getJSONObject(0).put("placementType", "ACCESS").put("webviewDisabled", 1).put("thumbnail", "");
		root = landing().getView();
		assertEquals("You can access your content!", text(root, R.id.vc__landing_top_textview));
		assertEquals(View.VISIBLE, root.findViewById(R.id.vc__call_to_action).getVisibility());
		assertEquals("Play now", text(root, R.id.vc__call_to_action_text));

		// With the web view disabled the page opens in the browser, when the device has one.
		root.findViewById(R.id.vc__call_to_action).performClick();
		// With nothing able to open the lead URL yet, the click sends a "URL not supported" event
		// to the error analytics code UA-1-4.
		assertTrue(requested("tid=UA-1-4", "ea=2508%20%3A%20URL%20not%20supported"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Main";
		// Registers a browsable VIEW handler for the lead URL, so the second click starts it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://brand.example/go?p=PL1&c=101"))
				.addCategory(Intent.CATEGORY_BROWSABLE), browser);
		root.findViewById(R.id.vc__call_to_action).performClick();
		Intent opened = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://brand.example/go?p=PL1&c=101", opened.getDataString());
	}

	@Test
	public void theWebViewKeepsLinksInsideAndTitlesThePage() throws Exception
	{
		LandingFragment landing = landing();
		landing.getView().findViewById(R.id.vc__landing_link).performClick();
		Intent intent = shadowOf(screen.get()).getNextStartedActivity();
		// The web activity is built from the intent the landing started, as the system would build
		// it.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView view = page.contextHolder;
		assertEquals("http://brand.example/go?p=PL1&c=101", shadowOf(view).getLastLoadedUrl());

		WebClientImpl client = (WebClientImpl)shadowOf(view).getWebViewClient();
		// The client loads the link in the same view and returns true, which keeps navigation
		// inside the web view.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://brand.example/next"));
		assertEquals("http://brand.example/next", shadowOf(view).getLastLoadedUrl());
		client.onPageFinished(view, "http://brand.example/next");
		// The campaign's webviewTitle, Brand, titles the bar instead of the page.
		assertEquals("Brand", page.getTitleBar().getTitle());

		// A load error sends a "WebView load failed" event to the error code, naming the app Game.
		client.onReceivedError(view, -2, "host lookup", "http://brand.example/broken");
		assertTrue(requested("tid=UA-1-4", "ea=2506%20%3A%20WebView%20load%20failed", "an=Game"));
	}

	@Test
	public void withoutACampaignTitleTheWebViewUsesThePageTitle() throws Exception
	{
		campaigns.getJSONObject(0).remove("webviewTitle");
		landing().getView().findViewById(R.id.vc__landing_link).performClick();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup().get();
		((WebClientImpl)shadowOf(page.contextHolder).getWebViewClient()).onPageFinished(page.contextHolder, "http://brand.example/go?p=PL1&c=101");
		// Without webviewTitle the bar takes the WebView's own title once the page finishes.
		assertEquals(page.contextHolder.getTitle(), page.getTitleBar().getTitle());
	}
}
