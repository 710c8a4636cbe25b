package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Test public void alarmIsAddedRingsSnoozesStopsAndSurvivesReboot() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "Будильник");
        EditText hour = Ui.find(activity.getWindow().getDecorView(), EditText.class, null);
        hour.setText("7");
        ((EditText) ((android.view.ViewGroup) hour.getParent()).getChildAt(1)).setText("30");
        Ui.find(activity.getWindow().getDecorView(), CheckBox.class, "Пн").setChecked(true);
        Ui.find(activity.getWindow().getDecorView(), CheckBox.class, "Ср").setChecked(true);
        Ui.find(activity.getWindow().getDecorView(), EditText.class, "").setText("Работа");
        Ui.tap(activity, "Добавить");
        assertTrue(Ui.texts(activity).containsAll(java.util.List.of("07:30", "Пн, Ср", "Работа")));
        ZonedDateTime next = Instant.ofEpochMilli(manager.getNextAlarmClock().getTriggerTime()).atZone(ZoneId.systemDefault());
        assertTrue(next.getDayOfWeek() == DayOfWeek.MONDAY || next.getDayOfWeek() == DayOfWeek.WEDNESDAY);
        assertEquals(7 * 60 + 30, next.getHour() * 60 + next.getMinute());

        Switch enabled = Ui.find(activity.getWindow().getDecorView(), Switch.class, null);
        enabled.setChecked(false);
        assertNull(manager.getNextAlarmClock());
        enabled.setChecked(true);

        // The alarm fires: the ring service starts in the foreground with both actions.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(ClockRingService.RING, ring.getAction());
        ServiceController<ClockRingService> service = Robolectric.buildService(ClockRingService.class, ring).create().startCommand(0, 1);
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Отложить на 5 минут", notice.actions[0].title.toString());
        assertEquals("Выключить", notice.actions[1].title.toString());

        // The ring screen's snooze plans it five minutes ahead and ends the ring.
        ClockRingActivity screen = Robolectric.buildActivity(ClockRingActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        Ui.tap(screen, "Отложить на 5 минут");
        long before = System.currentTimeMillis();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(before + 5 * 60_000L, manager.getNextAlarmClock().getTriggerTime(), 1000);
        service.destroy();

        // A second ring is ended by "Выключить".
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(ClockRingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        screen = Robolectric.buildActivity(ClockRingActivity.class,
                shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent()).setup().get();
        Ui.tap(screen, "Выключить");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(-1, ClockRingService.activeId);

        // A reboot schedules again what is stored.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) manager.cancel(scheduled.operation);
        assertNull(manager.getNextAlarmClock());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(manager.getNextAlarmClock());

        Ui.tap(activity, "Удалить");
        assertTrue(ClockStore.all(app).isEmpty());
        assertNull(manager.getNextAlarmClock());
    }

    @Test public void staleFiresAreIgnoredAndMissedOneShotsCatchUpOrLapse() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ClockStore.Alarm once = new ClockStore.Alarm(0);
        once.hour = 6;
        once.enabled = true;
        ClockStore.save(app, once);
        long planned = ClockStore.all(app).get(0).planned;
        assertNull(ClockStore.fired(app, once.id, planned - 60_000));
        assertNotNull(ClockStore.fired(app, once.id, planned));
        assertFalse(ClockStore.all(app).get(0).enabled);

        // Missed by less than a minute, a one-shot alarm rings 1.5 s from now; missed by more, it lapses.
        for (long missed : new long[]{30_000, 120_000}) {
            java.util.List<ClockStore.Alarm> list = ClockStore.all(app);
            long now = System.currentTimeMillis();
            list.get(0).enabled = true;
            list.get(0).planned = now - missed;
            ClockStore.write(app, list);
            ClockStore.reschedule(app);
            ClockStore.Alarm after = ClockStore.all(app).get(0);
            if (missed < 60_000) assertEquals(now + 1_500, after.planned, 100);
            else assertFalse(after.enabled);
        }
    }
}
