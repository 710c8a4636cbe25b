/*
 * Drives the timer screen through Robolectric, entering minutes and seconds and then starting,
 * pausing and resuming against the main looper's virtual clock. It fires the scheduled alarm by
 * hand and reopens the screen from the finished notification. A second test sends the receiver an
 * alarm stamped with an older generation and checks that the running timer keeps its state.
 */
package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private MainActivity activity;

    /**
     * The first EditText on screen is taken as the minute field, and the seconds field is the
     * second child of the same parent.
     */
    private void set(int minutes, int seconds) {
        EditText minuteField = Ui.find(activity.getWindow().getDecorView(), EditText.class, null);
        minuteField.setText(String.valueOf(minutes));
        EditText secondField = (EditText) ((android.view.ViewGroup) minuteField.getParent()).getChildAt(1);
        secondField.setText(String.valueOf(seconds));
    }

    private boolean shows(String text) { return Ui.texts(activity).contains(text); }

    private void advance(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test public void timerCountsDownPausesAndNotifiesWhenDone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Ui.tap(activity, "Таймер");
        set(0, 0);
        Ui.tap(activity, "Старт");
        // A zero duration is refused with the range message instead of starting.
        assertTrue(shows("Таймер: от 1 секунды до 24 часов"));

        set(1, 30);
        Ui.tap(activity, "Старт");
        assertTrue(shows("1:30"));
        // The countdown follows the looper's virtual time, so idling 10 s moves 1:30 to 1:20,
        // while the same 10 s spent paused leaves it unchanged.
        advance(10);
        assertTrue(shows("1:20"));
        Ui.tap(activity, "Пауза");
        advance(10);
        assertTrue(shows("1:20"));
        Ui.tap(activity, "Старт");
        advance(5);
        assertTrue(shows("1:15"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The shadow alarm manager does not fire alarms as time passes, so the next scheduled one
        // is fired directly, then the looper runs what that posts before 0:00 is checked.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        advance(1);
        assertTrue(shows("0:00"));
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TimerState.ALARM_ID);
        assertEquals("Таймер завершён", done.extras.getString(Notification.EXTRA_TITLE));

        activity.onBackPressed();
        assertTrue(shows("Калькулятор"));
        // Delivering the notification's saved content intent as a new intent must bring back the
        // timer screen in its finished state.
        controller.newIntent(shadowOf(done.contentIntent).getSavedIntent());
        assertTrue(shows("Пауза") && shows("0:00"));
    }

    @Test public void anAlarmOfAnEarlierStartLeavesTheTimerRunning() {
        Application app = RuntimeEnvironment.getApplication();
        TimerState.start(app, 60_000);
        long generation = TimerState.prefs(app).getLong("generation", 0);
        // generation - 1 plays an alarm set by an earlier start, which must change neither the
        // running flag nor the 60 s remaining.
        new TimerReceiver().onReceive(app, new android.content.Intent(TimerState.ACTION_TIMER)
                .putExtra(TimerState.EXTRA_GENERATION, generation - 1));
        assertTrue(TimerState.prefs(app).getBoolean("running", false));
        assertEquals(60_000, TimerState.remaining(app));
    }
}
