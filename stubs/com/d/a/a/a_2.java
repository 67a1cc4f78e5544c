/*
 * Stand-in for the unnamed observer library behind com.d.a.a (not served anywhere): an observer
 * of an activity that tells its listener of an event while started. It holds the listener and
 * its started state; nothing here produces an event.
 */
package com.d.a.a;

import android.app.Activity;

public class a_2 {
    private final Activity activity;
    private b_2 listener;
    private boolean started;

    public a_2(Activity activity) {
        this.activity = activity;
    }

    /** Sets the listener. */
    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Starts observing. */
    public void a() {
        started = true;
    }

    /** Stops observing. */
    public void b() {
        started = false;
    }
}
