/*
 * Handles the alarm clock broadcasts. For FIRE it asks ClockStore.fired for the alarm with the
 * intent's id and planned time. If one is returned, it starts ClockRingService in the foreground
 * with that alarm's id, label and formatted time. Boot, time, time-zone, app update and
 * exact-alarm permission broadcasts make ClockStore.reschedule set the alarms again.
 */
package ru.jalraro.app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public final class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ClockStore.FIRE.equals(action)) {
            ClockStore.Alarm alarm = ClockStore.fired(context,
                intent.getIntExtra("id", -1), intent.getLongExtra("planned", 0));
            if (alarm == null) return;
            ContextCompat.startForegroundService(context,
                new Intent(context, ClockRingService.class).setAction(ClockRingService.RING)
                    .putExtra("id", alarm.id).putExtra("label", alarm.label).putExtra("time", alarm.time()));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
            || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
            ClockStore.reschedule(context);
        }
    }
}
