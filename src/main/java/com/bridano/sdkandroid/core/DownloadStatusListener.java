package com.bridano.sdkandroid.core;

/**
 * Told the status of a campaign's media download, as a Campaign.Status name.
 */
public interface DownloadStatusListener {
    void onCampaignStatus(String campaignId, String status);
}
