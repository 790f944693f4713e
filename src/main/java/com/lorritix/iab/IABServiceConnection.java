/*
 * Binds to the Play in-app billing service and records which billing API version the device
 * supports. bindToService starts an asynchronous bind. When the system calls onServiceConnected,
 * the binder is wrapped as IInAppBillingService and checkBillingSupport runs at once. That check
 * stores a code in billingSupportStatus, which IABNativeInterface reads. The fields
 * connectionAttempted, unbinding and billingService together gate unbindFromService, and
 * onServiceDisconnected clears the service and the unbinding flag.
 */
package com.lorritix.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.lorritix.core.CriminalCase;
import com.lorritix.utils.Console;

public class IABServiceConnection implements ServiceConnection
{
    protected IInAppBillingService billingService = null;
    protected Activity  activity = null;

    /**
     * Codes are -1 for unsupported or unknown, 0 for billing V3, 1 for V2 only and 2 for no Google
     * account on the device; the value stays -1 until a connection is made.
     */
    protected int	billingSupportStatus = -1;
    protected boolean	connectionAttempted = false;
    protected boolean   unbinding = false;

    protected static String logTag = "IAB_SERVICE_CONNECTION";

    // ---------------------------------------------------------------------
    //  Accessors
    // ---------------------------------------------------------------------

    public IInAppBillingService getBillingService()
    {
        return billingService;
    }

    public int getBillingSupportStatus()
    {
        return billingSupportStatus;
    }

    // ---------------------------------------------------------------------
    //  Initialization
    // ---------------------------------------------------------------------

    public void bindToService(Activity pActivity, Intent pIntent)
    {
        activity = pActivity;
        // BIND_AUTO_CREATE starts the service if needed, and the result arrives later through
        // onServiceConnected on this same object, so billingService stays null until then.
        activity.bindService(pIntent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbindFromService()
    {
        // Unbinds only after a connection, with a live service and a stored activity; the
        // unbinding flag blocks a second unbindService call until onServiceDisconnected resets it.
        if (connectionAttempted && !unbinding && billingService != null && activity != null)
        {
            unbinding = true;
            activity.unbindService(this);
        }
    }

    public void checkBillingSupport()
    {
        if (billingService == null)
        {
            billingSupportStatus = -1;
        }
        else
        {
            // check support for billing V3
            try
            {
                // Asks about API version 3 with item type "inapp", where a response of 0 means
                // supported; a device answering 0 ends with status 0 and skips the V2 check.
                if (billingService.isBillingSupported(3, CriminalCase.getContext().getPackageName(), "inapp") == 0)
                {
                    billingSupportStatus = 0;
                }
                else
                {
                    billingSupportStatus = -1;
                }
            }
            catch (RemoteException e)
            {
                Console.log(logTag, "[IAB] Billing V3 not supported on device", Console.Level.ERROR);
                e.printStackTrace();
            }
            catch (NullPointerException e) {
                billingSupportStatus = -1;
            }

            // check support for billing V2
            if (billingSupportStatus != 0)
            {
                try
                {
                    if (billingService.isBillingSupported(2, CriminalCase.getContext().getPackageName(), "inapp") == 0)
                    {
                        billingSupportStatus = 1;
                    }
                }
                catch (RemoteException e)
                {
                    Console.log(logTag, "[IAB] Billing V2 not supported on device", Console.Level.ERROR);
                    e.printStackTrace();
                }
                catch (NullPointerException e) {
                    billingSupportStatus = -1;
                }

                // no support at all
                if (billingSupportStatus != 1)
                {
                    // Tells the two failures apart: with no linked account the status becomes 2,
                    // otherwise -1.
                    if (IABHelper.getInstance().getGoogleAccountAddress().equals(IABHelper.NO_GOOGLE_ACCOUNT))
                    {
                        Console.log(logTag, "[IAB] No Google account is linked to this device", Console.Level.ERROR);
                        billingSupportStatus = 2;
                    }
                    else
                    {
                        Console.log(logTag, "[IAB] Google Play Store is not available", Console.Level.ERROR);
                        billingSupportStatus = -1;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    //  ServiceConnection methods
    // ---------------------------------------------------------------------

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service)
    {
        connectionAttempted = true;
        // Wraps the raw binder before the support check, because checkBillingSupport reads
        // billingService and gives -1 while it is null.
        billingService = IInAppBillingService.Stub.asInterface(service);
        checkBillingSupport();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        connectionAttempted = true;
        unbinding = false;
        billingService = null;
    }
}
