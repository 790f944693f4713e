/*
 * Drives one Tapjoy placement through request, load and show, and reports availability and the
 * video end to the base helper. initNetwork connects the SDK, and onConnectSuccess registers the
 * video and currency listeners and marks the helper initialized. After requestVideoAd creates the
 * placement, onRequestSuccess starts a 6-second timer. Unless onContentReady cancels it first, the
 * timer clears the placement and reports the video unavailable. Placement callbacks compare the
 * passed placement to the stored one by reference, so events from a replaced placement are
 * ignored.
 */
package com.lorritix.ads;

import com.lorritix.utils.Console;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.util.Timer;
import java.util.TimerTask;

public class TapjoyVideoAdHelper extends BaseAdNetworkHelper implements TJConnectListener, TJEarnedCurrencyListener, TJGetCurrencyBalanceListener, TJPlacementListener, TJVideoListener {

    private static TapjoyVideoAdHelper instance = null;
    /**
     * A new timer is created for each successful request and cancelled by onContentReady or by the
     * timeout itself.
     */
    private Timer timeoutTimer;
    /**
     * Non-null from request until dismissal, failure or timeout. While it is set, requestVideoAd
     * refuses to start another request.
     */
    private TJPlacement placement = null;

    public static TapjoyVideoAdHelper getInstance() {
        if (instance == null) {
            instance = new TapjoyVideoAdHelper();
        }

        return instance;
    }

    @Override
    public void initNetwork() {
        Console.log("TapjoyVideoAdHelper", "init");

        // The singleton, not this, is registered, so connect callbacks always reach the shared
        // instance.
        Tapjoy.connect(this.activity, "YOUR_TAPJOY_SDK_KEY", TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, getInstance());
    }

    @Override
    public void requestVideoAd() {
        // A placement is cleared in onContentDismiss, on a failed request and on the content
        // timeout. A request made while one still exists reports the video as unavailable
        // instead of requesting again.
        if (placement == null) {
            Console.log("TapjoyVideoAdHelper", "requestVideoAd");
            // The singleton is the listener, so its callbacks compare against this same field.
            placement = new TJPlacement(activity, "WatchVideoAdForEnergy", getInstance());
            placement.requestContent();
        } else {
            setVideoAvailability(false);
        }
    }

    @Override
    public boolean playVideo() {
        Console.log("TapjoyVideoAdHelper", "playVideoAd");

        // Needs both a placement and loaded content. Otherwise videoActive keeps its prior value
        // and that is returned.
        if (placement != null && placement.isContentReady()) {
            videoActive.set(true);
            placement.showContent();
        }
        return videoActive.get();
    }

    // -- TJConnectListener implementation
    @Override
    public void onConnectSuccess() {
        Console.log("TapjoyVideoAdHelper", "onConnectSuccess");

        Tapjoy.setVideoListener(getInstance());
        Tapjoy.setEarnedCurrencyListener(getInstance());
        // Set only on success, so a failed connect leaves initialized false.
        initialized.set(true);
    }

    @Override
    public void onConnectFailure() {
        Console.log("TapjoyVideoAdHelper", "onConnectFailure");
    }

    // -- TJPlacementListener implementation
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        Console.log("TapjoyVideoAdHelper", "onRequestSuccess");

        if (placement == this.placement) {
            // Example: if content is ready 2 seconds after the request succeeds, the timer is
            // cancelled. If nothing arrives within 6000 ms, onRequestTimeout runs on the Timer's
            // own background thread.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Console.log("TapjoyVideoAdHelper", "Content Request Timeout Fired!");
                    onRequestTimeout();
                }
            }, 6000);
        }
    }

    private void onRequestTimeout() {
        timeoutTimer.cancel();
        // Clearing the placement lets the next requestVideoAd create a fresh one.
        placement = null;
        setVideoAvailability(false);
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError e) {
        Console.log("TapjoyVideoAdHelper", "onRequestFailure");

        // A failure clears the placement without reporting availability, so the next
        // requestVideoAd starts a new request.
        if (placement == this.placement) {
            this.placement = null;
        }
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        Console.log("TapjoyVideoAdHelper", "onContentReady");

        if (placement == this.placement) {
            // Cancelling here stops the pending timeout from later marking the ready content
            // unavailable.
            timeoutTimer.cancel();
            setVideoAvailability(true);
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        Console.log("TapjoyVideoAdHelper", "onContentShow");
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        Console.log("TapjoyVideoAdHelper", "onContentDismiss");

        // Only the tracked placement ends the video. Clearing it reopens requestVideoAd for the
        // next ad.
        if (this.placement == placement) {
            this.placement = null;
            notifyVideoEnd();
        }
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String string) {
        Console.log("TapjoyVideoAdHelper", "onPurchaseRequest");
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String item, int quantity) {
        Console.log("TapjoyVideoAdHelper", "onRewardRequest");
    }

    // -- TJEarnedCurrencyListener implementation
    @Override
    public void onEarnedCurrency(String currencyName, int amount) {
        Console.log("TapjoyVideoAdHelper", "onEarnedCurrency " + currencyName + " " + amount);
    }

    // -- TJGetCurrencyBalanceListener implementation
    @Override
    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        Console.log("TapjoyVideoAdHelper", "onGetCurrencyBalanceResponse " + currencyName + " " + balance);
    }

    @Override
    public void onGetCurrencyBalanceResponseFailure(String errorString) {
        Console.log("TapjoyVideoAdHelper", "onGetCurrencyBalanceResponseFailure");
    }

    // -- TJVideoListener implementation
    @Override
    public void onVideoStart() {
        Console.log("TapjoyVideoAdHelper", "onVideoStart");
    }

    @Override
    public void onVideoError(int statusCode) {
        Console.log("TapjoyVideoAdHelper", "onVideoError");
    }

    @Override
    public void onVideoComplete() {
        Console.log("TapjoyVideoAdHelper", "onVideoComplete");

        // The reward comes from video completion, not from dismissal. onContentDismiss separately
        // notifies the end.
        rewardGranted.set(true);
    }
}
