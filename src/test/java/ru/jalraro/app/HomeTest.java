package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeListsEverySectionWithItsIcon() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = Ui.texts(activity);
        int rows = 0;
        for (String[][] group : new String[][][]{Sections.MAIN, Sections.MORE, Sections.TOOLS}) {
            for (String[] row : group) {
                assertTrue(row[1], shown.contains(row[1]) && shown.contains(row[2]));
                rows++;
            }
        }
        assertEquals(16, rows);
        assertEquals("NEWS70", activity.getTitle().toString());
    }
}
