package com.projectstar.clock.android.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belnorex.privacyvault.CClockActivity6;

/**
 * Sets ("CREATE") or cancels ("CANCEL") the clock's one alarm. At the time in the long extra
 * "notificationDate" the alarm brings up the clock. The service stops once the alarm is set.
 */
public class AlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Intent clock = new Intent(this, CClockActivity6.class);
            clock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent alarm = PendingIntent.getActivity(this, 0, clock, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if ("CREATE".equals(intent.getAction())) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, intent.getLongExtra("notificationDate", 0), alarm);
            } else {
                alarmManager.cancel(alarm);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
