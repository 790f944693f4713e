package com.bridano.sdkandroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.SettingsApp;

/**
 * Full-screen host of the ad's screens: the player first, then the landing. Back is the user
 * leaving the screen shown.
 */
public class PlayerActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vc__activity_player);

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            Campaign campaign = (Campaign) getIntent().getSerializableExtra("campaign");
            SettingsApp settings = (SettingsApp) getIntent().getSerializableExtra("settings");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.vc__container, PlayerFragment.newInstance(campaign, settings))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.vc__container);
        if (shown instanceof BaseFragment) {
            ((BaseFragment) shown).onUserCancel();
        } else {
            super.onBackPressed();
        }
    }
}
