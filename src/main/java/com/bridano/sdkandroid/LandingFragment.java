/*
 * Builds and drives the post-ad landing screen from a Campaign and a SettingsApp passed in the
 * fragment arguments. onCreate restores both objects. onCreateView binds the views, then
 * setupContent fills the blurred background, thumbnail, call-to-action and header and schedules
 * the close-image task. A tap on the top area, or onUserCancel, sends the back-to-game tracker and
 * finishes the activity. Link taps expand URL macros, send a click tracker and open the URL either
 * in the in-app web view or through an external intent, and the back key is swallowed until the
 * close image is visible.
 */
package com.bridano.sdkandroid;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.SdkInstance;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.TrackerSender;

import java.util.HashMap;

/**
 * Landing page shown after an ad. It shows a blurred thumbnail background, a header and
 * call-to-action links, closes on a tap on the top area, and shows its close image after the
 * campaign's landing delay.
 */
public class LandingFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener	
{
	private RelativeLayout landingTopLayout;
	private RelativeLayout landingLinkLayout;
	private RelativeLayout callToActionLayout;
	private ImageView thumbnailView;
	private TextView callToActionText;
	private TextView landingLinkText;
	TextView headerText;
	ImageView landingTopImage;
	private ImageView blurredBackground;
	/**
	 * Built with a reference to this fragment; setupContent posts it on a Handler after the
	 * campaign's landing delay, and onKey lets the back key through only once landingTopImage is
	 * visible.
	 */
	private Runnable showCloseImageTask = new ShowViewTask(this);

    /**
     * Blurs a mutable ARGB_8888 copy of the given bitmap and returns it, or returns null for null
     * input or any failure. The input bitmap is recycled on success and on failure, so callers
     * must pass one they no longer need; setupContent passes a fresh copy. It needs API 17 for
     * ScriptIntrinsicBlur, and setupContent checks that level before calling.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap blurBitmap(Bitmap bitmap)
    {
    	Bitmap out = null;
    	if(bitmap != null)
    	{
    		try
    		{
    			RenderScript rs = RenderScript.create(getActivity());
    			out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    			
    	    	Allocation input;
    	    	// From API 18 the allocation is created with full mipmaps and shared usage, so it
    	    	// is backed by the bitmap's memory; older levels use the plain overload.
    	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    	    	{
    	    		input = Allocation.createFromBitmap(
    	    				rs, out, Allocation.MipmapControl.MIPMAP_FULL,
    	    				Allocation.USAGE_SHARED);
    	    	}
    	    	else
    	    	{
    	    		input = Allocation.createFromBitmap(rs, out);
    	    	}
    	    	// The output has the same type as the input, so copyTo can write the blurred
    	    	// pixels back over the copy.
    	    	Allocation output = Allocation.createTyped(rs, input.getType());
    	    	ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    	    	script.setInput(input);
    	    	// 25 is the largest radius ScriptIntrinsicBlur accepts.
    	    	script.setRadius(25);
    	    	script.forEach(output);
    	    	output.copyTo(out);
    	    	// Only the blurred copy is returned, so the source is recycled here and the
    	    	// RenderScript objects are destroyed to release native memory.
    	    	bitmap.recycle();
    	    	input.destroy();
    	    	output.destroy();
    	    	script.destroy();
    	    	rs.destroy();
    		} 
    		catch(OutOfMemoryError oome)
    		{
    			// Both catches recycle the source if it is still alive, log at developer level and
    			// return null, so setupContent leaves the background as inflated.
    			if(!bitmap.isRecycled())
    			{
    				bitmap.recycle();
    			}

    			String error = "Error blurBitmap  OutOfMemoryError - " + oome.getMessage();
    			Logger.log(false, "LandingFragment", error, Logger.LOG_STATE.LOG_DEV);
    			out = null;
    		} 
    		catch(Exception e)
    		{
    			if(!bitmap.isRecycled())
    			{
    				bitmap.recycle();
    			}

    			String error = "Error blurBitmap - " + e.getMessage();
    			Logger.log(false, "LandingFragment", error, Logger.LOG_STATE.LOG_DEV);
    			out = null;
    		}
    	}
    	
		return out;
    }
	
	/**
	 * Stores both objects under the keys onCreate reads back, so they survive the framework
	 * recreating the fragment.
	 */
	public static LandingFragment newInstance(Campaign campaign, SettingsApp campaignSettings)
	{
		LandingFragment result = new LandingFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("campaign", campaign);
		args.putSerializable("settings", campaignSettings);
		
		result.setArguments(args);
		
		return result;
	}
	
