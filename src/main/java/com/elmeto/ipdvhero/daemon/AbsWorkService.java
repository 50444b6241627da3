/*
 * Subclasses supply the work and its checks. onStartCommand stops everything when asked, or else
 * starts the work if it isn't running, and returns sticky. The repeating alarm set in onCreate
 * starts the DaemonEnv service class again after each interval, by default 360000 ms, until
 * cancelJobAlarmSub cancels it.
 */
package com.elmeto.ipdvhero.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service kept alive: while it runs, an alarm starts it again every DaemonEnv interval, so that it
 * comes back after being killed; cancelJobAlarmSub ends that.
 */
public abstract class AbsWorkService extends Service {

    public abstract Boolean shouldStopService(Intent intent, int flags, int startId);

    public abstract void startWork(Intent intent, int flags, int startId);

    public abstract void stopWork(Intent intent, int flags, int startId);

    public abstract Boolean isWorkRunning(Intent intent, int flags, int startId);

    public abstract IBinder onBind(Intent intent, Void alwaysNull);

    public abstract void onServiceKilled(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        if (DaemonEnv.sServiceClass != null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DaemonEnv.sWakeUpInterval,
                    DaemonEnv.sWakeUpInterval, wakeUpIntent());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Boolean.TRUE.equals treats a null answer as false: null here keeps the service running,
        // and null from isWorkRunning starts the work.
        if (Boolean.TRUE.equals(shouldStopService(intent, flags, startId))) {
            stopWork(intent, flags, startId);
            // The alarm is cancelled before stopSelf, or it would start the service again.
            cancelJobAlarmSub();
            stopSelf();
        } else if (!Boolean.TRUE.equals(isWorkRunning(intent, flags, startId))) {
            startWork(intent, flags, startId);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Passes null as the second argument, whose Void type allows nothing else.
        return onBind(intent, null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onServiceKilled(rootIntent);
    }

    /**
     * Stops the alarm that starts the service again.
     */
    public void cancelJobAlarmSub() {
        if (DaemonEnv.sServiceClass != null) {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(wakeUpIntent());
        }
    }

    private PendingIntent wakeUpIntent() {
        // cancel matches an equal PendingIntent, so this must build the same request code and
        // intent as when the alarm was set.
        return PendingIntent.getService(this, 1, new Intent(this, DaemonEnv.sServiceClass),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
