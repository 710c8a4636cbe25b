/*
 * Shows the ringing page for one alarm over the lock screen, built in code from the id, time and
 * label extras. Its snooze and stop buttons send the matching action and id to ClockRingService
 * and close the page. A check every 500 ms closes the page once ClockRingService.activeId differs
 * from the shown id. That happens when the service stops or starts ringing another alarm.
 */
package ru.jalraro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class ClockRingActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int id;
    private final Runnable check = new Runnable() {
        @Override public void run() {
            // Reads the id field on every run, so after onNewIntent it compares against the newly
            // shown alarm.
            if (ClockRingService.activeId != id) finish();
            else handler.postDelayed(this, 500);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // API 27 added setShowWhenLocked and setTurnScreenOn; older versions need the window flags
        // instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        render(getIntent());
    }

    /**
     * setIntent keeps getIntent current, and render rebuilds the whole page for the new alarm id.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        render(intent);
    }

    private void render(Intent intent) {
        id = intent.getIntExtra("id", -1);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(32, 48, 32, 48);
        page.setBackgroundColor(0xFF071C3B);
        setContentView(page);
        // Adds system bar insets to the base 32/48 padding so text and buttons clear the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left + 32, bars.top + 48, bars.right + 32, bars.bottom + 48);
            return insets;
        });
        page.addView(text("NEWS70 · БУДИЛЬНИК", 16));
        TextView clock = text(intent.getStringExtra("time"), 64);
        clock.setPadding(0, 48, 0, 24);
        page.addView(clock);
        page.addView(text(intent.getStringExtra("label"), 24));
        String[][] buttons = {
            {ClockRingService.SNOOZE, "Отложить на 5 минут"},
            {ClockRingService.STOP, "Выключить"}
        };
        for (String[] item : buttons) {
            Button button = new Button(this);
            button.setText(item[1]);
            button.setAllCaps(false);
            button.setMinHeight(64);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = 24;
            page.addView(button, params);
            button.setOnClickListener(view -> {
                // The lambda reads the id field when clicked, not when created, so after a
                // re-render the buttons act on the current alarm.
                startService(new Intent(this, ClockRingService.class).setAction(item[0]).putExtra("id", id));
                finish();
            });
        }
        // Clearing first keeps a single check loop running even when render runs again for a new
        // intent.
        handler.removeCallbacksAndMessages(null);
        handler.post(check);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override public void onDestroy() {
        // Stops the check from re-posting itself after the page is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
