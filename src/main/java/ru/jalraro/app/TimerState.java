/*
 * Keeps one countdown timer in private preferences and schedules its end as an AlarmManager
 * broadcast to TimerReceiver. Times use elapsedRealtime to match the ELAPSED_REALTIME_WAKEUP
 * alarm. start stores a new generation that the receiver checks, while pause, cancel and reset
 * stop the alarm and keep a remaining value for the next start.
 */
package ru.jalraro.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

final class TimerState {
    static final String ACTION_DISMISS = "ru.jalraro.TIMER_DISMISS";
    static final String ACTION_TIMER = "ru.jalraro.TIMER";
    static final String EXTRA_GENERATION = "generation";
    static final String PREF = "timer";
    static final int ALARM_ID = 70;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    static long remaining(Context context) {
        SharedPreferences store = prefs(context);
        // While stopped this returns the stored remaining time, or five minutes (300000 ms) if
        // none is set. While running it returns deadline minus now: a deadline of 900000 at now
        // 840000 gives 60000.
        if (!store.getBoolean("running", false)) return store.getLong("remaining", 5 * 60_000L);
        long elapsed = SystemClock.elapsedRealtime();
        // A clock reading below the start time means the device restarted since the run began, so
        // the deadline no longer applies and 0 is returned.
        if (elapsed < store.getLong("started", 0)) return 0;
        return Math.max(0, store.getLong("deadline", 0) - elapsed);
    }

    static void start(Context context, long millis) {
        // Only values from 1 to 86400000 ms inclusive are accepted.
        if (millis <= 0 || millis > 24 * 60 * 60_000L) {
            throw new IllegalArgumentException("Таймер: от 1 секунды до 24 часов");
        }
        long now = SystemClock.elapsedRealtime();
        // The generation is always above the previous one, even if the wall clock moved back.
        long generation = Math.max(System.currentTimeMillis(), prefs(context).getLong("generation", 0L) + 1);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ALARM_ID);
        prefs(context).edit().putBoolean("running", true).putBoolean("done", false)
                .putLong("remaining", millis).putLong("started", now).putLong("deadline", now + millis)
                .putLong("generation", generation).apply();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = pending(context, generation);
        // Without exact-alarm permission on API 31+, an inexact alarm is set instead, and it may
        // fire after the deadline.
        if (Build.VERSION.SDK_INT < 31 || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + millis, intent);
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + millis, intent);
        }
    }

    static PendingIntent pending(Context context, long generation) {
        // Component, action and request code are fixed, and extras are ignored when matching, so
        // each call refers to the same PendingIntent. FLAG_UPDATE_CURRENT swaps in the new
        // generation, which is why cancel can pass 0.
        return PendingIntent.getBroadcast(context, ALARM_ID,
                new Intent(context, TimerReceiver.class).setAction(ACTION_TIMER)
                        .putExtra(EXTRA_GENERATION, generation),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    static void pause(Context context) {
        // The remaining time is read first because cancel clears running, after which remaining()
        // would return the stored value instead of the live one.
        long left = remaining(context);
        cancel(context);
        prefs(context).edit().putLong("remaining", left).putBoolean("done", false).apply();
    }
    static void cancel(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending(context, 0));
        prefs(context).edit().putBoolean("running", false).apply();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ALARM_ID);
    }
    static void reset(Context context, long millis) {
        cancel(context);
        prefs(context).edit().putLong("remaining", millis).putBoolean("done", false).apply();
    }
}
