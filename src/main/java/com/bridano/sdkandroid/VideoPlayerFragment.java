/*
 * Retained support Fragment that plays one video into the activity's SurfaceView with a
 * MediaPlayer and reports to a PlaybackListener. onStart creates and asynchronously prepares the
 * player. onPrepared starts playback or seeks to a saved position, then starts the
 * PlaybackProgressTask loop. SurfaceCallbackImpl attaches the display once the surface exists.
 * onStop saves the position and releases the player unless the activity is changing configuration.
 * detach switches the lifecycle logic off. The listener, handler, task, running flag and player
 * are package-visible so the helper classes can use them.
 */
package com.bridano.sdkandroid;

import android.Manifest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bridano.sdkandroid.core.Campaign;
import com.bridano.sdkandroid.core.ErrorHandler;
import com.bridano.sdkandroid.core.Logger;
import com.bridano.sdkandroid.core.PermissionUtils;
import com.bridano.sdkandroid.core.SdkInstance;
import com.bridano.sdkandroid.core.TrackerSender;

public class VideoPlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, View.OnTouchListener {

    private LinearLayout gradientOverlay;
    /**
     * Video length in ms, set in onPrepared; touches report positions only below it.
     */
    private int duration;
    private String videoPath;
    /**
     * -1 means play from the start. Otherwise onPrepared seeks here, and onSeekComplete starts
     * playback.
     */
    private int savedPosition = -1;
    /**
     * Set false by a user pause in togglePlayback, so a re-prepared player seeks but stays paused.
     */
    private boolean shouldPlay = true;
    private Campaign campaign;
    /**
     * Cleared only by detach; after that, onCreate, onActivityCreated, onStart and onStop skip
     * their work.
     */
    private boolean enabled = true;
    PlaybackListener listener;
    private SurfaceHolder.Callback surfaceCallback;
    Handler handler;
    Runnable progressTask;
    /**
     * Keeps PlaybackProgressTask rescheduling; cleared when the player is stopped or released.
     */
    boolean running = true;
    MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;

    /**
     * The campaign is optional; without it, onCreate sends no start tracker.
     */
    public static VideoPlayerFragment newInstance(String videoPath, Campaign campaign) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();

