/*
 * An ArrayList that tells its listener after each add(E) and each remove(int), so the owner can
 * react to changes in the retry list. Other mutators, such as clear or set, are not overridden
 * here.
 */
package com.bridano.sdkandroid.core;

import java.util.ArrayList;

class TrackerRetryArrayList<E> extends ArrayList<E> {

    private TrackerRetryListener mTrackerRetryListener = null;

    public TrackerRetryArrayList(TrackerRetryListener pTrackerRetryListener) {
        super();
        this.mTrackerRetryListener = pTrackerRetryListener;
    }

    @Override
    public boolean add(E object) {
        // The element changes first and the listener is told afterwards, so it sees the updated
        // list.
        boolean retVal = super.add(object);
        if (this.mTrackerRetryListener != null) {
            this.mTrackerRetryListener.onListChanged();
        }
        return retVal;
    }

    @Override
    public E remove(int index) {
        E retVal = super.remove(index);
        if (this.mTrackerRetryListener != null) {
            this.mTrackerRetryListener.onListChanged();
        }
        return retVal;
    }
}
