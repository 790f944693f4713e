package com.bridano.sdkandroid.core;

import android.support.v4.app.Fragment;

/**
 * A screen of the ad player activity, showing a campaign with its settings.
 */
public abstract class BaseFragment extends Fragment {

    public Campaign campaign;
    public SettingsApp campaignSettings;

    /**
     * The user leaves the screen, by back or by the screen's own close control.
     */
    public abstract void onUserCancel();
}
