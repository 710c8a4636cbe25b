/*
 * Walks a view tree depth first to collect every TextView's text, to find the first view of a type
 * with an exact text, or to tap such a view. It can also poll a condition while the main looper
 * advances. Tapping and waiting both idle the looper, so work that a click or a timer posts has
 * run before the test checks the screen.
 */
package ru.jalraro.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds and taps what a screen shows, as a person would. */
final class Ui {
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView text) found.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        return found;
    }

    static List<String> texts(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // A null text matches any view of the type; otherwise only a TextView whose text equals it
        // exactly matches.
        if (type.isInstance(view) && (text == null || view instanceof TextView label && label.getText().toString().equals(text))) return type.cast(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the text, or the row that holds it when the text itself takes no taps. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), TextView.class, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s, advance both the looper's virtual clock and real
        // time, so work finishing on other threads also gets its time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out: " + what);
    }
}
