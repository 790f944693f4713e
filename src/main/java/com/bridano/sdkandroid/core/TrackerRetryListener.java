package com.bridano.sdkandroid.core;

/**
 * Told when a TrackerRetryArrayList gains or loses an entry.
 */
interface TrackerRetryListener {
    void onListChanged();
}
