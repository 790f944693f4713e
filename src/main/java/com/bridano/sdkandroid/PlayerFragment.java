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

import com.bridano.sdkandroid.core.AdCampaign;
import com.bridano.sdkandroid.core.AdCampaign.AdEvent;
import com.bridano.sdkandroid.core.AdCampaign.AdResult;
import com.bridano.sdkandroid.core.BaseFragment;
import com.bridano.sdkandroid.core.CampaignSettings;
import com.bridano.sdkandroid.core.ErrorHandler;
import com.bridano.sdkandroid.core.EventTracker;
import com.bridano.sdkandroid.core.FileStorage;
import com.bridano.sdkandroid.core.RemoteLogger;
import com.bridano.sdkandroid.core.SdkConfig;
import com.bridano.sdkandroid.core.SdkLogger;
import com.bridano.sdkandroid.core.SdkManager;
import com.bridano.sdkandroid.core.VolumeReceiver;

import java.io.File;
import java.text.DecimalFormat;

public class PlayerFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, PlaybackListener {

    private int orientation;
    private boolean saving;

    @Override
    public void onConfigurationChanged(Configuration paramConfiguration) {
        super.onConfigurationChanged(paramConfiguration);
        int i = paramConfiguration.orientation;

        // Configuration changes also fire for reasons other than rotation; the worker is told only
        // when the orientation really differs.
        if (i != orientation) {
            if (this.playerWorker != null) {
                this.playerWorker.orientationChanged();
            }
            orientation = i;
        }
    }

    /**
     * This is -1 until the player reports a state. A value of 1 means playing, and any other
     * reported value is handled as not playing. 2 is set on completion.
     */
    private int playState = -1;

    /**
     * This swaps the countdown and close button for the continue control. It also shows the
     * controls again if they were hidden and rearms the auto-hide timer.
     */
    final void onGuaranteedComplete(int currentPos) {
        this.guaranteedComplete = true;

        trackGuaranteedProgress(currentPos);

        EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdVideoGuaranteedComplete, null, this.settings, "PlayerFragment");

        timeLeftText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        if (handler != null) {
            handler.removeCallbacks(progressTask);
        }

        if (controlsHidden) {
            FrameLayout[] arrayOfFrameLayout = this.gradientOverlays;
            int j = arrayOfFrameLayout.length;
            for (int i = 0; i < j; ++i) {
                FrameLayout localFrameLayout = arrayOfFrameLayout[i];
                localFrameLayout.setVisibility(View.VISIBLE);
            }
            topLabel.setVisibility(View.VISIBLE);

            topLabel.startAnimation(this.fadeInAnim);
            FrameLayout[] arrayOfFrameLayout1 = this.gradientOverlays;
            int k = arrayOfFrameLayout1.length;
            for (int i = 0; i < k; ++i) {
                FrameLayout localFrameLayout = arrayOfFrameLayout1[i];
                localFrameLayout.startAnimation(this.fadeInAnim);
            }
        }

        continueLayout.setVisibility(View.VISIBLE);
        continueLayout.startAnimation(this.fadeInAnim);