        Bundle args = new Bundle();
        args.putString("VIDEO_PATH_KEY", videoPath);
        if (campaign != null) {
            args.putSerializable("AD_VIDEO_START_CAMPAIGN", campaign);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on the activity, not on this fragment's view. Each activity's
        // surface view gets a callback, also after a rotation; onStart adds one only while none
        // is set.
        if (enabled) {
            surfaceView = getActivity().findViewById(R.id.vc__surfaceview);
            gradientOverlay = getActivity().findViewById(R.id.vc__gradient_overlay);
            gradientOverlay.setOnTouchListener(this);
            if (surfaceView != null && surfaceView.getHolder() != null) {
                surfaceCallback = createSurfaceCallback();
                surfaceView.getHolder().addCallback(surfaceCallback);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (listener != null) {
            listener.onPlaybackComplete();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (enabled) {
            // Retained across configuration changes, so the MediaPlayer survives a rotation while
            // onStop skips its release.
            setRetainInstance(true);

            if (getArguments() != null) {
                videoPath = getArguments().getString("VIDEO_PATH_KEY");
                if (getArguments().containsKey("AD_VIDEO_START_CAMPAIGN")) {
                    campaign = (Campaign) getArguments().getSerializable(
                            "AD_VIDEO_START_CAMPAIGN");
                    // The start event is tracked only while settings exist. Otherwise it is
                    // skipped without notice.
                    if (SdkInstance.getInstance() != null
                            && SdkInstance.getInstance().getSettings() != null) {

                        TrackerSender.sendTrackers(SdkInstance.getInstance(),
                                campaign,
                                Campaign.TrackersType.AdVideoStart,
                                null,
                                SdkInstance.getInstance().getSettings(),
                                "PlayerWorkerFragment");
                    }
                }
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (listener != null) {
            listener.onPlayerError();
        }
        // Return true to indicate error was handled
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (surfaceView != null) {
            // Hiding a SurfaceView destroys its surface, so SurfaceCallbackImpl detaches the
            // display; onResume shows it again, which creates a new surface.
            surfaceView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            if (listener != null) {
                listener.onPlayerError();
            }
        } else {
            duration = mediaPlayer.getDuration();

            if (surfaceView != null) {
                applyVideoSize();
            }

            // After onStop saved a position, playback waits for the seek to finish and starts in
            // onSeekComplete.
            if (savedPosition != -1) {
                mediaPlayer.seekTo(savedPosition);
            } else {
                if (shouldPlay) {
                    mediaPlayer.start();
                    if (listener != null) {
                        listener.onPlayStateChanged(1);
                    }
                }
            }

            running = true;
            // A new Handler is made on the calling thread at each prepare; the loop runs until
            // running is cleared.
            handler = new Handler();
            progressTask = new PlaybackProgressTask(this);
            handler.post(progressTask);

            if (listener != null) {
                // Mute is always reported as true to the listener after preparing.
                listener.onMuteChanged(true);
            }
        }
    }

    @Override
    public void onResume() {
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (shouldPlay) {
            mediaPlayer.start();
            if (listener != null) {
                listener.onPlayStateChanged(1);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        
        if (enabled) {
            running = true;
            // A player that survived a rotation is kept. The callback is added only if
            // onActivityCreated did not already set one.
            if (mediaPlayer == null) {
                preparePlayer();
                if (surfaceView != null && surfaceView.getHolder() != null && surfaceCallback == null) {
                    surfaceCallback = createSurfaceCallback();
                    surfaceView.getHolder().addCallback(surfaceCallback);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        
        if (enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // During a configuration change the retained player keeps playing. Otherwise the
                // position is saved and everything is released, so the next onStart rebuilds the
                // player and resumes there.
                if (!getActivity().isChangingConfigurations()) {
                    if (mediaPlayer != null) {
                        savedPosition = mediaPlayer.getCurrentPosition();
                        running = false;
                    } else {
                        savedPosition = -1;
                    }
                    releasePlayer();
                }
            } else {
                if (mediaPlayer != null) {
                    savedPosition = mediaPlayer.getCurrentPosition();
                    running = false;
                } else {
                    savedPosition = -1;
                }
                releasePlayer();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false below lets the touch continue to other handlers.
        v.performClick();

        // gradientOverlay is set in onActivityCreated; it is the only view given this listener.
        if (v.getId() == gradientOverlay.getId()) {
            if (mediaPlayer != null) {
                // Only report positions within the video's duration
                if (mediaPlayer.getCurrentPosition() < duration && listener != null) {
                    listener.onPlaybackTick(mediaPlayer.getCurrentPosition());
                }
            }
        }

        return false;
    }

    final void applyVideoSize() {
        try {
            // Letterboxes to the screen. A 1920x1080 video (1.78) on a 1080x1920 screen (0.56) is
            // wider, so it gets full width and 1080 / 1.78 ≈ 607 px of height. A 1.33 video on a
            // 2400x1080 screen gets 1.33 * 1080 ≈ 1440 px of width and full height.
            float videoProportion = (float) mediaPlayer.getVideoWidth() /
                    (float) mediaPlayer.getVideoHeight();

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            ViewGroup.LayoutParams viewParams = surfaceView.getLayoutParams();
            if (videoProportion > (float) screenWidth / (float) screenHeight) {
                viewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                viewParams.height = (int) (screenWidth / videoProportion);
            } else {
                viewParams.width = (int) (videoProportion * screenHeight);
                viewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            surfaceView.setLayoutParams(viewParams);
        } catch (Exception ex) {
            ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread()
                    .getStackTrace(), campaign);
            if (listener != null) {
                listener.onPlayerError();
            } else {
                getActivity().finish();
            }
        }
    }

    private void preparePlayer() {
        try {
            // prepareAsync returns at once, and onPrepared continues the setup.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getActivity(), Uri.parse(videoPath));
            mediaPlayer.setOnPreparedListener(this);
            // setWakeMode needs the WAKE_LOCK permission, so it is set only when that permission
            // is granted.
            if (PermissionUtils.hasPermission(Manifest.permission.WAKE_LOCK, getActivity())) {
                mediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);
            }
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Logger.log(false, "PlayerWorkerFragment", ex.getMessage(),
                    Logger.LOG_STATE.LOG_ERROR);
            ErrorHandler.forActivity(getActivity()).handle(ex, Thread.currentThread()
                    .getStackTrace(), campaign);
            if (listener != null) {
                listener.onPlayerError();
            } else {
                getActivity().finish();
            }
        }
    }

    private void releasePlayer() {
        // Stop, reset and release in turn, then null the field so onStart knows to build a new
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The callback is removed and cleared so a later onStart can register a fresh one.
        if (surfaceView != null && surfaceView.getHolder() != null && surfaceCallback != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = null;
        running = false;
    }

    private SurfaceHolder.Callback createSurfaceCallback() {
        return new SurfaceCallbackImpl(this);
    }

    /**
     * Records the user's choice in shouldPlay so a re-prepared player honours it.
     */
    public void togglePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                shouldPlay = false;
                mediaPlayer.pause();
                if (listener != null) {
                    listener.onPlayStateChanged(0);
                }
            } else {
                shouldPlay = true;
                mediaPlayer.start();
                if (listener != null) {
                    listener.onPlayStateChanged(1);
                }
            }
        }
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Disables this fragment's logic and releases the player.
     */
    public void detach() {
        // Disable fragment's logic
        enabled = false;

        // releasePlayer also removes the surface callback and clears running, which ends the
        // progress loop.
        releasePlayer();
    }

    /**
     * Neither changes shouldPlay nor notifies the listener. The result tells the caller whether to
     * call resumeIfPaused later.
     */
    public boolean pauseIfPlaying() {
        boolean wasPlaying = false;

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            wasPlaying = true;
        }

        return wasPlaying;
    }

    /**
     * Starts whenever the player exists and is not playing, without checking shouldPlay or
     * notifying the listener.
     */
    public void resumeIfPaused() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void refreshVideoSize() {
        applyVideoSize();
    }
}