	/**
	 * Returns the URL with its macros replaced by SettingsApp.replacePlaceholders, which gets four
	 * custom macros plus the SDK instance, API level and device model. A null or empty URL, or a
	 * missing campaign or settings, is returned unchanged.
	 */
	private String replaceMacros(String url)
	{
    	if(url != null && !url.isEmpty() && campaign != null && campaignSettings != null)
    	{
    		HashMap<String, Object> customMacros = new HashMap<String, Object>();
    		
        	int orientation = getActivity().getResources().getConfiguration().orientation;
        	// Every value other than landscape, including undefined, is reported as Portrait.
        	customMacros.put("[CURRENTORIENTATION]", ((orientation == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait"));
        	
        	customMacros.put("[PLACEMENTCODE]", campaign.getPlacementCode());
        	customMacros.put("[CAMPAIGNCODE]", campaign.getCampaignCode());
        	customMacros.put("[CURRENTPAGE]", "Landing");
        	
        	url = campaignSettings.replacePlaceholders(url, customMacros, SdkInstance.getInstance(), Build.VERSION.SDK_INT, Build.MODEL);
    	}
    	
		return url;
	}
	
	/**
	 * Looks up every view that setupContent and the click handlers use, so it must run first;
	 * auto-sizing of the header and link text is applied only from API 11.
	 */
	private void bindViews(View page)
	{
		thumbnailView = page.findViewById(R.id.vc__thumbnail);
		callToActionLayout = page.findViewById(R.id.vc__call_to_action);
		landingTopLayout = page.findViewById(R.id.vc__landing_top);
		landingTopImage = page.findViewById(R.id.vc__landing_top_imageview);
		blurredBackground = page.findViewById(R.id.vc__blurred_background);
		callToActionText = page.findViewById(R.id.vc__call_to_action_text);
		landingLinkLayout = page.findViewById(R.id.vc__landing_link);
		landingLinkText = page.findViewById(R.id.vc__landing_link_textview);
		headerText = page.findViewById(R.id.vc__landing_top_textview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
		    AutoSizeHelper.create(headerText);
		    AutoSizeHelper.create(landingLinkText);
		}
	}

	private void openUrl(String url, boolean plAction, Bundle args)
	{
		if(url != null)
		{
			String[] arrayUrl = url.split(":");

			// Schemes accepted by the settings open in the in-app web view
			if(!plAction && arrayUrl.length > 0 && campaignSettings != null
				&& campaignSettings.isProtocolSupported(arrayUrl[0]))
			{
				Intent webViewIntent = new Intent(getActivity(), WebViewActivity.class);
				webViewIntent.putExtras(args);
				startActivity(webViewIntent);
			}
			else
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

				browserIntent.setData(Uri.parse(url));

				// resolveActivity returns null when no installed app handles the URI, and starting
				// the intent would then throw ActivityNotFoundException. The URL is dropped
				// instead, and an error event with code 2508 is reported when all the needed info
				// is present.
				if(browserIntent.resolveActivity(getActivity().getPackageManager()) != null)
				{
    				startActivity(browserIntent);
    			}
    			else
    			{
    				if(campaignSettings != null && campaignSettings.getAnalyticsErrorLogCode() != null
    			      && campaign != null && SdkInstance.getInstance() != null && SdkInstance.getInstance().getUserInfos() != null
    			      && SdkInstance.getInstance().getUserInfos().getAppName() != null)
    				{
    					Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error,
    						campaignSettings.getAnalyticsErrorLogCode(), "2508 : URL not supported",
    						"LandingFragment - " + url + " - " + campaign.toString(),
    						SdkInstance.getInstance().getUserInfos().getAppName());
    				}
    			}
			}
		}
	}
	
	/**
	 * Fills the views from the campaign in a fixed order: stored thumbnail and blurred background,
	 * the link layouts by lead URL and hide flag, the close-image task, then the header text.
	 */
	private void setupContent()
	{
		Bitmap thumbnail = ManageFile.getThumbnailFromStorage(getActivity(), campaign,
			ManageFile.DirectoryName.vc_thumbnails.toString());
		
		if (thumbnail !=null)
		{
			int thumbWidth = thumbnail.getWidth();
			int thumbHeight = thumbnail.getHeight();
			int displayWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
			// The height keeps the thumbnail's aspect ratio: a 320x180 thumbnail on a
			// 1080-pixel-wide display gives 1080/320*180 = 607.5, truncated to 607.
			int displayHeight = (int)(displayWidth/(float)thumbWidth * thumbHeight);
			Bitmap resizedBackgroundImage = Bitmap.createScaledBitmap(thumbnail, displayWidth, displayHeight, true);
			if (resizedBackgroundImage != null)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					// Blur Background using renderscript
					Bitmap blurredBitmap = blurBitmap(resizedBackgroundImage.copy(Bitmap.Config.ARGB_8888, true));
					// blurBitmap recycles the copy it was given, leaving resizedBackgroundImage
					// usable for the thumbnail view below; null means the blur failed.
					if(blurredBitmap != null)
					{
						BitmapDrawable backgroundBitmapDrawable  = new BitmapDrawable(getResources(),Bitmap.createBitmap(blurredBitmap));
					    blurredBackground.setImageDrawable(backgroundBitmapDrawable);
					    blurredBitmap.recycle();
					}
				}
			}
			
			// When a stored thumbnail exists, a campaign thumbnail URL keeps the thumbnail view
			// clickable and hides the call-to-action; otherwise the thumbnail view and link layout
			// go, so at most one of the two link areas remains.
			if (campaign != null && campaign.getThumbnail()!= null && !campaign.getThumbnail().isEmpty() && resizedBackgroundImage != null)
			{	
				// The view gets its own copy, so the scaled bitmap can be recycled right after.
				thumbnailView.setImageBitmap(resizedBackgroundImage.copy(Bitmap.Config.ARGB_8888, true));
				thumbnailView.setOnClickListener(this);
			
				resizedBackgroundImage.recycle();
				
				callToActionLayout.setVisibility(View.GONE);
			}
			else
			{
				thumbnailView.setVisibility(View.GONE);
				
				landingLinkLayout.setVisibility(View.GONE);
			}
		}

