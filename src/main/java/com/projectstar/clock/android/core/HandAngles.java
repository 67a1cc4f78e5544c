package com.projectstar.clock.android.core;

/**
 * Dial math: angles in degrees, clockwise from 12 o'clock. The results are raw floats; callers
 * round them.
 */
public class HandAngles {

    public static float secondToAngle(float second) {
        return second * 6f;
    }

    public static float minuteToAngle(float minute) {
        return minute * 6f;
    }

    public static float hourToAngle(float hour) {
        return hour * 30f;
    }

    /** The minute hand moves on with the seconds: 6 degrees a minute, a tenth of one a second. */
    public static float minuteAndSecondToAngle(float minute, float second) {
        return minute * 6f + second / 10f;
    }

    /** The hour hand moves on with the minutes: 30 degrees an hour, half of one a minute. */
    public static float hourAndMinuteToAngle(float hour, float minute) {
        return hour * 30f + minute / 2f;
    }

    public static float angleToHour(float angle) {
        return angle / 30f;
    }

    public static float angleToMinute(float angle) {
        return angle / 6f;
    }
}
