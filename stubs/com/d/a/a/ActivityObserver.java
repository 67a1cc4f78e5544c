/*
 * Stand-in for the unnamed observer library behind com.d.a.a (not served anywhere): an observer
 * of an activity that tells its listener of an event while started. It holds the listener and
 * its started state; nothing here produces an event.
 */
package com.d.a.a;

import android.app.Activity;

public class ActivityObserver {
    private final Activity activity;
    private ActivityObserverListener listener;
    private boolean started;

    public ActivityObserver(Activity activity) {
        this.activity = activity;
    }

    /** Sets the listener. */
    public void setListener(ActivityObserverListener listener) {
        this.listener = listener;
    }

    /** Starts observing. */
    public void start() {
        started = true;
    }

    /** Stops observing. */
    public void stop() {
        started = false;
    }
}
