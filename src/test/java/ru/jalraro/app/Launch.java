package ru.jalraro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The start under Robolectric, the app's host here (see README): launches MainActivity, with the
 * "tab" extra given as -Dtab, saves its screen as target/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        String tab = System.getProperty("tab");
        Intent intent = new Intent();
        if (tab != null) intent.putExtra("tab", tab);
        // The game draws frame after frame: they come every 16 ms of the clock, as on a device.
        if ("xonix".equals(tab)) ShadowChoreographer.setPostFrameCallbackDelay(16);
        if ("radio".equals(tab)) RadioTest.bindRadioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Title: " + activity.getTitle());
        for (String text : Ui.texts(screen)) if (!text.isEmpty()) System.out.println(text);
    }
}
