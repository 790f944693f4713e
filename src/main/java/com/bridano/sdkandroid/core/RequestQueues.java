/*
 * Builds one Volley queue on first use and hands the same queue to every later caller.
 */
package com.bridano.sdkandroid.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley request queue.
 */
public final class RequestQueues {

    private static RequestQueue queue = null;

    public static synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            // The application context is used so that the queue, which lives as long as the
            // process, keeps no activity alive.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
