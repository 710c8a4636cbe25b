package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    @Test public void rowsOpenPortalPagesTitledByThePageShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(activity, "Погода");
        WebView web = Ui.find(activity.getWindow().getDecorView(), WebView.class, null);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://portal.example/weather", shadow.getLastLoadedUrl());
        assertEquals("Погода", activity.getTitle().toString());
        shadow.getWebViewClient().onPageStarted(web, "https://portal.example/news/12", null);
        assertEquals("Новости", activity.getTitle().toString());
        shadow.getWebViewClient().onPageStarted(web, "https://portal.example/unknown", null);
        assertEquals("NEWS70", activity.getTitle().toString());
        activity.onBackPressed();
        assertNull(Ui.find(activity.getWindow().getDecorView(), WebView.class, null));
        assertTrue(Ui.texts(activity).contains("Калькулятор"));

        Ui.tap(activity, "Главная");
        web = Ui.find(activity.getWindow().getDecorView(), WebView.class, null);
        assertEquals("https://portal.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Главная", activity.getTitle().toString());
        // With history, Back walks it before going home.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(web, Ui.find(activity.getWindow().getDecorView(), WebView.class, null));
    }
}
