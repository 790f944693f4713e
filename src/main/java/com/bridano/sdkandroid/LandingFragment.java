package com.bridano.sdkandroid;

import android.annotation.TargetApi;
import android.content.Intent;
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
import com.bridano.sdkandroid.core.CampaignSettings;
import com.bridano.sdkandroid.core.EventTracker;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.RemoteLogger;
import com.bridano.sdkandroid.core.SdkConfig;
import com.bridano.sdkandroid.core.SdkManager;
import com.bridano.sdkandroid.core.StorageHelper;

import java.util.HashMap;

/**
 * Landing page shown after an ad. It shows a blurred thumbnail background, a header and
 * call-to-action links, and closes on a tap on the top area or after the campaign's landing delay.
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
	 * Posted from setupContent after the campaign's landing delay.
	 */
	private Runnable autoCloseTask = new ShowViewTask(this);

    /**
     * Takes ownership of the argument, which is recycled on success and on error. Returns a
     * blurred copy, or null when the input is null or blurring fails.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Bitmap blurBitmap(Bitmap bitmap)
    {
    	Bitmap out = null;
    	if(bitmap != null)
    	{
    		try
    		{
    			RenderScript rs;
    			rs = RenderScript.create(getActivity());
    			// A mutable ARGB_8888 copy matches the U8_4 element of the blur script and lets
    			// the result be copied back into it.
    			out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    			
    	    	Allocation input;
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
    	    	Allocation output = Allocation.createTyped(rs, input.getType());
    	    	ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    	    	script.setInput(input);
    	    	// 25 is the largest radius ScriptIntrinsicBlur accepts.
    	    	script.setRadius(25);
    	    	script.forEach(output);
    	    	output.copyTo(out);
    	    	bitmap.recycle();
    		} 
    		catch(OutOfMemoryError oome)
    		{
    			if(!bitmap.isRecycled())
    			{
    				bitmap.recycle();
    			}

    			String error = "Error blurBitmap  OutOfMemoryError - " + oome.getMessage();
    			Logger.log(false, "LandingFragment", error, Logger.LogLevel.LOG_DEV);
    			out = null;
    		} 
    		catch(Exception e)
    		{
    			if(!bitmap.isRecycled())
    			{
    				bitmap.recycle();
    			}

    			String error = "Error blurBitmap - " + e.getMessage();
    			Logger.log(false, "LandingFragment", error, Logger.LogLevel.LOG_DEV);
    			out = null;
    		}
    	}
    	
		return out;
    }
	
	public static LandingFragment newInstance(Campaign campaign, CampaignSettings campaignSettings)
	{
		LandingFragment result = new LandingFragment();
		
		Bundle args = new Bundle();
		args.putSerializable("campaign", campaign);
		args.putSerializable("settings", campaignSettings);
		
		result.setArguments(args);
		
		return result;
	}
	
	private String replaceMacros(String url)
	{
    	// Returns the URL unchanged when it is null or empty or when the campaign or settings are
    	// missing.
    	if(url != null && !url.isEmpty() && campaign != null && campaignSettings != null)
    	{
    		HashMap<String, Object> customMacros = new HashMap<String, Object>();
    		
        	int orientation = getActivity().getResources().getConfiguration().orientation;
        	// 2 is Configuration.ORIENTATION_LANDSCAPE. Every other value, including undefined, is
        	// reported as Portrait.
        	customMacros.put("[CURRENTORIENTATION]", ((orientation == 2) ? "Landscape" : "Portrait"));
        	
        	customMacros.put("[PLACEMENTCODE]", campaign.getPlacementCode());
        	customMacros.put("[CAMPAIGNCODE]", campaign.getCampaignCode());
        	customMacros.put("[CURRENTPAGE]", "Landing");
        	
        	url = campaignSettings.applyMacros(url, customMacros, SdkManager.getInstance(), Build.VERSION.SDK_INT, Build.MODEL);
    	}
    	
		return url;
	}
	
	private void bindViews(View page)
	{
		thumbnailView = (ImageView)page.findViewById(ResourceIds.id.vc__thumbnail);
		callToActionLayout = (RelativeLayout)page.findViewById(ResourceIds.id.vc__call_to_action);
		landingTopLayout = (RelativeLayout)page.findViewById(ResourceIds.id.vc__landing_top);
		landingTopImage = (ImageView)page.findViewById(ResourceIds.id.vc__landing_top_imageview);
		blurredBackground = (ImageView)page.findViewById(ResourceIds.id.vc__blurred_background);
		callToActionText = (TextView)page.findViewById(ResourceIds.id.vc__call_to_action_text);
		landingLinkLayout = (RelativeLayout)page.findViewById(ResourceIds.id.vc__landing_link);
		landingLinkText = (TextView)page.findViewById(ResourceIds.id.vc__landing_link_textview);
		headerText = (TextView)page.findViewById(ResourceIds.id.vc__landing_top_textview);
		// Auto-sizing is applied only from API 11.
		if (Build.VERSION.SDK_INT >= 11)
		{
		    AutoSizeHelper.enableAutoSize(headerText);
		    AutoSizeHelper.enableAutoSize(landingLinkText);
		}
	}

	private void openUrl(String url, boolean plAction, Bundle args)
	{
		if(url != null)
		{
			String[] arrayUrl = url.split(":");

			// Schemes accepted by the settings open in the in-app web view
			if(!plAction && arrayUrl.length > 0 && campaignSettings != null
				&& campaignSettings.isWebViewScheme(arrayUrl[0]))
			{
				Intent loadUrlActivintIntent = new Intent(getActivity(), WebViewActivity.class);
				// The web view receives the URL, settings and campaign bundled by onClick.
				loadUrlActivintIntent.putExtras(args);
				startActivity(loadUrlActivintIntent);
			}
			else
			{
				Intent intentBroswer = new Intent(Intent.ACTION_VIEW);
				intentBroswer.addCategory(Intent.CATEGORY_BROWSABLE);

				intentBroswer.setData(Uri.parse(url));

				// resolveActivity is null when no installed app handles the URL. The failure is
				// then reported instead of starting an activity that would throw.
				if(intentBroswer.resolveActivity(getActivity().getPackageManager()) != null)
				{
    				startActivity(intentBroswer);
    			}
    			else
    			{
    				// The remote report needs every identifier, so it is silently skipped when any
    				// is missing.
    				if(campaignSettings != null && campaignSettings.getAppCode() != null
    			      && campaign != null && SdkManager.getInstance() != null && SdkManager.getInstance().getSession() != null
    			      && SdkManager.getInstance().getSession().getSessionId() != null)
    				{
    					RemoteLogger.report(RemoteLogger.ReportType.ERROR, RemoteLogger.ReportSeverity.Error,
    						campaignSettings.getAppCode(), "2508 : URL not supported",
    						"LandingFragment - " + url + " - " + campaign.toString(),
    						SdkManager.getInstance().getSession().getSessionId());
    				}
    			}
			}
		}
	}
	
	private void setupContent()
	{
		Bitmap thumbnail = StorageHelper.loadBitmap(getActivity(), campaign,
			StorageHelper.StorageType.vc_thumbnails.toString());
		
		if (thumbnail !=null)
		{
			int thumbWidth = thumbnail.getWidth();
			int thumbHeight = thumbnail.getHeight();
			int displayWidth = this.getActivity().getWindowManager().getDefaultDisplay().getWidth();
			// Scales the height to keep the aspect ratio, e.g. a 640x360 thumbnail on a 1080-wide
			// display gives 1080/640*360 = 607.
			int displayHeight = (int)(displayWidth/(float)thumbWidth * thumbHeight);
			Bitmap resizedBackgroundImage = Bitmap.createScaledBitmap(thumbnail, (int)displayWidth, displayHeight, true);
			if (resizedBackgroundImage != null)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				{
					// Blur Background using renderscript
					Bitmap blurredBitmap = blurBitmap(resizedBackgroundImage.copy(Bitmap.Config.ARGB_8888, true));
					if(blurredBitmap != null)
					{
						// The drawable gets its own bitmap because blurredBitmap is recycled right
						// after.
						BitmapDrawable backgroundBitmapDrawable  = new BitmapDrawable(getResources(),Bitmap.createBitmap(blurredBitmap));
					    blurredBackground.setImageDrawable(backgroundBitmapDrawable);
					    blurredBitmap.recycle();
					}
				}
			}
			
			if (campaign != null && campaign.getThumbnailUrl()!= null && !campaign.getThumbnailUrl().isEmpty() && resizedBackgroundImage != null)
			{	
				// A copy is set because resizedBackgroundImage is recycled on the next lines.
				thumbnailView.setImageBitmap(resizedBackgroundImage.copy(Bitmap.Config.ARGB_8888, true));
				thumbnailView.setOnClickListener(this);
			
				resizedBackgroundImage.recycle();
				
				callToActionLayout.setVisibility(View.GONE);
			}
			else
			{
				// Without a thumbnail URL, the thumbnail and the link layout are both hidden.
				thumbnailView.setVisibility(View.GONE);
				
				landingLinkLayout.setVisibility(View.GONE);
			}
		}

		if (campaignSettings != null && campaign != null && campaign.getRedirectUrl() != null && !campaign.getRedirectUrl().isEmpty())
		{	
			if (campaign.getCallToActionText() != null && !campaign.getCallToActionText().isEmpty())
			{
				// Both literal "\n" sequences and real newlines become spaces, e.g. "Play\\nnow"
				// shows as "Play now".
				callToActionText.setText(((campaign.getCallToActionText()).replace("\\n", " ")).replace("\n", " "));
				landingLinkText.setText(((campaign.getCallToActionText()).replace("\\n", " ")).replace("\n", " "));
			}
			else
			{
				callToActionText.setText(campaignSettings.getLocalizedString("android_landing_lead_text"));
				landingLinkText.setText(campaignSettings.getLocalizedString("android_landing_lead_text"));
			}
			callToActionLayout.setOnClickListener(this);
		}
		else
		{
			callToActionLayout.setVisibility(View.GONE);
			landingLinkLayout.setVisibility(View.GONE);
		}
		
		// The link layout stays clickable only when getMainCta() is 0. A layout hidden earlier
		// stays hidden either way.
		if (campaign != null && campaign.getMainCta() == 0)
		{
			landingLinkLayout.setOnClickListener(this);
		}
		else
		{
			landingLinkLayout.setVisibility(View.GONE);
		}
		
		landingTopLayout.setOnClickListener(this);
	    
		Handler handler = new Handler();
		// The landing delay is in seconds, e.g. 5 gives 5000 ms. With no campaign the close task
		// is posted with no delay.
		handler.postDelayed(autoCloseTask, ((campaign != null) ? (campaign.getLandingDelay() * 1000) : 0));
		
		// Choose Header
		if(campaign != null && campaign.getLandingHeader() != null)
		{
			String tempHeader = campaign.getLandingHeader();
			
			// Each placeholder is replaced only when both the placeholder and its value exist;
			// otherwise it is left in the text.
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
			if(campaignSettings != null && campaign != null && campaign.getRewardType() != null
			  && campaign.getRewardType().compareTo("ITEM") == 0)
			{
				// String.format writes a null reward amount or name as "null".
				headerText.setText(String.format("%s %s %s",
    				campaignSettings.getLocalizedString("android_landing_label_header_item"),
					campaign.getRewardAmount(), campaign.getRewardName()));
			}
    		else if(campaignSettings != null && campaign != null && campaign.getRewardType() != null
			  && campaign.getRewardType().compareTo("ACCESS") == 0)
			{
    			headerText.setText(campaignSettings.getLocalizedString("android_landing_label_header_access"));
			}
			else
			{
				if(campaignSettings != null)
				{
					headerText.setText(campaignSettings.getLocalizedString("android_landing_label_header_unknown"));
				}
				else
				{
					// Literal fallback used when there are no settings to localize from.
					headerText.setText("Thank you for watching!");
				}
			}

		}
	}

	/**
	 * Does the same as a tap on the top layout: tracks the return to the game, reports OK and
	 * finishes the activity.
	 */
	@Override
	public void onAutoClose()
	{
		EventTracker.trackEvent(SdkConfig.getInstance(), campaign, Campaign.AdEvent.AdUserBackToGame,
			null, campaignSettings, "LandingFragment");
		SdkManager.getInstance().setAdResult(Campaign.AdResult.OK.toString());
		
		getActivity().finish();
	}
	
	public void onClick(View v)
    {
		if(v.getId() == landingTopLayout.getId())
		{
			EventTracker.trackEvent(SdkConfig.getInstance(), campaign, Campaign.AdEvent.AdUserBackToGame,
				null, campaignSettings, "LandingFragment");
			SdkManager.getInstance().setAdResult(Campaign.AdResult.OK.toString());
			
			// Return Activity
			getActivity().finish();
		}
		else
		{
			String url = null;
			Campaign.AdEvent clickId = null;
			
			// The link uses the redirect URL. The thumbnail prefers its own redirect URL and falls
			// back to the main one. The call to action uses the main one.
			if(campaign != null && v.getId() == landingLinkLayout.getId())
			{
				if(campaign.getRedirectUrl() != null && !campaign.getRedirectUrl().isEmpty())
				{
					url = replaceMacros(campaign.getRedirectUrl());
					clickId = Campaign.AdEvent.AdLandingClickThruLink;
				}
			}
			else if(campaign != null && v.getId() == thumbnailView.getId())
			{
				if(campaign.getThumbnailRedirectUrl() != null && !campaign.getThumbnailRedirectUrl().isEmpty())
				{
					url = replaceMacros(campaign.getThumbnailRedirectUrl());
					clickId = Campaign.AdEvent.AdLandingClickThruThumbnail;
				}
				else if(campaign.getRedirectUrl() != null && !campaign.getRedirectUrl().isEmpty())
				{
					url = replaceMacros(campaign.getRedirectUrl());
					clickId = Campaign.AdEvent.AdLandingClickThruThumbnail;
				}
			}
			else if(campaign != null && v.getId() == callToActionLayout.getId())
			{
				if(campaign.getRedirectUrl() != null && !campaign.getRedirectUrl().isEmpty())
				{
					url = replaceMacros(campaign.getRedirectUrl());
					clickId = Campaign.AdEvent.AdLandingClickThruMainRedirect;
				}
			}

			// Nothing is tracked or opened when no URL was resolved, for instance for an unknown
			// view or a missing campaign.
			if(!(url == null || url.isEmpty()))
			{
				EventTracker.trackEvent(SdkConfig.getInstance(), campaign, clickId,
					null, campaignSettings, "LandingFragment");

				final Bundle args = new Bundle();
				args.putString("urlWebview", url);
				args.putSerializable("settingsApp", campaignSettings);
				args.putSerializable("campaign", campaign);

				// A campaign with isPlAction() always goes to an external intent, never the web
				// view.
				openUrl(url, campaign.isPlAction(), args);
			}
		}
    }
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Arguments come from newInstance. Without them, campaign and settings stay null and
		// setupContent uses its fallbacks.
		if(getArguments() != null)
		{
			campaign = (Campaign)getArguments().getSerializable("campaign");
			campaignSettings = (CampaignSettings)getArguments().getSerializable("settings");
		}
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(ResourceIds.layout.vc__fragment_landing,
			container, false);
		
		bindViews(result);
		
		// Must follow bindViews, because it writes to the bound views.
		setupContent();
		
		// The root view needs focus for onKey to receive the Back key.
		result.setFocusableInTouchMode(true);
		result.requestFocus();
		result.setOnKeyListener(this);
		
		return result;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is swallowed while the top image is hidden. Otherwise it falls through to the
			// default handling.
			if (landingTopImage.getVisibility() != View.VISIBLE)
			{
				return true;
			}
		}
		return false;
	}
}
