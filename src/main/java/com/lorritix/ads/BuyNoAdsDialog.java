/*
 * Shows a non-cancelable dialog offering to buy ad removal and reports the player's choice back to
 * native game code. The constructor stores the texts, and onCreate puts them into the noads_dialog
 * layout and makes the dialog the click listener for both buttons. onClick forwards each press to
 * the GL thread, where the matching native method runs before the dialog is dismissed.
 */
package com.lorritix.ads;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorritix.criminalcasepacificbayandroid.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BuyNoAdsDialog extends Dialog implements android.view.View.OnClickListener
{
    public String title;
    public String message;
    public String notice;
    public String buyButtonText;

    public Button buyButton;

    public Cocos2dxActivity activity;

    /**
     * The texts are only stored here and reach the views in onCreate, so changing these fields
     * after onCreate has run does not update the views.
     */
    public BuyNoAdsDialog(Cocos2dxActivity activity, String title, String message, String notice, String buyButtonText)
    {
        super(activity);

        this.activity = activity;

        this.title = title;
        this.message = message;
        this.notice = notice;
        this.buyButtonText = buyButtonText;
    }

    @Override
    public void onClick(View view)
    {
        // Both branches queue their work rather than calling the native method here, so it runs on
        // the GL renderer thread; any other view id matches neither case and does nothing.
        switch (view.getId()) {
            case R.id.btn_buy:
                this.activity.mGLSurfaceView.queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BuyNoAdsDialog.noAdsBuy();
                        BuyNoAdsDialog.this.dismiss();
                    }
                });
                break;
            case R.id.btn_close:
                this.activity.mGLSurfaceView.queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BuyNoAdsDialog.noAdsClose();
                        BuyNoAdsDialog.this.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.noads_dialog);

        // A back press or a touch outside cannot close the dialog, so it ends only through the two
        // buttons and their native callbacks.
        setCancelable(false);

        TextView titleTextView = this.findViewById(R.id.title);
        titleTextView.setText(this.title);

        TextView messageTextView = this.findViewById(R.id.message);
        messageTextView.setText(this.message);

        TextView noticeTextView = this.findViewById(R.id.notice);
        noticeTextView.setText(this.notice);

        this.buyButton = this.findViewById(R.id.btn_buy);
        this.buyButton.setText(this.buyButtonText);
        this.buyButton.setOnClickListener(this);

        this.findViewById(R.id.btn_close).setOnClickListener(this);
}

    /**
     * Implemented in native code; in this class they are called only from the runnables queued in
     * onClick.
     */
    public static native void noAdsClose();
    public static native void noAdsBuy();
}