		// Without a lead URL both link layouts are hidden, since their taps only use the lead URL.
		if (campaignSettings != null && campaign != null && campaign.getLeadUrl() != null && !campaign.getLeadUrl().isEmpty())
		{	
			if (campaign.getLeadText() != null && !campaign.getLeadText().isEmpty())
			{
				// Both the two-character sequence backslash n and real newlines become spaces, so
				// a lead text split over two lines shows on one.
				callToActionText.setText(((campaign.getLeadText()).replace("\\n", " ")).replace("\n", " "));
				landingLinkText.setText(((campaign.getLeadText()).replace("\\n", " ")).replace("\n", " "));
			}
			else
			{
				// With no lead text, both views fall back to the translated default lead text.
				callToActionText.setText(campaignSettings.getTranslation("android_landing_lead_text"));
				landingLinkText.setText(campaignSettings.getTranslation("android_landing_lead_text"));
			}
			callToActionLayout.setOnClickListener(this);
		}
		else
		{
			callToActionLayout.setVisibility(View.GONE);
			landingLinkLayout.setVisibility(View.GONE);
		}
		
		// The link layout stays clickable only while the call to action is not hidden. A layout
		// hidden earlier stays hidden either way.
		if (campaign != null && !campaign.isLandingHideCallToAction())
		{
			landingLinkLayout.setOnClickListener(this);
		}
		else
		{
			landingLinkLayout.setVisibility(View.GONE);
		}
		
		// The top area is always clickable; in onClick it exits like onUserCancel.
		landingTopLayout.setOnClickListener(this);
	    
		// The Handler is created on the thread running onCreateView, the main thread, so the
		// close-image task runs there too.
		Handler handler = new Handler();
		// The landing delay is in seconds, e.g. 5 gives 5000 ms. With no campaign the close image
		// shows at once.
		handler.postDelayed(showCloseImageTask, ((campaign != null) ? (campaign.getLandingDelay() * 1000) : 0));
		
