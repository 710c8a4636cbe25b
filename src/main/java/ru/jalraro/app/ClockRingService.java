/*
 * Rings one alarm at a time as a foreground service. A RING command posts an alarm notification
 * with snooze, stop and full-screen actions. It then takes a partial wake lock, requests transient
 * audio focus, loops the alarm sound and vibrates. The static activeId is shared with
 * ClockRingActivity and with this service's SNOOZE and STOP handling, so those act only on the
 * alarm now ringing. Sound, vibration, focus and wake lock are all released in onDestroy.
 */
package ru.jalraro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

public final class ClockRingService extends Service {
    static final String RING = "ru.jalraro.CLOCK_RING";
    static final String SNOOZE = "ru.jalraro.CLOCK_SNOOZE";
    static final String STOP = "ru.jalraro.CLOCK_STOP";
    static final int NOTICE = 7001;
    /**
     * Id of the alarm now ringing, or -1 when none; set on each RING and reset in onDestroy.
     */
    static volatile int activeId = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audio;
    private AudioFocusRequest focus;
    private MediaPlayer sound;
    private Vibrator vibrator;
    private PowerManager.WakeLock wake;
    /**
     * Playback needs both flags: whichever of preparation or focus gain comes second starts the
     * sound.
     */
    private boolean focusGranted;
    private boolean prepared;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int started) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        int ringId = intent.getIntExtra("id", -1);
        String action = intent.getAction();
        if (STOP.equals(action) || SNOOZE.equals(action)) {
            // A snooze or stop from an older notification or page whose id no longer rings is
            // ignored, and ringing goes on.
            if (ringId == activeId) {
                if (SNOOZE.equals(action)) ClockStore.snooze(this, ringId);
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        if (!RING.equals(action) || ringId < 0) { stopSelf(); return START_NOT_STICKY; }
        // Releasing first lets a new RING replace a ringing alarm without keeping the previous
        // player, focus or wake lock.
        releaseSound();
        activeId = ringId;
        String label = intent.getStringExtra("label");
        String time = intent.getStringExtra("time");
        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel("alarm-clock", "Будильники NEWS70",
            NotificationManager.IMPORTANCE_HIGH);
        // The channel is silent because the service plays the sound itself through MediaPlayer.
        channel.setSound(null, null);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
        // Using ringId as the request code keeps different alarms' intents apart, and
        // FLAG_UPDATE_CURRENT refreshes the extras for the same id.
        PendingIntent full = PendingIntent.getActivity(this, ringId,
            new Intent(this, ClockRingActivity.class).putExtra("id", ringId)
                .putExtra("label", label).putExtra("time", time)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "alarm-clock")
            .setSmallIcon(R.drawable.ic_timer)
            .setContentTitle(label == null ? "Будильник" : label)
            .setContentText(time + " · NEWS70")
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(full)
            .addAction(new Notification.Action.Builder(null, "Отложить на 5 минут",
                command(this, SNOOZE, ringId)).build())
            .addAction(new Notification.Action.Builder(null, "Выключить",
                command(this, STOP, ringId)).build());
        // From API 34 the full-screen intent may not be allowed; the page then opens only from the
        // notification.
        if (Build.VERSION.SDK_INT < 34 || manager.canUseFullScreenIntent()) {
            builder.setFullScreenIntent(full, true);
        }
        // Must run promptly, because ClockReceiver started this service with
        // startForegroundService.
        startForeground(NOTICE, builder.build());
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NEWS70:alarm");
        // Ten minutes matches the stopSelf timeout posted below.
        wake.acquire(10 * 60 * 1000L);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Because delayed gain is accepted, a later AUDIOFOCUS_GAIN starts prepared playback, and
        // any other change pauses it.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(change -> {
                focusGranted = change == AudioManager.AUDIOFOCUS_GAIN;
                if (sound != null && prepared) {
                    if (focusGranted) sound.start();
                    else if (sound.isPlaying()) sound.pause();
                }
            }).build();
        focusGranted = audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        try {
            sound = new MediaPlayer();
            sound.setAudioAttributes(attrs);
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the notification sound when there is no default alarm sound. Any
            // failure here is only logged, and the notification and vibration still go on.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            sound.setDataSource(this, uri);
            sound.setLooping(true);
            sound.setOnPreparedListener(player -> {
                prepared = true;
                if (focusGranted) player.start();
            });
            sound.prepareAsync();
        } catch (Exception error) {
            Log.e("NEWS70", "Alarm sound unavailable", error);
        }
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Pattern {0, 500, 500} with repeat index 0 starts at once and cycles 500 ms on, 500
            // ms off until cancel in releaseSound.
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 500, 500}, 0));
        }
        handler.removeCallbacksAndMessages(null);
        // Removing earlier callbacks restarts the ten-minute limit for each new RING.
        handler.postDelayed(() -> stopSelf(), 10 * 60 * 1000L);
        return START_NOT_STICKY;
    }

    /**
     * Builds the PendingIntent that sends an action and alarm id to this service. The id as
     * request code separates alarms, while SNOOZE and STOP for one id differ by action.
     */
    static PendingIntent command(Context context, String action, int id) {
        return PendingIntent.getService(context, id, new Intent(context, ClockRingService.class)
            .setAction(action).putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void releaseSound() {
        // Flags reset first so the focus listener cannot start a player that is being released.
        prepared = false;
        focusGranted = false;
        if (sound != null) { sound.release(); sound = null; }
        if (vibrator != null) vibrator.cancel();
        if (audio != null && focus != null) audio.abandonAudioFocusRequest(focus);
        if (wake != null && wake.isHeld()) wake.release();
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        releaseSound();
        // Resetting the id lets ClockRingActivity's check close its page.
        activeId = -1;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
