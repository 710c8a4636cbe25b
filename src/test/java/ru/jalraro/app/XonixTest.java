/*
 * Plays the Xonix screen through Robolectric, advancing the main looper in 16 ms steps so that
 * posted frame callbacks drive the game. It checks that arrow taps steer the engine, that steps
 * stop while the activity is paused and come back after, that the restart button brings back three
 * lives and level 1, and that leaving the screen stops the steps.
 */
package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class XonixTest {
    /** Frames come every 16 ms of the clock, as on a device. */
    private static void play(int millis) {
        for (int time = 0; time < millis; time += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test public void arrowsSteerStepsStopWhenPausedAndRestartRenews() {
        // Frame callbacks are delayed 16 ms, so each step of play delivers one frame.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Ui.tap(activity, "Xonix");
        XonixView view = Ui.find(activity.getWindow().getDecorView(), XonixView.class, null);
        XonixEngine game = view.game;
        // The status line is taken as the first TextView in the tree.
        TextView status = Ui.find(activity.getWindow().getDecorView(), TextView.class, null);
        int x = game.x;
        Ui.tap(activity, "→");
        play(300);
        assertTrue(game.x > x);

        // Walking down into the field leaves a trail: the status changes as the game steps.
        String before = status.getText().toString();
        Ui.tap(activity, "↓");
        play(160);
        game.direction(0, -1);
        play(500);
        assertNotEquals(before, status.getText().toString());

        controller.pause();
        Ui.tap(activity, "→");
        int paused = game.x;
        play(500);
        assertEquals(paused, game.x);
        controller.resume();
        play(500);
        assertNotEquals(paused, game.x);

        while (!game.over) game.loseLife();
        // The test keeps the engine it read at the start, so the restart must renew that same
        // object for the next arrow to move it.
        Ui.tap(activity, "Заново");
        assertTrue(status.getText().toString(), status.getText().toString().contains("Жизни 3 · Уровень 1"));
        x = game.x;
        Ui.tap(activity, "←");
        play(300);
        assertTrue(game.x < x);

        activity.onBackPressed();
        // After back, a direction set straight on the engine still leaves x unchanged 500 ms
        // later, so no frames reach the game once the screen is left.
        game.direction(1, 0);
        x = game.x;
        play(500);
        assertEquals(x, game.x);
    }
}
