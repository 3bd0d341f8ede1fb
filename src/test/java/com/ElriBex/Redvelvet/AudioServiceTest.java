/*
 * Exercises AudioService and its SoundboardService subclass under Robolectric. Each test binds a
 * created service, gives it the soundboard playlist built from resource arrays, and drives it with
 * start intents whose TRACK_INDEX extra picks a track. ShadowMediaPlayer reports every source as
 * one second long, so idling the main looper past a second finishes a track. Results are read from
 * the service's getters, its foreground notification and its state, track, position and error
 * broadcasts.
 */
package com.ElriBex.Redvelvet;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String EXTRA = "com.ElriBex.Redvelvet.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	final Broadcasts broadcasts = new Broadcasts("com.ElriBex.Redvelvet.broadcast.STATE_CHANGED",
			"com.ElriBex.Redvelvet.broadcast.TRACK_CHANGED", "com.ElriBex.Redvelvet.broadcast.POSITION_CHANGED",
			"com.ElriBex.Redvelvet.broadcast.ERROR");
	AudioService service;

	/** Every track plays for a second. */
	@Before
	public void tracksLastASecond() {
		// MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, which the 1100 ms
		// idle in finishTrack runs past.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void destroy() {
		// service stays null if a test fails before binding, hence the check.
		if (service != null) service.onDestroy();
	}

	/** The soundboard's playlist: three asset tones and a remote track. */
	static Playlist soundboard(Application app) {
		// The playlist id passed here is the one playOfAnUnknownPlaylistWaitsForItsLoad sends as
		// PLAYLIST_ID.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audioplayer_1607000502_ffb7318328/playlist_1",
				"Audioplayer_1607000502_ffb7318328/playlist_1");
		return expander.fromResources(app, R.array.Audioplayer_1607000502_ffb7318328_track_files,
				R.array.Audioplayer_1607000502_ffb7318328_track_titles, R.array.Audioplayer_1607000502_ffb7318328_track_descriptions,
				R.array.Audioplayer_1607000502_ffb7318328_track_types).build();
	}

	AudioService bound(Class<? extends AudioService> type) {
		AudioService created = Robolectric.buildService(type).create().get();
		service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).serviceReference.get();
		assertSame(created, service);
		return service;
	}

	/**
	 * Idling the main looper after the command lets preparation, state changes and broadcasts
	 * finish before the assertions run. Tests pass -1 where no track is chosen.
	 */
	void send(String action, int trackIndex) {
		service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", trackIndex), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesStopsAndSkips() {
		bound(SoundboardService.class).setPlaylist(soundboard(app));
		assertEquals("com.ElriBex.Redvelvet.soundboard.action.PLAY", service.getPlayAction());
		// The generic audio play action is not SoundboardService's play action, so the service
		// stays stopped.
		send("com.ElriBex.Redvelvet.audio.action.PLAY", 1);
		assertTrue(service.isStopped());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", service.getCurrentItem().title);
		assertEquals("Middle tone", service.getNowPlayingText());
		// A single play yields these three broadcasts in this order, and the last one reports
		// PLAYING.
		assertEquals(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "STATE_CHANGED"), broadcasts.names());
		assertEquals("PLAYING", broadcasts.last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		// The notification opens the playlist's screen.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328", opens.getComponent().getClassName());
		assertTrue(opens.getBooleanExtra("fromNotification", false));

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		send(service.getNextAction(), -1);
		assertEquals("High tone", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		assertEquals("Middle tone", service.getCurrentItem().title);
		service.seekTo(300);
		assertEquals(300, broadcasts.last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void endOfTrackFollowsTheRepeatModeAndFailuresAreBroadcast() {
		bound(AudioService.class).setPlaylist(soundboard(app));
		// Index 2 is High tone. When it ends, playback moves on to index 3, Long tone, and the
		// service stops after that last track.
		send(service.getPlayAction(), 2);
		finishTrack();
		assertEquals("Long tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		finishTrack();
		assertTrue(service.isStopped());

		// ONE_TRACK replays the same track when it ends; setStopAfterCurrent(true) overrides that
		// at the next end.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		finishTrack();
		assertEquals("High tone", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		service.setStopAfterCurrent(true);
		finishTrack();
		assertTrue(service.isStopped());

		// Makes the remote fourth track throw when its source is set. Playing index 3 then stops
		// the service and broadcasts a message built from the title and the exception text.
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.com/redvelvet/long_tone.mp3"), new IOException("unreachable"));
		send(service.getPlayAction(), 3);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Long tone: unreachable", broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void playOfAnUnknownPlaylistWaitsForItsLoad() throws Exception {
		// The playlist exists only on disk, in soundboard.json; the bound service is given none,
		// so it can't play PLAYLIST_ID yet.
		new Playlist.PlaylistFile(soundboard(app)).write(app, "soundboard.json");
		bound(AudioService.class);
		Intent load = Audioplayer_1607000502_ffb7318328_PlaylistManager.createLoadIntent(app, "soundboard.json");
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "Audioplayer_1607000502_ffb7318328/playlist_1")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		// Asked to play an unknown playlist, the service sends PLAYLIST_LOAD_INTENT and waits, so
		// nothing is active.
		assertFalse(service.isActive());
		// Running the playlist manager loads the file. Once the looper idles, the waiting play
		// goes ahead with track 1.
		Robolectric.buildIntentService(Audioplayer_1607000502_ffb7318328_PlaylistManager.class).create().get()
				.onHandleIntent(Services.started(Audioplayer_1607000502_ffb7318328_PlaylistManager.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", service.getCurrentItem().title);
	}
}
