/*
 * Turns the timer's scheduled broadcast into a finished state and a repeating alarm notification,
 * and handles that notification's dismiss button. It reads and writes the same preferences as
 * TimerState. A broadcast counts only while the timer is running and only if it carries the
 * generation stored by the latest start, so alarms left over from cancelled or replaced runs do
 * nothing.
 */
package ru.jalraro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

public final class TimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Dismiss only removes the notification, because the timer state was already finished when
        // the alarm fired.
        if (TimerState.ACTION_DISMISS.equals(action)) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TimerState.ALARM_ID);
            return;
        }
        // A missing extra reads as -1, which never equals a stored generation, so such broadcasts
        // are dropped as well.
        if (!TimerState.prefs(context).getBoolean("running", false)
                || intent.getLongExtra(TimerState.EXTRA_GENERATION, -1L)
                != TimerState.prefs(context).getLong("generation", 0L)) {
            return;
        }
        // The run is marked done with nothing left before any notification work, so the state is
        // right even when posting is not allowed.
        TimerState.prefs(context).edit()
                .putBoolean("running", false).putBoolean("done", true).putLong("remaining", 0L).apply();
        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel =
                new NotificationChannel("timer-alert", "Сигнал таймера", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build());
        notifications.createNotificationChannel(channel);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Tapping opens MainActivity on the timer tab. The dismiss action uses request code
        // ALARM_ID + 1 so that its PendingIntent stays apart from the content one.
        Notification.Builder builder = new Notification.Builder(context, "timer-alert")
                .setSmallIcon(R.drawable.ic_timer).setContentTitle("Таймер завершён")
                .setContentText("Время вышло · NEWS70").setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(PendingIntent.getActivity(context, TimerState.ALARM_ID,
                        new Intent(context, MainActivity.class).putExtra("tab", "timer")
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags))
                .setAutoCancel(true)
                .addAction(new Notification.Action.Builder(null, "Выключить",
                        PendingIntent.getBroadcast(context, TimerState.ALARM_ID + 1,
                                new Intent(context, TimerReceiver.class)
                                        .setAction(TimerState.ACTION_DISMISS), flags)).build());
        Notification notification = builder.build();
        // FLAG_INSISTENT makes the alarm sound repeat until the notification is dismissed or
        // cancelled.
        notification.flags |= Notification.FLAG_INSISTENT;
        // From API 33 posting needs the POST_NOTIFICATIONS grant; without it the timer still ends,
        // but silently.
        if (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            notifications.notify(TimerState.ALARM_ID, notification);
        }
    }
}
