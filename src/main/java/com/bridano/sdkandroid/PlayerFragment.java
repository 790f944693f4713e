/*
 * Plays a campaign video and drives its overlay controls, countdown, progress trackers and exits.
 * onCreate reads the campaign and settings from the arguments, trims the campaign duration to the
 * file's real length and caps the guaranteed duration. onCreateView binds the views, finds the
 * matching video file and attaches a VideoPlayerFragment worker tagged "player_worker_fragment",
 * reusing one that already exists, with this fragment as its listener. The worker's callbacks
 * update shared flags (guaranteedComplete, controlsHidden, playerEnded, playState) and show or
 * hide controls through a Handler-posted timeout task. Each exit writes a result string into
 * SdkInstance before finishing the activity or replacing this fragment with LandingFragment.
 */
package com.bridano.sdkandroid;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridano.sdkandroid.core.Analytics;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.ErrorHandler;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.ManageFile;
import com.bridano.sdkandroid.core.SdkInstance;
import com.bridano.sdkandroid.core.SettingsApp;
import com.bridano.sdkandroid.core.TrackerSender;
import com.bridano.sdkandroid.core.VolumeReceiver;

import java.io.File;
import java.text.DecimalFormat;

public class PlayerFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, PlaybackListener {

    /**
     * Last known configuration orientation, set in onCreateView and compared in
     * onConfigurationChanged, so the worker resizes the video only on a real rotation.
     */
    private int orientation;
    /**
     * True from onSaveInstanceState until the next onCreate or onResume; while set,
     * onPlaybackComplete skips the automatic landing transition, because FragmentManager rejects a
     * commit made after state is saved.
     */
    private boolean saving;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;

