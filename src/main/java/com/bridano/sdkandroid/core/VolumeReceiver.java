/*
 * Listens to volume broadcasts and sends the mute or unmute trackers for one campaign only when
 * the volume crosses to or from zero. Changes between two non-zero levels send nothing.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class VolumeReceiver extends BroadcastReceiver {

    private final Campaign campaign;
    private final SettingsApp settings;
    /**
     * -1 means no volume seen yet. The first broadcast reporting 0 therefore counts as a mute,
     * while a first non-zero value sends no unmute.
     */
    private int lastVolume = -1;

    public VolumeReceiver(Campaign campaign, SettingsApp settings) {
        this.campaign = campaign;
        this.settings = settings;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Object vol = extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE");
        if (vol != null) {
            Integer currentVol = (Integer) vol;
            // For the volume sequence 5, 0, 0, 3, the first 0 sends one mute, the second 0 sends
            // nothing, and 3 sends one unmute.
            if (currentVol == 0 && lastVolume != 0) {
                // VolumeMuted
                TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdVideoVolumeMute, null, this.settings, "VolumeReceiver");
            } else if (currentVol != 0 && lastVolume == 0) {
                // VolumeUnmuted
                TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdVideoVolumeUnmute, null, this.settings, "VolumeReceiver");
            }
            // Updated on every broadcast that carries the volume extra, whether or not a tracker
            // was sent.
            lastVolume = currentVol;
        }
    }
}
