/*
 * Runs one ExoPlayer behind a Media3 media session so radio can play in the background with a
 * media notification. Controllers ask for items by media ID only. The session callback resolves
 * those IDs on one background thread: it loads the catalog and turns each matching station into a
 * playable URI with metadata. The session activity opens MainActivity on the radio tab. The player
 * and session are created in onCreate and released in onDestroy, after the resolver thread is
 * stopped.
 */
package ru.jalraro.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionError;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Player and media session for background radio playback. */
public final class RadioService extends MediaSessionService {
	private ExoPlayer player;
	private MediaSession session;
	/**
	 * A single thread keeps catalog loading and stream lookups off the main thread and runs them
	 * one at a time.
	 */
	private final ExecutorService resolver = Executors.newSingleThreadExecutor();
	@Override public void onCreate(){super.onCreate();var provider=new DefaultMediaNotificationProvider.Builder(this).build();provider.setSmallIcon(R.drawable.ic_radio);setMediaNotificationProvider(provider);player=new ExoPlayer.Builder(this).build();
		// Passing true makes the player manage audio focus itself.
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),true);
		// The network wake mode keeps the device awake while streaming. Playback pauses when audio
		// becomes noisy, for example when headphones are unplugged.
		player.setWakeMode(C.WAKE_MODE_NETWORK);player.setHandleAudioBecomingNoisy(true);
		// SINGLE_TOP reuses a MainActivity that is already on top instead of stacking a new one.
		var open=PendingIntent.getActivity(this,1,new Intent(this,MainActivity.class).putExtra("tab","radio").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		session=new MediaSession.Builder(this,player).setSessionActivity(open).setCallback(new MediaSession.Callback(){
			@Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession s,MediaSession.ControllerInfo info,List<MediaItem> requestedItems){
				var future=SettableFuture.<List<MediaItem>>create();
				// Each requested ID is matched to the first supported catalog station with the
				// same id, so the results keep the request order. A logo path starting with "/" is
				// made absolute with the portal host.
				resolver.execute(()->{try{var items=new ArrayList<MediaItem>();var list=Catalog.load(RadioService.this);for(var requested:requestedItems)for(var c:list)if(RadioStreams.supported(c)&&c.id.equals(requested.mediaId)){items.add(new MediaItem.Builder().setMediaId(c.id).setUri(RadioStreams.resolve(c)).setMediaMetadata(new MediaMetadata.Builder().setTitle(c.title).setArtist("NEWS70 · "+c.coverage).setArtworkUri(Uri.parse(c.logo.startsWith("/")?"https://portal.example"+c.logo:c.logo)).build()).build());break;}
					// If any ID has no match, the counts differ and the whole request fails; two
					// IDs asked with one found is an error. The error completes the future and is
					// also posted on the main thread to the calling controller, but only if this
					// session is still current.
					if(items.size()!=requestedItems.size())throw new IllegalArgumentException("Unsupported station");future.set(items);}catch(Exception e){future.setException(e);new Handler(getMainLooper()).post(()->{if(session==s)s.sendError(info,new SessionError(-1,"Станция временно недоступна. Повторите подключение."));});}});return future;}
		}).build();}
	@Override public MediaSession onGetSession(MediaSession.ControllerInfo controller) {return session;}
	/**
	 * When the task is removed, the service stops only if the player is not set to play.
	 */
	@Override public void onTaskRemoved(Intent rootIntent){if(!player.getPlayWhenReady())stopSelf();}
	/**
	 * The resolver is shut down first so pending lookups stop before the session and player are
	 * released.
	 */
	@Override public void onDestroy(){resolver.shutdownNow();if(session!=null)session.release();if(player!=null)player.release();super.onDestroy();}
}