		// Choose Header
		if(campaign != null && campaign.getLandingHeaderText() != null)
		{
			// Each placeholder is replaced only when both it and its value exist, e.g. a
			// placeholder {amount} with amount 50 turns Earn {amount} into Earn 50.
			String tempHeader = campaign.getLandingHeaderText();
			
			if (campaignSettings != null && campaignSettings.getRewardNamePlaceholder() != null && campaign.getRewardName() != null)
			{
				tempHeader = tempHeader.replace(campaignSettings.getRewardNamePlaceholder(), campaign.getRewardName());	
			}
			
			if (campaignSettings != null && campaignSettings.getRewardAmountPlaceholder() != null && campaign.getRewardAmount() != null)
			{
				tempHeader = tempHeader.replace(campaignSettings.getRewardAmountPlaceholder(), campaign.getRewardAmount());	
			}
			
			headerText.setText(tempHeader);
		}
		else 
		{
			// Without a campaign header, the text depends on the exact placement type: ITEM gives
			// the item label followed by reward amount and name, ACCESS the access label, and
			// anything else the unknown label, or a fixed English thank-you when there are no
			// settings.
			if(campaignSettings != null && campaign != null && campaign.getPlacementType() != null
			  && campaign.getPlacementType().compareTo("ITEM") == 0)
			{
				headerText.setText(String.format("%s %s %s",
    				campaignSettings.getTranslation("android_landing_label_header_item"),
					campaign.getRewardAmount(), campaign.getRewardName()));
			}
    		else if(campaignSettings != null && campaign != null && campaign.getPlacementType() != null
			  && campaign.getPlacementType().compareTo("ACCESS") == 0)
			{
    			headerText.setText(campaignSettings.getTranslation("android_landing_label_header_access"));
			}
			else
			{
				if(campaignSettings != null)
				{
					headerText.setText(campaignSettings.getTranslation("android_landing_label_header_unknown"));
				}
				else
				{
					headerText.setText("Thank you for watching!");
				}
			}

		}
	}

	/**
	 * Same exit as a tap on the top area: tracker, OK result, then the activity is finished.
	 */
	@Override
	public void onUserCancel()
	{
		TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdUserBackToGame,
			null, campaignSettings, "LandingFragment");
		SdkInstance.getInstance().setResult(Campaign.State.OK.toString());
		
		getActivity().finish();
	}
	
	/**
	 * Routes each tap by view id. The link layout and call-to-action use the lead URL with the
	 * main-redirect tracker. The thumbnail uses its redirect URL, or the lead URL when that is
	 * empty, with the thumbnail tracker, and nothing happens when no URL results.
	 */
	public void onClick(View v)
    {
		if(v.getId() == landingTopLayout.getId())
		{
			TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdUserBackToGame,
				null, campaignSettings, "LandingFragment");
			SdkInstance.getInstance().setResult(Campaign.State.OK.toString());
			
			// Return Activity
			getActivity().finish();
		}
		else
		{
			String url = null;
			Campaign.TrackersType clickId = null;
			
			if(campaign != null && v.getId() == landingLinkLayout.getId())
			{
				if(campaign.getLeadUrl() != null && !campaign.getLeadUrl().isEmpty())
				{
					url = replaceMacros(campaign.getLeadUrl());
					clickId = Campaign.TrackersType.AdLandingClickThruMainRedirect;
				}
			}
			else if(campaign != null && v.getId() == thumbnailView.getId())
			{
				if(campaign.getThumbnailRedirectUrl() != null && !campaign.getThumbnailRedirectUrl().isEmpty())
				{
					url = replaceMacros(campaign.getThumbnailRedirectUrl());
					clickId = Campaign.TrackersType.AdLandingClickThruThumbnail;
				}
				else if(campaign.getLeadUrl() != null && !campaign.getLeadUrl().isEmpty())
				{
					url = replaceMacros(campaign.getLeadUrl());
					clickId = Campaign.TrackersType.AdLandingClickThruThumbnail;
				}
			}
			else if(campaign != null && v.getId() == callToActionLayout.getId())
			{
				if(campaign.getLeadUrl() != null && !campaign.getLeadUrl().isEmpty())
				{
					url = replaceMacros(campaign.getLeadUrl());
					clickId = Campaign.TrackersType.AdLandingClickThruMainRedirect;
				}
			}

			// A URL is only set together with clickId, so the tracker always has a type here.
			if(!(url == null || url.isEmpty()))
			{
				TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, clickId,
					null, campaignSettings, "LandingFragment");

				// These extras reach WebViewActivity when the in-app web view is used; their key
				// names differ from the fragment's own argument keys.
				final Bundle args = new Bundle();
				args.putString("urlWebview", url);
				args.putSerializable("settingsApp", campaignSettings);
				args.putSerializable("campaign", campaign);

				// A campaign with its web view disabled always goes to an external intent, never
				// the web view.
				openUrl(url, campaign.isWebviewDisabled(), args);
			}
		}
    }
	
	/**
	 * Restores the campaign and settings written by newInstance; without arguments the fields are
	 * not assigned here, and the later methods check them for null.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(getArguments() != null)
		{
			campaign = (Campaign)getArguments().getSerializable("campaign");
			campaignSettings = (SettingsApp)getArguments().getSerializable("settings");
		}
	}
	
	/**
	 * bindViews must precede setupContent. The root is made focusable in touch mode and given
	 * focus so that its key listener receives the back key.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.vc__fragment_landing,
			container, false);
		
		bindViews(result);
		
		setupContent();
		
		result.setFocusableInTouchMode(true);
		result.requestFocus();
		result.setOnKeyListener(this);
		
		return result;
	}

	/**
	 * Consumes the back key while landingTopImage is not visible, so the screen cannot be left
	 * before the close image appears. Any other key, or back once the image shows, falls through
	 * to default handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (landingTopImage.getVisibility() != View.VISIBLE)
			{
				return true;
			}
		}
		return false;
	}
}
