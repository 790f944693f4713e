package com.bridano.sdkandroid.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * Propose a Helper class to encapsulate Volley call and SaveBitmap.
 */
public class FetchThumbnailsAndBanners  {
	private final Context context;

	/**
	 * Propose enum to differentiate the banner from the thumbnail since this happen asynchronously and we need to know when certain banners are finished downloading for notifications update.
	 */
	public enum ImageType {
		BANNER,
		THUMBNAIL
	}

	/**
	 * Constructor
	 * @param context as a Context: the Context associated to the call.
	 * @param href as a String: Download url.
	 */
	public FetchThumbnailsAndBanners(Context context, String href, final ImageType imageType, final Campaign c) {
		this.context = context;
		// Nothing is requested when the context or the campaign is null, so the object then only
		// holds the context.
		if (this.context != null && c!= null) {
			// Passing 0 for the maximum width and height asks Volley to decode the image at its
			// full size.
			ImageRequest imageRequest = new ImageRequest(href, new  Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap bitmap) {
							// saveBitmap catches its own errors, so the status below is set
							// whether or not the file was written.
							switch (imageType) {
							case THUMBNAIL :
								ManageFile.saveBitmap(FetchThumbnailsAndBanners.this.context, bitmap, ManageFile.DirectoryName.vc_thumbnails.toString(), c);
								c.setStatus(Campaign.Status.TSAVE);
								break;
							case BANNER :
								ManageFile.saveBitmap(FetchThumbnailsAndBanners.this.context, bitmap, ManageFile.DirectoryName.vc_banners.toString(), c);
								c.setStatus(Campaign.Status.BSAVE);
								break;
							default :
							}
						}
					}, 0, 0, null,
					new  Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Only banner failures are reported as an aborted download; thumbnail
							// failures reach only the connection check below.
							switch (imageType) {
							case BANNER :
								if (SdkInstance.getInstance()!= null && SdkInstance.getInstance().getSettings() != null && SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode() != null && SdkInstance.getInstance().getUserInfos() != null && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
									Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error,  SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode(), "2507 : Banner download aborted", "FetchThumbnailsAndBanners - "+ c.toString(), SdkInstance.getInstance().getUserInfos().getAppName());
								}
								break;
							default :
							}

							// A timeout carries no response, so its body is null. Any exception while
							// reading the error body goes to Logger.log with a false flag, so it is
							// never printed.
							if (error instanceof TimeoutError || error instanceof ServerError) {
								try {
									String data = error.networkResponse != null ? new String(error.networkResponse.data, "UTF8") : null;

									if (SdkInstance.getInstance()!= null && SdkInstance.getInstance().getSettings() != null && SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode() != null && SdkInstance.getInstance().getUserInfos() != null && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
										Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error,  SdkInstance.getInstance().getSettings().getAnalyticsErrorLogCode(), "2501 : Connection failed", "FetchThumbnailsAndBanners - " + href +" - " + data + " - " + error.getMessage(), SdkInstance.getInstance().getUserInfos().getAppName());
									}
								} catch (Exception e) {
									Logger.log(false, "com.bridano.sdkandroid", e.getMessage(), Logger.LOG_STATE.LOG_ERROR);
								}
							}
						}
					});

			// banners get a longer timeout with retries
			switch (imageType) {
			case BANNER :
				// Initial timeout 3000 ms, 2 retries, backoff multiplier 2, so the attempts wait
				// 3000, 9000 and 27000 ms. Thumbnails keep Volley's default policy.
				imageRequest.setRetryPolicy(new DefaultRetryPolicy( 3000, 2, 2));
				break;
			default :
			}

			RequestQueues.getQueue(context).add(imageRequest);
		}
	}
}
