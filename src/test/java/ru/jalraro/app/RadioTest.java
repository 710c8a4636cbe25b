package ru.jalraro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs with the stand-in of stubs/ (bash stubs/run). */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /** The host's part: binding the controller to the service, as Android would. */
    static RadioService bindRadioService() {
        Application app = RuntimeEnvironment.getApplication();
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class),
                service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
        return service;
    }

    @Test public void stationsRefreshPlayStopAndReportErrors() throws Exception {
        RadioService service = bindRadioService();
        Player player = service.onGetSession(null).getPlayer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("tab", "radio")).setup();
        MainActivity activity = controller.get();
        assertTrue(Ui.texts(activity).containsAll(java.util.List.of("Томск FM", "Маяк", "Радио России")));
        assertTrue(!Ui.texts(activity).contains("Томское ТВ"));
        Ui.waitFor("the stand-in's catalog", () -> Ui.texts(activity).contains("Радио Кедр"));
        assertTrue(Catalog.load(activity).size() >= 10);

        Ui.waitFor("a direct station", () -> {
            Ui.tap(activity, "Томск FM");
            MediaItem item = player.getCurrentMediaItem();
            return item != null && item.mediaId.equals("tomsk-fm");
        });
        MediaItem item = player.getCurrentMediaItem();
        assertEquals("https://stream.radio.example/tomsk-fm.mp3", item.localConfiguration.uri.toString());
        assertEquals("Томск FM", item.mediaMetadata.title.toString());
        assertTrue(player.getPlayWhenReady());

        Ui.tap(activity, "Маяк");
        Ui.waitFor("the API's stream for 81", () -> player.getCurrentMediaItem().mediaId.equals("radio-81"));
        assertEquals("https://stream.smotrim.ru/live/81.mp3", player.getCurrentMediaItem().localConfiguration.uri.toString());
        Ui.tap(activity, "Стоп");
        Ui.waitFor("stop", () -> player.getPlaybackState() == Player.STATE_IDLE && player.getPlayerError() == null);

        Ui.tap(activity, "Радио России");
        Ui.waitFor("the session error", () -> Ui.texts(activity).contains("Станция временно недоступна. Повторите подключение."));
        controller.destroy();
        service.onDestroy();
    }
}
