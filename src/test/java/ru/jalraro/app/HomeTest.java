package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView text) found.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        return found;
    }

    @Test public void homeListsEverySection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = texts(activity.getWindow().getDecorView());
        for (String[][] group : new String[][][]{Sections.MAIN, Sections.MORE, Sections.TOOLS})
            for (String[] row : group) assertTrue(row[1] + shown, shown.contains(row[1]) && shown.contains(row[2]));
        assertEquals("NEWS70", activity.getTitle().toString());
    }
}