        if (this.handler != null) {
            this.handler.postDelayed(this.progressTask, getControlsDelay());
        }
        controlsHidden = false;
    }

    private AdResult result = AdResult.OK;

    private void openLanding() {

        if (this.settings != null && this.settings.getErrorReportId() != null && AdManager.getCurrent() != null
                && AdManager.getCurrent().getConfiguration() != null
                && AdManager.getCurrent().getConfiguration().getReportTarget() != null) {
            RemoteLogger.send(RemoteLogger.ReportType.VIEWLANDING, null, this.settings.getViewReportId(),
            null, null, AdManager.getCurrent().getConfiguration().getReportTarget());
        }

        // The player is stopped before its fragment is replaced, and the result is stored before
        // the transaction.
        if (this.playerWorker != null) {
            this.playerWorker.stop();
        }

        SdkManager.getInstance().setResult(result.toString());

        FragmentTransaction localfm = getFragmentManager().beginTransaction();

        localfm.setCustomAnimations(this.fadeInAnimRes, this.fadeOutAnimRes).b(this).b(ResourceIds.Id.vc__container, LandingFragment.newInstance(this.campaign, this.settings), "landingFragment").addToBackStack("landingFragment")
            .b();

        EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdVideoGuaranteedValidate, null, this.settings, "PlayerFragment");
    }

    @Override
    public void onUserCancel() {
        EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdUserCancel, null, this.settings, "PlayerFragment");

        this.result = AdResult.CANCEL;

        SdkManager.getInstance().setResult(result.toString());

        getActivity().finish();
    }

    @Override
    public void onProgress(int paramInt) {
        // Positions are in ms. Up to the guaranteed duration the countdown runs; past it, the
        // first tick before guaranteedComplete is set takes the middle branch, and later ticks
        // take the last branch.
        if ((getActivity() != null) && (campaign != null) && (!playerEnded)) {

            if (paramInt <= 1000 * this.campaign.getGuaranteedDuration()) {
                getActivity().runOnUiThread(new CountdownTickTask(this, paramInt));
            } else if (!guaranteedComplete) {
                getActivity().runOnUiThread(new SecondProgressTask(this, paramInt));
            } else {
                getActivity().runOnUiThread(new ProgressCompleteTask(this, paramInt));
            }

            // The close button appears once the position reaches closeButtonDelay seconds, for
            // example 5000 ms for a delay of 5, unless the campaign hides it.
            if ((paramInt >= 1000 * this.campaign.getCloseButtonDelay()) && (!this.controlsHidden) && (!this.guaranteedComplete)) {
                if (!this.campaign.isCloseButtonHidden()) {
                    closeButton.setVisibility(View.VISIBLE);
                }

                this.controlsHidden = false;
            }
        }

        // Tracking runs even after playback ends or without an activity, so the synthetic end
        // position is still reported.
        trackProgress(paramInt);
    }

    /**
     * A null result is recorded as ERROR before the activity closes.
     */
    public void finishWith(AdResult paramResult) {
        if (paramResult != null) {
            SdkManager.getInstance().setResult(paramResult.toString());
        } else {
            SdkManager.getInstance().setResult(AdResult.ERROR.toString());
        }

        getActivity().finish();
    }

    @Override
    public void onMuteChanged(boolean paramBoolean) {
    }


    @Override
    public void onPlaybackComplete() {

        if (!this.guaranteedComplete) {
            // This synthetic position is one second past the full duration, so it lands beyond the
            // guaranteed window and drives progress tracking past 100%. For example, a 30 s
            // duration sends 31000 ms, which reports "103". It must run before playerEnded is set,
            // because onProgress ignores positions once playback has ended.
            onProgress(1000 * campaign.getDuration()+1000);

            if (getActivity() != null) {
                getActivity().runOnUiThread(new ControlsTimeoutTask(this));
            }
        }

        this.playState = 2;
        this.playerEnded = true;

        EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdVideoComplete, null, this.settings, "PlayerFragment");

        // The landing is opened here only while state is not being saved, because openLanding
        // begins a fragment transaction. If state was saved, onResume opens the landing instead,
        // since playerEnded is true by then.
        if ((this.campaign != null) && (this.campaign.isLandingEnabled()) && (!saving)) {
            try {
                openLanding();
            } catch (Exception ex) {
                if (getActivity() != null) {
                    ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                }
                this.completeWith(AdResult.OK);
            }
        } else {
            timeLeftText.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.GONE);

            if (this.controlsHidden) {
                FrameLayout[] arrayOfFrameLayout = this.gradientOverlays;
                int j = arrayOfFrameLayout.length;
                for (int i = 0; i < j; ++i) {
                    FrameLayout localFrameLayout = arrayOfFrameLayout[i];
                    localFrameLayout.setVisibility(View.VISIBLE);
                }
                topLabel.setVisibility(View.VISIBLE);

                topLabel.startAnimation(this.fadeInAnim);
                FrameLayout[] arrayOfFrameLayout1 = this.gradientOverlays;
                int k = arrayOfFrameLayout1.length;
                for (int i = 0; i < k; ++i) {
                    FrameLayout localFrameLayout = arrayOfFrameLayout1[i];
                    localFrameLayout.startAnimation(this.fadeInAnim);
                }
            }

            continueLayout.setVisibility(View.VISIBLE);
            continueLayout.startAnimation(this.fadeInAnim);
            this.controlsHidden = false;
        }

        if (this.handler != null) {
            this.handler.removeCallbacks(progressTask);
        }
    }

    @Override
    public void onPlaybackTick(int paramInt) {

        // Ticks toggle the controls only until playback ends.
        if (!playerEnded) {
            toggleControls(paramInt);
        }
    }


    ImageButton playPauseButton;

    RelativeLayout continueLayout;
    ImageButton closeButton;

    TextView timeLeftText;
    TextView topLabel;
    FrameLayout[] gradientOverlays;

    private TextView continueText;

    private final int fadeOutAnimRes = ResourceIds.Anim.vc__fade_out;
    private final int fadeInAnimRes = ResourceIds.Anim.vc__fade_in;

    Animation fadeOutAnim;
    private Animation fadeInAnim;

    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private final int playImageRes = ResourceIds.Drawable.vc_play_image;
    private final int pauseImageRes = ResourceIds.Drawable.vc_pause_image;

    boolean guaranteedComplete;
    boolean controlsHidden;
    private boolean firstPlay = true;
    private boolean playerEnded = false;

    private int maxReportedPercent = 0;
    private int maxGuaranteedPercent = 0;
    private String lastPercent = "";
    private String lastGuaranteedPercent = "";

    Handler handler;
    private Runnable progressTask;

    ProgressBar progressBar;

    private VolumeReceiver volumeReceiver = null;

    private final DecimalFormat percentFormat = new DecimalFormat("#");

    private VideoPlayerFragment playerWorker;

    /**
     * Campaign and settings travel as Serializable arguments so they survive fragment recreation.
     */
    public static PlayerFragment newInstance(AdCampaign paramAdCampaign, CampaignSettings paramCampaignSettings) {
        PlayerFragment localPlayerFragment = new PlayerFragment();
        Bundle localBundle = new Bundle();
        localBundle.putSerializable("campaign", paramAdCampaign);
        localBundle.putSerializable("settings", paramCampaignSettings);
        localPlayerFragment.setArguments(localBundle);
        return localPlayerFragment;
    }

    private void bindViews(View paramView) {
        this.progressBar = ((ProgressBar) paramView.findViewById(ResourceIds.Id.vc__progress_bar));
        this.playPauseButton = ((ImageButton) paramView.findViewById(ResourceIds.Id.vc_play_pause_imageview));
        this.timeLeftText = ((TextView) paramView.findViewById(ResourceIds.Id.vc__time_left_textview));
        this.continueText = ((TextView) paramView.findViewById(ResourceIds.Id.vc__player_continue_textview));
        this.continueLayout = ((RelativeLayout) paramView.findViewById(ResourceIds.Id.vc__player_continue));
        this.closeButton = ((ImageButton) paramView.findViewById(ResourceIds.Id.vc__player_top_imageview));
        this.topLabel = ((TextView) paramView.findViewById(ResourceIds.Id.vc__player_top_textview));

        this.gradientOverlays = new FrameLayout[]{(FrameLayout) paramView.findViewById(ResourceIds.Id.vc__gradient_overlay_child1),
                (FrameLayout) paramView.findViewById(ResourceIds.Id.vc__gradient_overlay_child2),
                (FrameLayout) paramView.findViewById(ResourceIds.Id.vc__gradient_overlay_child3)};

        if (Build.VERSION.SDK_INT >= 11) {
            AutoSizeHelper.apply(topLabel);
        }
    }

    private void trackProgress(final int currentPos) {
        if (this.campaign == null) {
            return;
        }

        // The position in ms is turned into a whole percentage of the full duration.
        // DecimalFormat("#") rounds to an integer, so 7500 ms of 30 s gives "25", which is the
        // first quartile. Only consecutive repeats are suppressed by lastPercent. A quartile fires
        // only if some tick rounds exactly to it.
        double percent = (currentPos / (1000D * this.campaign.getDuration())) * 100F;
        final String curPercentStr = percentFormat.format(percent);

        if (!this.lastPercent.equals(curPercentStr)) {
            this.lastPercent = curPercentStr;

            switch (curPercentStr) {
                case "25":
                    EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoFirstQuartile, null, settings, "PlayerFragment");
                    break;
                case "50":
                    EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoMidpoint, null, settings, "PlayerFragment");
                    break;
                case "75":
                    EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoThirdQuartile, null, settings, "PlayerFragment");
                    break;
                default:
                    // Other percentages are reported only when they exceed the highest one already
                    // sent, so each fires at most once and in rising order.
                    if (maxReportedPercent < Integer.parseInt(curPercentStr)) {
                        maxReportedPercent = Integer.parseInt(curPercentStr);
                        EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoProgressXX, curPercentStr, settings, "PlayerFragment");
                    }
                    break;
            }
        }
    }

    final void trackGuaranteedProgress(int currentPos) {
        if (this.campaign == null) {
            return;
        }

        // Same rule as trackProgress, measured against the guaranteed duration and using its own
        // dedupe state. For example, 5000 ms of a 10 s window gives "50".
        double percent = (currentPos / (1000D * this.campaign.getGuaranteedDuration())) * 100F;
        final String curPercentStr = percentFormat.format(percent);

        if (!this.lastGuaranteedPercent.equals(curPercentStr)) {
            this.lastGuaranteedPercent = curPercentStr;

            switch (curPercentStr) {
                case "25":
                    EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoGuaranteedFirstQuartile, null, settings, "PlayerFragment");
                    break;
                case "50":
                    EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoGuaranteedMidpoint, null, settings, "PlayerFragment");
                    break;
                case "75":
                    EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoGuaranteedThirdQuartile, null, settings, "PlayerFragment");
                    break;
                default:
                    if (maxGuaranteedPercent < Integer.parseInt(curPercentStr)) {
                        maxGuaranteedPercent = Integer.parseInt(curPercentStr);
                        EventTracker.trackEvent(SdkConfig.getContext(), campaign, AdEvent.AdVideoGuaranteedProgressXX, curPercentStr, settings, "PlayerFragment");
                    }
                    break;
            }
        }
    }

    private int getControlsDelay() {
        int i;
        // A campaign value of -1 and a settings value of 0 both mean unset. The result is in ms,
        // for example 3 s gives 3000, and it falls back to 5000.
        if (this.campaign != null && this.campaign.getControlsHideDelay() != -1) {
            i = 1000 * this.campaign.getControlsHideDelay();
        } else if (this.settings != null && this.settings.getControlsHideDelay() != 0) {
            i = 1000 * this.settings.getControlsHideDelay();
        } else {
            i = 5000;
        }
        return i;
    }

    final void toggleControls(int currentPos) {

        if (this.campaign == null) {
            return;
        }

        if (!controlsHidden) {
            if (this.handler != null) {
                this.handler.removeCallbacks(this.progressTask);
            }

            if (!this.guaranteedComplete) {
                this.timeLeftText.startAnimation(this.fadeOutAnim);
                // The close button is faded only once its delay has passed and it is not hidden,
                // matching when onProgress makes it visible.
                if ((1000 * this.campaign.getCloseButtonDelay() < currentPos) && (!this.campaign.isCloseButtonHidden())) {
                    closeButton.startAnimation(this.fadeOutAnim);
                }
            }

            topLabel.startAnimation(this.fadeOutAnim);
            playPauseButton.startAnimation(this.fadeOutAnim);
            controlsHidden = true;

            if (guaranteedComplete) {
                this.continueLayout.startAnimation(this.fadeOutAnim);
            }

            FrameLayout[] arrayOfFrameLayout = this.gradientOverlays;
            int j = arrayOfFrameLayout.length;
            for (int i = 0; i < j; ++i) {
                FrameLayout localFrameLayout = arrayOfFrameLayout[i];
                localFrameLayout.startAnimation(this.fadeOutAnim);
            }

        } else {
            topLabel.startAnimation(this.fadeInAnim);
            FrameLayout[] arrayOfFrameLayout2 = this.gradientOverlays;
            int k = arrayOfFrameLayout2.length;
            for (int i = 0; i < k; ++i) {
                FrameLayout localFrameLayout2 = arrayOfFrameLayout2[i];
                localFrameLayout2.startAnimation(this.fadeInAnim);
            }
            playPauseButton.startAnimation(this.fadeInAnim);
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
            FrameLayout[] arrayOfFrameLayout3 = this.gradientOverlays;
            int l = arrayOfFrameLayout3.length;
            for (int i1 = 0; i1 < l; ++i1) {
                FrameLayout localFrameLayout3 = arrayOfFrameLayout3[i1];
                localFrameLayout3.setVisibility(View.VISIBLE);
            }

            // Auto-hide is rearmed only inside the guaranteed window and when the state is not 0.
            // Once past the window, or at state 0, the controls stay visible.
            if ((currentPos < 1000 * this.campaign.getGuaranteedDuration())
                    && (this.handler != null)
                    && (this.playState != 0)) {

                this.handler.postDelayed(this.progressTask, getControlsDelay());
            }
            controlsHidden = false;
        }
    }

    private void setupPlayer() {

        this.pauseDrawable = getResources().getDrawable(this.pauseImageRes);
        this.playDrawable = getResources().getDrawable(this.playImageRes);

        this.fadeInAnim = AnimationUtils.loadAnimation(getActivity(), this.fadeInAnimRes);
        this.fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), this.fadeOutAnimRes);
        this.fadeOutAnim.setAnimationListener(new FadeOutListener(this));

        if ((this.settings != null) && (this.continueText != null)) {
            this.continueText.setText(this.settings.getText("android_player_button_continue"));
        }

        this.progressBar.setProgress(0);
        // The bar counts ms of the guaranteed window, while the label starts at whole seconds.
        this.progressBar.setMax(1000 * this.campaign.getGuaranteedDuration());

        this.timeLeftText.setText(String.valueOf(this.campaign.getGuaranteedDuration()));

        if (this.playState == 1) {
            playPauseButton.setImageDrawable(pauseDrawable);
        }

        if (this.settings != null) {
            this.topLabel.setText(this.settings.getText("android_player_label_watch"));
        } else {
            this.topLabel.setText("Watch the video");
        }

        // Reset on every view creation, so a recreated view starts with visible controls and the
        // countdown state.
        this.guaranteedComplete = false;
        this.controlsHidden = false;

        this.playPauseButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        this.continueLayout.setOnClickListener(this);

        // This is created on the thread running onCreateView, so posted tasks run on that thread's
        // looper.
        this.handler = new Handler();
        this.progressTask = new ProgressUpdateTask(this);
        this.handler.postDelayed(this.progressTask, getControlsDelay());

        if (this.campaign.isCloseButtonHidden()) {
            this.closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null result finishes as ERROR. OK finishes the activity only when the campaign has
     * validation info. Any other result finishes with that result.
     */
    public void completeWith(AdResult paramResult) {

        if (paramResult == null) {
            this.finishWith(AdResult.ERROR);
        } else if (paramResult.equals(AdResult.OK)) {
            if ((this.campaign != null) && (this.campaign.getValidationInfo() != null)) {

                SdkManager.getInstance().setResult(paramResult.toString());
                SdkManager.getInstance().setValidatedResult(paramResult.toString());
                getActivity().finish();
            }
        } else {
            this.finishWith(paramResult);
        }
    }

    @Override
    public void onPlayerError() {
        this.result = AdResult.ERROR;

        if (this.settings != null && this.settings.getErrorReportId() != null && AdManager.getCurrent() != null
                && AdManager.getCurrent().getConfiguration() != null
                && AdManager.getCurrent().getConfiguration().getReportTarget() != null) {
            RemoteLogger.send(RemoteLogger.ReportType.ERROR, RemoteLogger.ReportSeverity.Error, this.settings.getErrorReportId(),
                    "1505 : Player error",
                    "PlayerFragment - " + (AdManager.getCurrent().getAppId() != null ? AdManager.getCurrent().getAppId() : "") + " - " + android.os.Build.MODEL + " - " + Build.VERSION.SDK_INT
                            + " - " + this.campaign.getId() + " - " + this.campaign.getVideoFileName(), AdManager.getCurrent().getConfiguration().getReportTarget());
        }

        EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdError, null, this.settings, "PlayerFragment");

        // The failure is recorded against this campaign before the activity closes with ERROR.
        FileStorage.recordFailure(SdkManager.getInstance().getContext(), campaign);

        this.finishWith(result);
    }

    @Override
    public void onPlayStateChanged(int state) {

        this.playState = state;

        if (state == 1) {
            if (this.playPauseButton != null) {
                this.playPauseButton.setImageDrawable(this.pauseDrawable);
            }

            // The first switch to playing is not reported as AdVideoPlay; only later resumes are.
            if ((settings != null) && (campaign != null) && (!firstPlay)) {
                EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdVideoPlay, null, this.settings, "PlayerFragment");
            }

            this.firstPlay = false;
            if (this.handler != null) {
                this.handler.postDelayed(this.progressTask, this.getControlsDelay());
            }
        } else {

            if (this.playPauseButton != null) {
                this.playPauseButton.setImageDrawable(this.playDrawable);
            }

            if ((settings != null) && (campaign != null)) {
                EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdVideoPause, null, this.settings, "PlayerFragment");
            }

            // While not playing the auto-hide timer is cancelled, so the controls stay up during a
            // pause.
            if (this.handler != null) {
                this.handler.removeCallbacks(this.progressTask);
            }
        }
    }

    /**
     * This requires playerWorker to be set and returns its pause outcome. The icon switches first
     * either way.
     */
    public boolean requestPause() {

        this.playPauseButton.setImageDrawable(this.playDrawable);
        return this.playerWorker.pause();
    }

    public void requestResume() {

        this.playPauseButton.setImageDrawable(this.pauseDrawable);
        this.playerWorker.resume();
    }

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
                this.completeWith(AdResult.OK);
            }
        } else if (view.getId() == playPauseButton.getId()) {
            // After both the guaranteed part and playback are over, this button acts like
            // continue.
            if (this.guaranteedComplete && this.playerEnded) {
                try {
                    openLanding();
                } catch (Exception ex) {
                    if (getActivity() != null) {
                        ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                    }
                    this.completeWith(AdResult.OK);
                }
            } else if (this.playerWorker != null) {

                this.playerWorker.togglePlayback();
            }
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        this.saving = false;

        if (getArguments() != null) {
            this.campaign = (AdCampaign) this.getArguments().getSerializable("campaign");
            this.settings = (CampaignSettings) this.getArguments().getSerializable("settings");
            // The impression is tracked only on a fresh creation, so a recreation after rotation
            // is not counted twice.
            if (bundle == null) {
                EventTracker.trackEvent(SdkConfig.getContext(), this.campaign, AdEvent.AdImpression, null, this.settings, "PlayerFragment");
            }

            if (this.campaign != null) {

                // The volume receiver is only worth registering when the campaign tracks both mute
                // and unmute.
                if ((this.campaign.getEventTracking(AdEvent.AdVideoVolumeUnmute) != null) && (this.campaign.getEventTracking(AdEvent.AdVideoVolumeMute) != null)) {

                    this.volumeReceiver = new VolumeReceiver(this.campaign, this.settings);
                }
            }
        }

        try {
            File path = this.getActivity().getDir(FileStorage.StorageFolderType.vc_videos.toString(), Context.MODE_PRIVATE);
            File vidFile = new File(path, this.campaign.getVideoFileName());
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(vidFile.getAbsolutePath());

            // The file's real length in ms wins when it is shorter than the campaign's duration,
            // rounded up to whole seconds. For example, 28400 ms against 30 s gives 29 s. A
            // missing file, a null campaign or absent metadata (parseInt of null throws) all end
            // in the catch, and the campaign value is kept.
            int duration = Integer.parseInt(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (duration < (this.campaign.getDuration()) * 1000) {
                this.campaign.setDuration((int) Math.ceil(duration / 1000.0));
            }
        } catch (Exception ex) {
            SdkLogger.log(false, "PlayerFragment", "Retrieving video duration error : " + ex.getMessage(), SdkLogger.LogLevel.LOG_ERROR);
        }

        // This must follow the duration correction: the guaranteed window never exceeds the
        // playable duration, and a full-view campaign guarantees the whole video.
        if (this.campaign != null) {
            if ((this.campaign.isFullViewRequired()) || (this.campaign.getDuration() < this.campaign.getGuaranteedDuration())) {
                this.campaign.setGuaranteedDuration(this.campaign.getDuration());
            }
        }

        if (this.playerEnded) {
            try {
                openLanding();
            } catch (Exception ex) {
                if (getActivity() != null) {
                    ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                }
                this.completeWith(AdResult.OK);
            }
        }
    }


    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle savedInstanceState) {

        View localView = paramLayoutInflater.inflate(ResourceIds.Layout.vc__fragment_player, paramViewGroup, false);

        if (savedInstanceState != null) {
            this.playerEnded = savedInstanceState.getBoolean("player_ended");
        }
        bindViews(localView);
        setupPlayer();

        File path = getActivity().getDir(FileStorage.StorageFolderType.vc_videos.name(), Context.MODE_PRIVATE);
        File list[] = path.listFiles();

        if (this.campaign != null) {
            for (File vid : list) {

                // compare file names without their resolution suffix
                String name = vid.getName();
                // Only the resolution suffix is stripped, so "ad720p.mp4" and "ad480p.mp4" both
                // compare as "ad".
                String filename = name.replaceAll("[0-9]{1,}p.mp4$", "");
                String neededFile = campaign.getVideoFileName().replaceAll("[0-9]{1,}p.mp4$", "");
                if (filename.equals(neededFile)) {

                    FragmentManager fragManager = getActivity().getSupportFragmentManager();
                    // The worker fragment is found by tag, so a recreated view reattaches to the
                    // existing player rather than starting a second one. The listener is reset on
                    // every pass so callbacks reach this instance. If no file matches,
                    // playerWorker stays null.
                    this.playerWorker = (VideoPlayerFragment) (fragManager.findFragmentByTag("player_worker_fragment"));
                    if (this.playerWorker == null) {
                        playerWorker = VideoPlayerFragment.newInstance(vid.getAbsolutePath(), campaign);
                        fragManager.beginTransaction().add(playerWorker, "player_worker_fragment").b();
                    }

                    playerWorker.setPlaybackListener(this);

                }
            }

            // The view needs focus in touch mode to receive key events, so onKey can see the back
            // key.
            localView.setFocusableInTouchMode(true);
            localView.requestFocus();

            localView.setOnKeyListener(this);
            this.orientation = getResources().getConfiguration().orientation;

        } else {
            // Without a campaign there is nothing to play: an error is reported and no view is
            // returned.
            this.onPlayerError();
            localView = null;
        }

        return localView;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Returning true consumes back. Back is swallowed once the guaranteed part is done or
        // while the close button is gone, and passes through otherwise.
        return ((keyCode == KeyEvent.KEYCODE_BACK) && (this.guaranteedComplete || (closeButton.getVisibility() == View.GONE)));
    }

    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume; both require the receiver and an attached
        // activity.
        if ((this.volumeReceiver != null) && (getActivity() != null)) {
            getActivity().unregisterReceiver(this.volumeReceiver);
        }
    }

    public void onResume() {
        super.onResume();

        if (this.volumeReceiver != null) {

            IntentFilter localIntentFilter = new IntentFilter();

            localIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            if (getActivity() != null) {
                getActivity().registerReceiver(this.volumeReceiver, localIntentFilter);
            }
        }
        this.saving = false;

        if (playerEnded) {
            try {
                openLanding();
            } catch (Exception ex) {
                if (getActivity() != null) {
                    ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread().getStackTrace(), campaign);
                }
                this.completeWith(AdResult.OK);
            }
        }
    }

    public void onSaveInstanceState(Bundle bundle) {

        // Set before super so that a completion arriving from now on defers the landing
        // transaction until onResume clears this flag.
        this.saving = true;

        super.onSaveInstanceState(bundle);

        // Restored in onCreateView, so that a recreated fragment whose video already finished goes
        // straight to the landing in onResume.
        bundle.putBoolean("player_ended", this.playerEnded);
    }
}
