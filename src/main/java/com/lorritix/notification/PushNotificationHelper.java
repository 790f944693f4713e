/*
 * Registers the device with Google Cloud Messaging when the helper is created and keeps the
 * registration id. onCreate first checks that Play Services are usable and then loads a stored id
 * from shared preferences. An empty result, from a missing id or a changed app version, starts a
 * background registration. That registration saves its result together with the current app
 * version. The singleton's gcm and registrationId fields are shared between onCreate and the
 * background task.
 */
package com.lorritix.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorritix.core.CriminalCase;
import com.lorritix.helpers.BaseHelper;
import com.lorritix.utils.Console;

import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PushNotificationHelper extends BaseHelper
{
    private static PushNotificationHelper instance = null;

    private GoogleCloudMessaging gcm;
    private String registrationId;
    private Context context;
    private AtomicInteger requestCounter = new AtomicInteger();

    public static PushNotificationHelper getInstance()
    {
        if(instance == null)
        {
            instance = new PushNotificationHelper();
        }

        return instance;
    }

    @Override
    public void onCreate(Bundle pBundle)
    {
        super.onCreate(pBundle);
        context = CriminalCase.getContext();

        if(checkPlayServices())
        {
            gcm = GoogleCloudMessaging.getInstance(context);
            registrationId = getStoredRegistrationId(context);

            // An empty id means none is stored or it was saved under another app version, so a
            // fresh registration is requested.
            if(registrationId.isEmpty())
            {
                registerInBackground();
            }
        }
        else
        {
            Console.log("PushNotificationHelper","No valid Google Play Services found.");
        }
    }

    public GoogleCloudMessaging getGcm()
    {
        return gcm;
    }

    public void setRegistrationId(String registrationId)
    {
        this.registrationId = registrationId;
    }

    public String getRegistrationId()
    {
        return registrationId;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices()
    {
        // Any result other than SUCCESS returns false, and a user-recoverable error also shows the
        // Play Services dialog on the activity with request code 9000.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if(resultCode != ConnectionResult.SUCCESS)
        {
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            }
            else
            {
                Console.log("PushNotificationHelper","This device is not supported.");
            }
            return false;
        }

        return true;
    }

    private String getStoredRegistrationId(Context context)
    {
        SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString("registration_id", "");

        if(registrationId.isEmpty())
        {
            Console.log("PushNotificationHelper","Registration not found.");
            return "";
        }

        // A stored registration id is only valid for the app version that saved it
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);

        // A key saved without appVersion reads as Integer.MIN_VALUE and is handled like any other
        // mismatch, returning "".
        if(registeredVersion != CriminalCase.getAppVersionCode())
        {
            Console.log("PushNotificationHelper","App version changed.");
            return "";
        }

        return registrationId;
    }

    private SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences(CriminalCase.class.getSimpleName(), Context.MODE_PRIVATE);
    }

	private void registerInBackground()
    {
        // register blocks on the network, so it runs in doInBackground off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params)
            {
                return registerGcm(params);
            }

            protected String registerGcm(Void... params)
            {
                String msg = "";

                try {
                    GoogleCloudMessaging gcmInstance = PushNotificationHelper.getInstance().getGcm();
                    // Uses a new GoogleCloudMessaging instance when the singleton's gcm field is
                    // unset.
                    if(gcmInstance == null)
                    {
                        gcmInstance = GoogleCloudMessaging.getInstance(Cocos2dxActivity.getContext());
                    }

                    msg = gcmInstance.register("YOUR_GCM_SENDER_ID");
                    // The id is set in memory and then persisted; if register throws, neither step
                    // happens and msg stays "".
                    PushNotificationHelper.getInstance().setRegistrationId(msg);

                    // Persist the regID
                    storeRegistrationId(Cocos2dxActivity.getContext(), msg);
                }
                catch (Exception ex)
                {
                    // The exception is only logged, and because nothing was stored, the next
                    // onCreate finds no id and registers again.
                    Console.log("PushNotificationHelper", ex.getMessage());
                }
                return msg;
            }
        }.execute(new Void[] {null, null, null});
    }

    private void storeRegistrationId(Context context, String regId)
    {
        SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = CriminalCase.getAppVersionCode();

        Console.log("PushNotificationHelper","Saving regId on app version " + appVersion);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        // Saving the app version next to the id lets getStoredRegistrationId discard the id after
        // an update.
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }
}
