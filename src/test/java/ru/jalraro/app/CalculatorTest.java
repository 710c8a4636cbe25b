package ru.jalraro.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private MainActivity activity;

    private String press(String... keys) {
        for (String key : keys) Ui.tap(activity, key);
        return ((TextView) Ui.find(activity.getWindow().getDecorView(), TextView.class, null)).getText().toString();
    }

    @Test public void keypadShowsResultsAndMessages() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "Калькулятор");
        assertEquals("NEWS70", activity.getTitle().toString());
        assertEquals("0,3", press("0", ",", "1", "+", "0", ",", "2", "="));
        assertEquals("20", press("C", "(", "2", "+", "3", ")", "×", "4", "="));
        assertEquals("0,5", press("C", "5", "0", "%", "="));
        assertEquals("Деление на ноль", press("7", "÷", "0", "="));
        assertEquals("Введите число", press("C", "="));
        assertEquals("Закройте скобку", press("(", "1", "−", "2", "="));
    }
}
