package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Used to notify the download status to the SDK.
 */
public class MediaDownloadReceiver extends BroadcastReceiver {

	/**
	 * With a null listener every broadcast is ignored.
	 */
	private DownloadStatusListener listener = null;
	
	/**
	 * Constructor.
	 * @param listener as a DownloadStatusListener: Reference of the object which requested a callback on a success operation of download.
	 */
	public MediaDownloadReceiver(DownloadStatusListener listener){
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (listener != null) {
			// An extra missing from the intent is passed on as null.
			listener.onCampaignStatus(intent.getStringExtra("com.bridano.sdkandroid.CAMPAIGN_ID"), intent.getStringExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS"));
		}
	}
}
