/*
 * Stand-in for the desk-clock module com.lib.deskclock (an alarm-clock program that this build
 * can't get). It is not rebuilt: a plain screen that shows the time, so that the clock's alarm
 * button has somewhere to go.
 */
package com.lib.deskclock;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextClock;

public class DeskClock extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextClock clock = new TextClock(this);
        clock.setGravity(Gravity.CENTER);
        clock.setTextSize(48);
        setContentView(clock);
    }
}
