/*
 * Bridges AppLovin MAX interstitial and rewarded ad callbacks to the Cocos2d-x game run by the
 * base helper. A single shared instance listens to both ad formats. Each callback tells the
 * formats apart by ad format, or by ad unit id when a load fails, and then reloads that ad so one
 * stays ready. Failed loads retry after a delay that doubles with each consecutive failure, and a
 * successful load resets the counter. The rewardVideoCompleted flag is cleared when a rewarded ad
 * shows and set when the user is rewarded, before the video-end event goes to the GL thread or,
 * while paused, into the pending queue.
 */
package com.lorritix.ads;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.lorritix.utils.Console;

import java.util.Queue;
import java.util.concurrent.TimeUnit;

import adnetwork.VideoEndDispatcher;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppLovinHelper extends adnetwork.BaseAdNetworkHelper implements MaxAdListener, MaxRewardedAdListener
{
    private static final String INTERSTITIAL_ADUNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private static final String REWARDED_ADUNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";

    /**
     * The callbacks below call loadAd on this and on rewardedAd without null checks, so both must
     * be set before any ad event arrives.
     */
    public MaxInterstitialAd interstitialAd = null;
    /**
     * Counts consecutive failed interstitial loads; it sets the retry delay and goes back to zero
     * in onAdLoaded.
     */
    public int interstitialRetryCount = 0;

    public MaxRewardedAd rewardedAd = null;
    public int rewardedRetryCount = 0;

    public static AppLovinHelper instance;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static AppLovinHelper getInstance()
    {
        if (instance == null)
        {
            instance = new AppLovinHelper();
        }

        return instance;
    }

    public AppLovinHelper()
    {
        super();
    }

    @Override
    public void onAdHidden(final MaxAd maxAd)
    {
        if(maxAd.getFormat() == MaxAdFormat.INTERSTITIAL)
        {
            this.dispatchInterstitialEnd();

            // Reloading after each close keeps the next interstitial ready to show.
            interstitialAd.loadAd();
        }
        else if(maxAd.getFormat() == MaxAdFormat.REWARDED)
        {
            if (this.activity != null)
            {
                VideoEndDispatcher videoEndDispatcher = new VideoEndDispatcher(this);

                // While paused, events are queued instead of being sent to the GL thread
                if (this.isPaused.get())
                {
                    // Read into a local so the null check and the offer use the same queue.
                    Queue<Runnable> pendingEvents = this.pendingEvents;
                    if (pendingEvents != null)
                    {
                        pendingEvents.offer(videoEndDispatcher);
                        Console.trace("BaseAdNetworkHelper", "queue dispatchVideoEnd");
                    }
                }
                else
                {
                    Cocos2dxActivity activity = this.activity;
                    if (activity != null)
                    {
                        // Runs the dispatcher on the GL renderer thread instead of the thread that
                        // delivered this callback.
                        activity.mGLSurfaceView.queueEvent(videoEndDispatcher);
                    }
                }
            }

            rewardedAd.loadAd();
        }
    }

    @Override
    public void onAdClicked(final MaxAd ad) {}

    @Override
    public void onAdDisplayed(final MaxAd ad)
    {
        if(ad.getFormat() == MaxAdFormat.REWARDED)
        {
            this.rewardVideoCompleted.set(false);
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error)
    {
        if(maxAd.getFormat() == MaxAdFormat.INTERSTITIAL)
        {
            this.dispatchInterstitialEnd();

            interstitialAd.loadAd();
        }
        else if(maxAd.getFormat() == MaxAdFormat.REWARDED)
        {
            // Unlike onAdHidden, a rewarded ad that fails to show sends no video-end event; it is
            // only reloaded.
            rewardedAd.loadAd();
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error)
    {
        if (adUnitId.equals(AppLovinHelper.INTERSTITIAL_ADUNIT_ID))
        {
            // Interstitial Ad retry attempt
            interstitialRetryCount++;

            // Exponential backoff, capped at 64 seconds
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialRetryCount)));

            // Delay example: the third failure in a row gives 2^3 = 8 seconds, or 8000 ms, and
            // from the sixth failure on the delay stays at 64 seconds. The no-argument Handler
            // posts to the looper of the thread delivering this callback.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    interstitialAd.loadAd();
                }
            }, delayMillis);
        }
        else if (adUnitId.equals(AppLovinHelper.REWARDED_ADUNIT_ID))
        {
            // Rewarded Ad retry attempt
            rewardedRetryCount++;

            // Exponential backoff, capped at 64 seconds
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, rewardedRetryCount)));

            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    rewardedAd.loadAd();
                }
            }, delayMillis);
        }
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd)
    {
        // Reset retry count
        if(maxAd.getFormat() == MaxAdFormat.INTERSTITIAL)
        {
            interstitialRetryCount = 0;
        }
        else if(maxAd.getFormat() == MaxAdFormat.REWARDED)
        {
            rewardedRetryCount = 0;
        }
    }

    // Rewarded
    @Override
    public void onRewardedVideoStarted(final MaxAd ad)
    {
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {}

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward)
    {
        // Marks this showing as rewarded; onAdDisplayed clears the flag again when the next
        // rewarded ad appears.
        AppLovinHelper.this.rewardVideoCompleted.set(true);
    }
}
