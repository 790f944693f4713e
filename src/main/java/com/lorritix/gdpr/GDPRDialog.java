/*
 * Shows a non-cancellable consent dialog with a title, a message, a tappable link and an OK
 * button. The OK tap is queued onto the Cocos2d-x GL thread, where it calls the native gdprOK hook
 * and closes the dialog. The text values are stored by the constructor and only applied to views
 * in onCreate, once the layout has been inflated.
 */
package com.lorritix.gdpr;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorritix.criminalcasepacificbayandroid.R;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GDPRDialog extends Dialog implements android.view.View.OnClickListener {
    public Button okButton;

    public Cocos2dxActivity activity;

    public String titleText;
    public String messageText;
    public String linkText;
    public String linkUrl;
    public String okButtonText;

    public TextView linkView;

    public GDPRDialog(Cocos2dxActivity activity, String titleText, String messageText, String linkText, String linkUrl, String okButton) {
        super(activity);

        this.activity = activity;
        this.titleText = titleText;
        this.messageText = messageText;
        this.linkText = linkText;
        this.linkUrl = linkUrl;
        this.okButtonText = okButton;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is registered with this listener, so any other view id falls through
        // and nothing happens.
        switch (v.getId()) {
            case R.id.btn_ok:
                // gdprOK and dismiss both run inside the queued runnable, so the dialog closes
                // only after the native hook has been called on the GL thread.
                activity.mGLSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        gdprOK();
                        dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gdpr_dialog);
        // With cancel turned off, back and outside taps are ignored, and the OK button is the only
        // way to close the dialog.
        setCancelable(false);

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(titleText);

        TextView messageTextView = findViewById(R.id.message);
        messageTextView.setText(messageText);

        SpannableString linkTitle = new SpannableString(linkText);
        // The span covers the whole link text, from 0 to its length, so a tap anywhere on it opens
        // linkUrl with an ACTION_VIEW intent; a failure to start an activity is caught, and the
        // dialog stays open.
        linkTitle.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                try {
                    activity.startActivity(browserIntent);
                } catch (Exception error) {
                 }
            }

        }, 0, linkText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        linkView = findViewById(R.id.link);
        linkView.setText(linkTitle);
        linkView.setLinkTextColor(0xff007aff);
        linkView.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
        // highlight hides the tap highlight.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());

        okButton = findViewById(R.id.btn_ok);
        okButton.setText(okButtonText);
        okButton.setOnClickListener(this);
    }

    public static native void gdprOK();
}