        if (newOrientation != orientation) {
            if (this.playerWorker != null) {
                this.playerWorker.refreshVideoSize();
            }
            orientation = newOrientation;
        }
    }

    /**
     * -1 until the worker reports a state; 1 means playing, 2 is set when playback completes, and
     * toggleControls skips rescheduling the auto-hide only when this is 0.
     */
    private int playState = -1;

    /**
     * Marks the guaranteed part as done, reports its last progress value, fires the
     * guaranteed-complete tracker, swaps the countdown and close button for the continue control,
     * and restarts the auto-hide timer.
     */
    final void onGuaranteedComplete(int currentPos) {
        this.guaranteedComplete = true;

        // Reported before the complete tracker, so the guaranteed progress trackers see this final
        // position first.
        trackGuaranteedProgress(currentPos);

        TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdVideoGuaranteedComplete, null, this.campaignSettings, "PlayerFragment");

        timeLeftText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        // Any pending auto-hide is cancelled before a fresh one is posted below, so at most one of
        // these timeouts is pending.
        if (handler != null) {
            handler.removeCallbacks(controlsTimeoutTask);
        }

        // When the controls were faded out, the label and gradient backdrop are brought back so
        // the continue control does not appear alone.
        if (controlsHidden) {
            for (FrameLayout overlay : this.gradientOverlays) {
                overlay.setVisibility(View.VISIBLE);
            }
            topLabel.setVisibility(View.VISIBLE);

            topLabel.startAnimation(this.fadeInAnim);
            for (FrameLayout overlay : this.gradientOverlays) {
                overlay.startAnimation(this.fadeInAnim);
            }
        }

        continueLayout.setVisibility(View.VISIBLE);
        continueLayout.startAnimation(this.fadeInAnim);

        if (this.handler != null) {
            this.handler.postDelayed(this.controlsTimeoutTask, getControlsDelay());
        }
        controlsHidden = false;
    }

    /**
     * Result stored by openLanding; OK unless onUserCancel sets CANCEL or onPlayerError sets
     * ERROR.
     */
    private Campaign.State result = Campaign.State.OK;

    /**
     * Logs a landing view only when the log code, SdkInstance, its user infos and app name are all
     * present, detaches the worker, stores the result, swaps in LandingFragment and then fires the
     * validate tracker. Callers wrap it in try/catch and fall back to completeWith(OK) if any step
     * throws.
     */
    private void openLanding() {

        if (this.campaignSettings != null && this.campaignSettings.getAnalyticsViewLogCode() != null && SdkInstance.getInstance() != null
                && SdkInstance.getInstance().getUserInfos() != null
                && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
            Analytics.sendEvent(Analytics.EventType.VIEWLANDING, null, this.campaignSettings.getAnalyticsViewLogCode(),
            null, null, SdkInstance.getInstance().getUserInfos().getAppName());
        }

        if (this.playerWorker != null) {
            this.playerWorker.detach();
        }

        SdkInstance.getInstance().setResult(result.toString());

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // This fragment is removed and LandingFragment takes the container under the tag and
        // back-stack name "landingFragment", with fade animations.
        transaction.setCustomAnimations(this.fadeInAnimRes, this.fadeOutAnimRes).remove(this).replace(R.id.vc__container, LandingFragment.newInstance(this.campaign, this.campaignSettings), "landingFragment").addToBackStack("landingFragment")
            .commit();

        TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdVideoGuaranteedValidate, null, this.campaignSettings, "PlayerFragment");
    }

    @Override
    public void onUserCancel() {
        // Close-button path: fires the cancel tracker, records CANCEL and finishes the activity at
        // once without going to the landing.
        TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdUserCancel, null, this.campaignSettings, "PlayerFragment");

        this.result = Campaign.State.CANCEL;

        SdkInstance.getInstance().setResult(result.toString());

        getActivity().finish();
    }

    @Override
    public void onProgress(int position) {
        // Positions are milliseconds, compared against durations given in seconds. With a 15 s
        // guaranteed part, 12000 runs the countdown task; 16000 runs SecondProgressTask until
        // guaranteedComplete is set, and ProgressUpdateTask after that. Each task is posted to the
        // UI thread because it touches views.
        if ((getActivity() != null) && (campaign != null) && (!playerEnded)) {

            if (position <= 1000 * this.campaign.getGuaranteedDuration()) {
                getActivity().runOnUiThread(new CountdownTickTask(this, position));
            } else if (!guaranteedComplete) {
                getActivity().runOnUiThread(new SecondProgressTask(this, position));
            } else {
                getActivity().runOnUiThread(new ProgressUpdateTask(this, position));
            }

            // The close button appears once the position reaches the close delay, e.g. a 5 s delay
            // shows it from 5000 ms, but only while the controls are visible, the guarantee is
            // unmet and the campaign does not hide the button.
            if ((position >= 1000 * this.campaign.getCloseButtonDelay()) && (!this.controlsHidden) && (!this.guaranteedComplete)) {
                if (!this.campaign.isCloseButtonHidden()) {
                    closeButton.setVisibility(View.VISIBLE);
                }

                this.controlsHidden = false;
            }
        }

        // Runs even when the activity is gone or playback has ended; trackProgress itself returns
        // early when there is no campaign.
        trackProgress(position);
    }

    /**
     * A null state is stored as ERROR; the activity is finished in both cases.
     */
    public void finishWith(Campaign.State state) {
        if (state != null) {
            SdkInstance.getInstance().setResult(state.toString());
        } else {
            SdkInstance.getInstance().setResult(Campaign.State.ERROR.toString());
        }

        getActivity().finish();
    }

    @Override
    public void onMuteChanged(boolean muted) {
    }


    @Override
    public void onPlaybackComplete() {

        // When the guaranteed part never completed, a position one second past the full duration
        // is pushed through onProgress, e.g. 30 s gives 31000 ms. onCreate keeps the guaranteed
        // duration no longer than the full one, so this skips the countdown branch.
        if (!this.guaranteedComplete) {
            onProgress(1000 * campaign.getDuration()+1000);

            if (getActivity() != null) {
                getActivity().runOnUiThread(new ProgressCompleteTask(this));
            }
        }

        // playerEnded makes onProgress and onPlaybackTick ignore further calls and lets onResume
        // and onCreate route to the landing.
        this.playState = 2;
        this.playerEnded = true;

        TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdVideoComplete, null, this.campaignSettings, "PlayerFragment");

        // Goes to the landing on its own only when the campaign enables auto transition and state
        // is not being saved; otherwise the end screen with the continue control is shown.
        if ((this.campaign != null) && (this.campaign.isPlayerEnableAutoTransition()) && (!saving)) {
            try {
                openLanding();
            } catch (Exception ex) {
                if (getActivity() != null) {
                    ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                }
                // If the landing cannot be opened, the ad still ends as OK; completeWith finishes
                // the activity only when the campaign has a view code.
                this.completeWith(Campaign.State.OK);
            }
        } else {
            timeLeftText.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.GONE);

            if (this.controlsHidden) {
                for (FrameLayout overlay : this.gradientOverlays) {
                    overlay.setVisibility(View.VISIBLE);
                }
                topLabel.setVisibility(View.VISIBLE);

                topLabel.startAnimation(this.fadeInAnim);
                for (FrameLayout overlay : this.gradientOverlays) {
                    overlay.startAnimation(this.fadeInAnim);
                }
            }

            continueLayout.setVisibility(View.VISIBLE);
            continueLayout.startAnimation(this.fadeInAnim);
            this.controlsHidden = false;
        }

        // Controls stay on screen after the end, so no auto-hide may remain pending.
        if (this.handler != null) {
            this.handler.removeCallbacks(controlsTimeoutTask);
        }
    }

    @Override
    public void onPlaybackTick(int position) {

        // Toggles the controls at the given position, and does nothing once playback has ended so
        // the end screen stays as shown.
        if (!playerEnded) {
            toggleControls(position);
        }
    }


    ImageButton playPauseButton;

    RelativeLayout continueLayout;
    ImageButton closeButton;

    TextView timeLeftText;
    TextView topLabel;
    /**
     * Three gradient frames bound in bindViews; they fade in and out together with the top label.
     */
    FrameLayout[] gradientOverlays;

    private TextView continueText;

    private final int fadeOutAnimRes = R.anim.vc__fade_out;
    private final int fadeInAnimRes = R.anim.vc__fade_in;

    /**
     * Loaded in setupPlayer with a FadeOutListener attached; the same instance is started on
     * several views at once, while fadeInAnim has no listener.
     */
    Animation fadeOutAnim;
    private Animation fadeInAnim;

    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private final int playImageRes = R.drawable.vc_play_image;
    private final int pauseImageRes = R.drawable.vc_pause_image;

    /**
     * Set by onGuaranteedComplete and reset to false in setupPlayer; switches the UI from
     * countdown and close button to the continue control.
     */
    boolean guaranteedComplete;
    boolean controlsHidden;
    /**
     * Keeps the play tracker from firing on the first start, so AdVideoPlay reports only resumes
     * after a pause.
     */
    private boolean firstPlay = true;
    private boolean playerEnded = false;

    /**
     * Highest non-quartile percentage already sent as a ProgressXX tracker, so each value is sent
     * once and a lower value never is; the quartile strings bypass it.
     */
    private int maxReportedPercent = 0;
    private int maxGuaranteedPercent = 0;
    /**
     * Last formatted percentage, so repeated positions that round to the same value send nothing.
     */
    private String lastPercent = "";
    private String lastGuaranteedPercent = "";

    /**
     * Created in setupPlayer, hence null before it and when no campaign was given; every use
     * checks for null.
     */
    Handler handler;
    private Runnable controlsTimeoutTask;

    ProgressBar progressBar;

    /**
     * Created in onCreate only when both mute and unmute tracker URLs exist; registered in
     * onResume and unregistered in onPause.
     */
    private VolumeReceiver volumeReceiver = null;

    /**
     * Pattern "#" formats with no decimals, rounding half-even by default: 24.6 gives "25", 24.5
     * gives "24" and 25.5 gives "26".
     */
    private final DecimalFormat percentFormat = new DecimalFormat("#");

    private VideoPlayerFragment playerWorker;

    /**
     * Both objects go into the arguments under the keys onCreate reads back, so they outlive
     * recreation of the fragment.
     */
    public static PlayerFragment newInstance(Campaign campaign, SettingsApp settings) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable("campaign", campaign);
        args.putSerializable("settings", settings);
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        this.progressBar = view.findViewById(R.id.vc__progress_bar);
        this.playPauseButton = view.findViewById(R.id.vc_play_pause_imageview);
        this.timeLeftText = view.findViewById(R.id.vc__time_left_textview);
        this.continueText = view.findViewById(R.id.vc__player_continue_textview);
        this.continueLayout = view.findViewById(R.id.vc__player_continue);
        this.closeButton = view.findViewById(R.id.vc__player_top_imageview);
        this.topLabel = view.findViewById(R.id.vc__player_top_textview);

        this.gradientOverlays = new FrameLayout[]{view.findViewById(R.id.vc__gradient_overlay_child1),
                view.findViewById(R.id.vc__gradient_overlay_child2),
                view.findViewById(R.id.vc__gradient_overlay_child3)};

        // AutoSizeHelper is applied to the top label only on API 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AutoSizeHelper.create(topLabel);
        }
    }

    /**
     * Converts the position into a whole percentage of the full duration and fires the matching
     * tracker. With a 20 s video, 5000 ms is 25 and fires the first-quartile tracker; 3000 ms is
     * 15 and fires ProgressXX with "15" if 15 exceeds maxReportedPercent.
     */
    private void trackProgress(final int currentPos) {
        if (this.campaign == null) {
            return;
        }

        // The 1000D factor forces floating-point division, so 4900 / 20000 gives 24.5 and not 0.
        double percent = (currentPos / (1000D * this.campaign.getDuration())) * 100F;
        final String curPercentStr = percentFormat.format(percent);

        if (!this.lastPercent.equals(curPercentStr)) {
            this.lastPercent = curPercentStr;

            switch (curPercentStr) {
                case "25":
                    TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoFirstQuartile, null, campaignSettings, "PlayerFragment");
                    break;
                case "50":
                    TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoMidpoint, null, campaignSettings, "PlayerFragment");
                    break;
                case "75":
                    TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoThirdQuartile, null, campaignSettings, "PlayerFragment");
                    break;
                default:
                    if (maxReportedPercent < Integer.parseInt(curPercentStr)) {
                        maxReportedPercent = Integer.parseInt(curPercentStr);
                        TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoProgressXX, curPercentStr, campaignSettings, "PlayerFragment");
                    }
                    break;
            }
        }
    }

    /**
     * Same scheme as trackProgress, measured against the guaranteed duration and firing the
     * guaranteed tracker types with their own last and max values.
     */
    final void trackGuaranteedProgress(int currentPos) {
        if (this.campaign == null) {
            return;
        }

        double percent = (currentPos / (1000D * this.campaign.getGuaranteedDuration())) * 100F;
        final String curPercentStr = percentFormat.format(percent);

        if (!this.lastGuaranteedPercent.equals(curPercentStr)) {
            this.lastGuaranteedPercent = curPercentStr;

            switch (curPercentStr) {
                case "25":
                    TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoGuaranteedFirstQuartile, null, campaignSettings, "PlayerFragment");
                    break;
                case "50":
                    TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoGuaranteedMidpoint, null, campaignSettings, "PlayerFragment");
                    break;
                case "75":
                    TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoGuaranteedThirdQuartile, null, campaignSettings, "PlayerFragment");
                    break;
                default:
                    if (maxGuaranteedPercent < Integer.parseInt(curPercentStr)) {
                        maxGuaranteedPercent = Integer.parseInt(curPercentStr);
                        TrackerSender.sendTrackers(SdkInstance.getInstance(), campaign, Campaign.TrackersType.AdVideoGuaranteedProgressXX, curPercentStr, campaignSettings, "PlayerFragment");
                    }
                    break;
            }
        }
    }

    /**
     * Auto-hide delay in milliseconds: the campaign's value wins unless it is -1, then the
     * settings' value unless it is 0, else 5000. A campaign value of 3 gives 3000.
     */
    private int getControlsDelay() {
        int delay;
        if (this.campaign != null && this.campaign.getPlayerAutoHideControlsDelay() != -1) {
            delay = 1000 * this.campaign.getPlayerAutoHideControlsDelay();
        } else if (this.campaignSettings != null && this.campaignSettings.getPlayerAutoHideControlsDelay() != 0) {
            delay = 1000 * this.campaignSettings.getPlayerAutoHideControlsDelay();
        } else {
            delay = 5000;
        }
        return delay;
    }

    /**
     * Flips the controls between shown and hidden. Hiding cancels the timer and fades views out,
     * fading the close button only once it is due and not hidden by the campaign. Showing fades
     * views in, sets them visible and may rearm the timer.
     */
    final void toggleControls(int currentPos) {

        if (this.campaign == null) {
            return;
        }

        if (!controlsHidden) {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.controlsTimeoutTask);
            }

            if (!this.guaranteedComplete) {
                this.timeLeftText.startAnimation(this.fadeOutAnim);
                if ((1000 * this.campaign.getCloseButtonDelay() < currentPos) && (!this.campaign.isCloseButtonHidden())) {
                    closeButton.startAnimation(this.fadeOutAnim);
                }
            }

            topLabel.startAnimation(this.fadeOutAnim);
            playPauseButton.startAnimation(this.fadeOutAnim);
            controlsHidden = true;

            if (guaranteedComplete) {
                // After the guarantee the continue control replaces the countdown, so it fades
                // with the other controls.
                this.continueLayout.startAnimation(this.fadeOutAnim);
            }

            for (FrameLayout overlay : this.gradientOverlays) {
                overlay.startAnimation(this.fadeOutAnim);
            }

        } else {
            topLabel.startAnimation(this.fadeInAnim);
            for (FrameLayout overlay : this.gradientOverlays) {
                overlay.startAnimation(this.fadeInAnim);
            }
            playPauseButton.startAnimation(this.fadeInAnim);
            // The close button comes back only before the guarantee, after its delay and when the
            // campaign does not hide it, matching the hide branch.
            if ((!this.guaranteedComplete) && (1000 * this.campaign.getCloseButtonDelay() < currentPos) && (!this.campaign.isCloseButtonHidden())) {
                closeButton.startAnimation(this.fadeInAnim);
                closeButton.setVisibility(View.VISIBLE);
            }
            if (!this.guaranteedComplete) {
                this.timeLeftText.startAnimation(this.fadeInAnim);
                this.timeLeftText.setVisibility(View.VISIBLE);
            } else {
                continueLayout.startAnimation(this.fadeInAnim);
                continueLayout.setVisibility(View.VISIBLE);
            }
            playPauseButton.setVisibility(View.VISIBLE);
            topLabel.setVisibility(View.VISIBLE);
            for (FrameLayout overlay : this.gradientOverlays) {
                overlay.setVisibility(View.VISIBLE);
            }

            // Auto-hide is rearmed only during the guaranteed part and when playState is not 0;
            // with a 15 s guarantee, controls shown at 16000 ms stay until toggled.
            if ((currentPos < 1000 * this.campaign.getGuaranteedDuration())
                    && (this.handler != null)
                    && (this.playState != 0)) {

                this.handler.postDelayed(this.controlsTimeoutTask, getControlsDelay());
            }
            controlsHidden = false;
        }
    }

    /**
     * Called from onCreateView only when a campaign exists. Loads drawables and animations, fills
     * the texts, sizes the progress bar, resets the flags, registers click listeners, creates the
     * handler and schedules the first auto-hide.
     */
    private void setupPlayer() {

        this.pauseDrawable = getResources().getDrawable(this.pauseImageRes);
        this.playDrawable = getResources().getDrawable(this.playImageRes);

        this.fadeInAnim = AnimationUtils.loadAnimation(getActivity(), this.fadeInAnimRes);
        this.fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), this.fadeOutAnimRes);
        this.fadeOutAnim.setAnimationListener(new FadeOutListener(this));

        if ((this.campaignSettings != null) && (this.continueText != null)) {
            this.continueText.setText(this.campaignSettings.getTranslation("android_player_button_continue"));
        }

        this.progressBar.setProgress(0);
        // Maximum in milliseconds to match the worker's positions; a 15 s guarantee gives 15000.
        // The countdown text below starts at the whole seconds.
        this.progressBar.setMax(1000 * this.campaign.getGuaranteedDuration());

        this.timeLeftText.setText(String.valueOf(this.campaign.getGuaranteedDuration()));

        // When the worker has already reported playing, the pause icon is shown at once.
        if (this.playState == 1) {
            playPauseButton.setImageDrawable(pauseDrawable);
        }

        if (this.campaignSettings != null) {
            this.topLabel.setText(this.campaignSettings.getTranslation("android_player_label_watch"));
        } else {
            // Fallback label used only when no settings object is available for translation.
            this.topLabel.setText("Watch the video");
        }

        this.guaranteedComplete = false;
        this.controlsHidden = false;

        this.playPauseButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.continueLayout.setOnClickListener(this);

        this.handler = new Handler();
        this.controlsTimeoutTask = new ControlsTimeoutTask(this);
        this.handler.postDelayed(this.controlsTimeoutTask, getControlsDelay());

        if (this.campaign.isCloseButtonHidden()) {
            this.closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null state finishes with ERROR and a non-OK state finishes with that state. OK stores the
     * result and validated result and finishes only when the campaign has a view code; without
     * one, nothing happens.
     */
    public void completeWith(Campaign.State state) {

        if (state == null) {
            this.finishWith(Campaign.State.ERROR);
        } else if (state.equals(Campaign.State.OK)) {
            if ((this.campaign != null) && (this.campaign.getViewCode() != null)) {

                SdkInstance.getInstance().setResult(state.toString());
                SdkInstance.getInstance().setValidatedResult(state.toString());
                getActivity().finish();
            }
        } else {
            this.finishWith(state);
        }
    }

    @Override
    public void onPlayerError() {
        // Reports the failure to analytics only when every value the message needs is present,
        // then fires the error tracker, passes the campaign to ManageFile.deleteTruncatedVideo and
        // finishes with ERROR.
        this.result = Campaign.State.ERROR;

        if (this.campaignSettings != null && this.campaignSettings.getAnalyticsErrorLogCode() != null && this.campaign != null && SdkInstance.getInstance() != null
                && SdkInstance.getInstance().getUserInfos() != null
                && SdkInstance.getInstance().getUserInfos().getAppName() != null) {
            Analytics.sendEvent(Analytics.EventType.ERROR, Analytics.EventCategory.Error, this.campaignSettings.getAnalyticsErrorLogCode(),
                    "1505 : Player error",
                    "PlayerFragment - " + (SdkInstance.getInstance().getGameCode() != null ? SdkInstance.getInstance().getGameCode() : "") + " - " + android.os.Build.MODEL + " - " + Build.VERSION.SDK_INT
                            + " - " + this.campaign.getCampaignCode() + " - " + this.campaign.getVideoFileName(), SdkInstance.getInstance().getUserInfos().getAppName());
        }

        TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdError, null, this.campaignSettings, "PlayerFragment");

        if (campaign != null) {
            ManageFile.deleteTruncatedVideo(SdkInstance.getInstance().getContext(), campaign);
        }

        this.finishWith(result);
    }

    @Override
    public void onPlayStateChanged(int state) {

        // State 1 is playing; any other value is handled as paused.
        this.playState = state;

        if (state == 1) {
            if (this.playPauseButton != null) {
                this.playPauseButton.setImageDrawable(this.pauseDrawable);
            }

            // The play tracker is skipped on the first start because that start is not a resume.
            if ((campaignSettings != null) && (campaign != null) && (!firstPlay)) {
                TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdVideoPlay, null, this.campaignSettings, "PlayerFragment");
            }

            this.firstPlay = false;
            if (this.handler != null) {
                // While playing the auto-hide timer runs; in the paused branch it is cancelled so
                // controls stay visible.
                this.handler.postDelayed(this.controlsTimeoutTask, this.getControlsDelay());
            }
        } else {

            if (this.playPauseButton != null) {
                this.playPauseButton.setImageDrawable(this.playDrawable);
            }

            if ((campaignSettings != null) && (campaign != null)) {
                TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdVideoPause, null, this.campaignSettings, "PlayerFragment");
            }

            if (this.handler != null) {
                this.handler.removeCallbacks(this.controlsTimeoutTask);
            }
        }
    }

    /**
     * The icon switches to play before the worker is asked; the return value is the worker's, so
     * callers learn whether anything was paused. Needs playerWorker to be set.
     */
    public boolean requestPause() {

        this.playPauseButton.setImageDrawable(this.playDrawable);
        return this.playerWorker.pauseIfPlaying();
    }

    public void requestResume() {

        this.playPauseButton.setImageDrawable(this.pauseDrawable);
        this.playerWorker.resumeIfPaused();
    }

    /**
     * Dispatches on the view id: close cancels the ad, continue opens the landing, and play/pause
     * either toggles playback or, once the video has ended after its guarantee, opens the landing.
     */
    public void onClick(View view) {
        if (view.getId() == closeButton.getId()) {
            onUserCancel();
        } else if (view.getId() == continueLayout.getId()) {
            try {
                openLanding();
            } catch (Exception ex) {
                if (getActivity() != null) {
                    ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                }
                this.completeWith(Campaign.State.OK);
            }
        } else if (view.getId() == playPauseButton.getId()) {
            if (this.guaranteedComplete && this.playerEnded) {
                try {
                    openLanding();
                } catch (Exception ex) {
                    if (getActivity() != null) {
                        ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                    }
                    this.completeWith(Campaign.State.OK);
                }
            } else if (this.playerWorker != null) {

                this.playerWorker.togglePlayback();
            }
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Cleared here and in onResume so a new instance does not start with the automatic
        // transition blocked.
        this.saving = false;

        if (getArguments() != null) {
            this.campaign = (Campaign) this.getArguments().getSerializable("campaign");
            this.campaignSettings = (SettingsApp) this.getArguments().getSerializable("settings");
            // The impression tracker fires only on first creation, not when restored from saved
            // state.
            if (bundle == null) {
                TrackerSender.sendTrackers(SdkInstance.getInstance(), this.campaign, Campaign.TrackersType.AdImpression, null, this.campaignSettings, "PlayerFragment");
            }

            if (this.campaign != null) {

                if ((this.campaign.getTrackerUrls(Campaign.TrackersType.AdVideoVolumeUnmute) != null) && (this.campaign.getTrackerUrls(Campaign.TrackersType.AdVideoVolumeMute) != null)) {

                    this.volumeReceiver = new VolumeReceiver(this.campaign, this.campaignSettings);
                }
            }
        }

        // Shrinks the campaign duration to the file's real length, rounded up: metadata "12400"
        // against a 15 s campaign gives ceil(12.4) = 13. A missing file, absent metadata or parse
        // error is logged and the duration kept.
        try {
            File path = this.getActivity().getDir(ManageFile.DirectoryName.vc_videos.toString(), Context.MODE_PRIVATE);
            File vidFile = new File(path, this.campaign.getVideoFileName());
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(vidFile.getAbsolutePath());

            String metaDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            int duration = Integer.parseInt(metaDuration);
            if (duration < (this.campaign.getDuration()) * 1000) {
                this.campaign.setDuration((int) Math.ceil(duration / 1000.0));
            }
        } catch (Exception ex) {
            Logger.log(false, "PlayerFragment", "Retrieving video duration error : " + ex.getMessage(), Logger.LOG_STATE.LOG_ERROR);
        }

        if (this.campaign != null) {
            // Full-view campaigns, and campaigns shorter than their guarantee, get a guaranteed
            // duration equal to the full one; e.g. 13 s with a 15 s guarantee becomes 13.
            if ((this.campaign.isFullViewRequired()) || (this.campaign.getDuration() < this.campaign.getGuaranteedDuration())) {
                this.campaign.setGuaranteedDuration(this.campaign.getDuration());
            }
        }

        // True only when this same instance already saw playback complete, since the field starts
        // false and onCreateView restores it later.
        if (this.playerEnded) {
            try {
                openLanding();
            } catch (Exception ex) {
                if (getActivity() != null) {
                    ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                }
                this.completeWith(Campaign.State.OK);
            }
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.vc__fragment_player, container, false);

        // Restores the ended flag so onResume can route a finished video straight to the landing.
        if (savedInstanceState != null) {
            this.playerEnded = savedInstanceState.getBoolean("player_ended");
        }
        bindViews(view);
        if (this.campaign != null) {
            setupPlayer();
        }

        File path = getActivity().getDir(ManageFile.DirectoryName.vc_videos.name(), Context.MODE_PRIVATE);
        File list[] = path.listFiles();

        if (this.campaign != null) {
            // Matches a file when both names are equal after dropping a resolution suffix, e.g.
            // "clip720p.mp4" and "clip1080p.mp4" both become "clip".
            for (File vid : list) {

                // compare file names without their resolution suffix
                String name = vid.getName();
                String filename = name.replaceAll("[0-9]{1,}p.mp4$", "");
                String neededFile = campaign.getVideoFileName().replaceAll("[0-9]{1,}p.mp4$", "");
                if (filename.equals(neededFile)) {

                    FragmentManager fragManager = getActivity().getSupportFragmentManager();
                    // An existing worker found by tag is reused, so recreating the view reattaches
                    // to the running player instead of starting another.
                    this.playerWorker = (VideoPlayerFragment) (fragManager.findFragmentByTag("player_worker_fragment"));
                    if (this.playerWorker == null) {
                        playerWorker = VideoPlayerFragment.newInstance(vid.getAbsolutePath(), campaign);
                        fragManager.beginTransaction().add(playerWorker, "player_worker_fragment").commit();
                    }

                    // Set on both reused and new workers so callbacks reach this instance.
                    playerWorker.setListener(this);
                    // Another resolution of the same video would add a second worker before this
                    // commit runs, so the first match is played.
                    break;
                }
            }

            // The root view takes focus so its key listener receives the back key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();

            view.setOnKeyListener(this);
            this.orientation = getResources().getConfiguration().orientation;

        } else {
            // Without a campaign nothing can play: the error path finishes the activity and no
            // view is returned.
            this.onPlayerError();
            view = null;
        }

        return view;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Consumes the back key once the guarantee is met or while the close button is gone, so
        // back then does nothing; in other states and for other keys the event passes on.
        return ((keyCode == KeyEvent.KEYCODE_BACK) && (this.guaranteedComplete || (closeButton.getVisibility() == View.GONE)));
    }

    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; the receiver is only received while the
        // fragment is resumed.
        if ((this.volumeReceiver != null) && (getActivity() != null)) {
            getActivity().unregisterReceiver(this.volumeReceiver);
        }
    }

    public void onResume() {
        super.onResume();

        if (this.volumeReceiver != null) {

            IntentFilter filter = new IntentFilter();

            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            if (getActivity() != null) {
                getActivity().registerReceiver(this.volumeReceiver, filter);
            }
        }
        this.saving = false;

        // An ended video goes to the landing here when it was to go there by itself, or when the
        // view was recreated; a shown continue control waits for the user's tap.
        if (playerEnded && (campaign.isPlayerEnableAutoTransition() || continueLayout.getVisibility() != View.VISIBLE)) {
            try {
                openLanding();
            } catch (Exception ex) {
                if (getActivity() != null) {
                    ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                }
                this.completeWith(Campaign.State.OK);
            }
        }
    }

    public void onSaveInstanceState(Bundle bundle) {

        // Set before super so a completion arriving during the save does not commit a transaction.
        this.saving = true;

        super.onSaveInstanceState(bundle);

        // Lets onCreateView tell a recreated player that the video already ended.
        bundle.putBoolean("player_ended", this.playerEnded);
    }
}
