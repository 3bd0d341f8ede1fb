/*
 * Drives the soundboard player screen, opened from the dashboard card at position 0 through
 * PlayerScreens, with the audio, cache and playlist services run in-process by serve(). The tests
 * cover the playlist's start path, playback from rows and buttons, repeat mode and sharing, and
 * the row context menu that sets a sound through its settings and storage permission steps. They
 * also cover track info, the cache actions and the cache refresh after a rotation. Context actions
 * are sent by group number through choose(), which also serves what they start, and intents for
 * other services are taken from others.
 */
package com.ElriBex.Redvelvet;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest extends PlayerScreens<Audioplayer_1607000502_ffb7318328> {
	Audioplayer_1607000502_ffb7318328 open() {
		return open(0, Audioplayer_1607000502_ffb7318328.class);
	}

	MenuItem option(int id) {
		Menu menu = shadowOf(screen).getOptionsMenu();
		// onPrepareOptionsMenu runs before each lookup so the checked states reflect the screen's
		// current modes.
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	@Test
	public void firstStartExpandsAndSavesLaterStartsLoad() {
		Broadcasts broadcasts = new Broadcasts("com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_LOADED",
				"com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				"com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				"com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager.broadcast.PLAYLIST_SAVED");
		open();
		assertEquals(Arrays.asList("Low tone", "Middle tone", "High tone", "Long tone"), rows());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
		assertEquals("Soundboard", screen.toolbar.getTitle().toString());
		// Up leads back to the dashboard.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// Up starts the dashboard with CLEAR_TOP, so an existing dashboard is brought back instead
		// of a new one being stacked on it.
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Refresh shows the spinner until the manager has expanded the playlist again.
		MenuItem refresh = option(R.id.refresh);
		// The refresh item's action view, the spinner, stays expanded until serve() delivers the
		// manager's PLAYLIST_EXPANDED. That broadcast is the fourth, after the three from the
		// start.
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		serve();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("PLAYLIST_EXPANDED", broadcasts.names().get(3));

		// The first screen is destroyed and the broadcasts cleared, so the second open is checked
		// on its own: the saved file is loaded and nothing is expanded.
		controller.pause().stop().destroy();
		broadcasts.received.clear();
		open();
		assertTrue(broadcasts.names().contains("PLAYLIST_LOADED"));
		assertFalse(broadcasts.names().contains("PLAYLIST_EXPANDED"));
		assertEquals(4, rows().size());
	}

	void click(int button) {
		// serve() follows each click because the screen reaches the audio service through started
		// intents.
		screen.findViewById(button).performClick();
		serve();
	}

	@Test
	public void rowsAndButtonsPlayOnTheBoundService() {
		open();
		// A fresh start plays the first track.
		assertEquals("Low tone", audio.getCurrentItem().title);
		// Row 2 plays High tone and becomes the activated row in place of row 0; the buttons then
		// act on the bound service.
		list().getChildAt(2).performClick();
		serve();
		assertTrue(audio.isPlaying());
		assertEquals("High tone", audio.getCurrentItem().title);
		assertTrue(list().getChildAt(2).isActivated());
		assertFalse(list().getChildAt(0).isActivated());
		click(R.id.pause);
		assertTrue(audio.isPaused());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		click(R.id.next);
		assertEquals("Long tone", audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("High tone", audio.getCurrentItem().title);
		click(R.id.stop);
		assertTrue(audio.isStopped());
		click(R.id.play);
		assertTrue(audio.isPlaying());
		// Leaving the screen, not turning it, stops playback.
		controller.pause();
		serve();
		assertTrue(audio.isStopped());
	}

	@Test
	public void aTrackThatEndedPlaysAgainFromItsStart() {
		open();
		// Repeat is off: the last row plays to its end and playback stops.
		list().getChildAt(3).performClick();
		serve();
		// PlayerScreens gives every track a length of 1000 ms, so 1100 ms of looper time passes
		// the end. The cache then holds position 0 for the track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(audio.isStopped());
		assertEquals(0, cache.getItem(track(3).uri).position);
		// Tapped again, it plays from its beginning (a few ms in), not from its end.
		list().getChildAt(3).performClick();
		serve();
		assertTrue(audio.isPlaying());
		// Under 100 ms shows that playback restarted instead of resuming at the stored end.
		assertTrue(audio.getCurrentPosition() < 100);
	}

	@Test
	public void withoutAPlaylistSkippingSaysSo() {
		// Built directly rather than from the dashboard, so no playlist is loaded and next has
		// nothing to skip to.
		controller = Robolectric.buildActivity(Audioplayer_1607000502_ffb7318328.class).setup();
		screen = controller.get();
		screen.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		// Nothing plays and nothing is chosen: the app's title is shared.
		assertTrue(screen.onOptionsItemSelected(option(R.id.share)));
		assertEquals("Listening to Redvelvet", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void repeatModeCyclesAndIsKept() {
		open();
		// Each tap moves one step through ONE_TRACK, ALL_TRACKS and OFF, with a toast for each.
		// The mode is still ALL_TRACKS after the screen is destroyed and opened again.
		click(R.id.indicator_repeat);
		assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertTrue(option(R.id.repeat_mode_single).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		open();
		assertTrue(option(R.id.repeat_mode_all).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertTrue(option(R.id.repeat_mode_off).isChecked());

		// With a current track, sharing uses that track's title instead of the app's name.
		assertTrue(screen.onOptionsItemSelected(option(R.id.share)));
		assertEquals("Listening to Low tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	ContextMenu rowMenu(int index) {
		// onCreateItemContextMenu fills the menu for a row index, with that row's title as its
		// header.
		ContextMenu menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, index);
		return menu;
	}

	/** The context menu item of that group. */
	MenuItem choice(ContextMenu menu, int group) {
		// Returns the first item of the group, or null when the menu has none; the group numbers
		// are the screen's own.
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		return null;
	}

	@Test
	public void rowMenuSetsSoundsWithPermission() throws Exception {
		open();
		ContextMenu menu = rowMenu(1);
		assertEquals("Middle tone", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
		// A phone gets four items; with PHONE_TYPE_NONE the group 1 item is left out.
		assertEquals(4, menu.size());
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(choice(rowMenu(1), 1));

		// No leave to change settings: the explanation, then the settings screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
		// Storage is mounted but WRITE_SETTINGS is ignored, so the group 2 action shows an
		// explanation whose positive button opens the manage-write-settings screen for a result.
		screen.onContextItemSelected(choice(menu, 2));
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
		// Leave given, storage not yet: after its explanation the permission is asked for, and a
		// denial sets nothing.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Back from settings with the leave now allowed, and with a rationale due, the storage
		// explanation comes first; its positive button then requests the permission with code 2.
		screen.onActivityResult(50, 0, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		// A denied result starts no SetRingtoneService.
		assertNull(Services.started(SetRingtoneService.class));

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onContextItemSelected(choice(menu, 2));
		// With storage granted, the action starts SetRingtoneService, which is run by hand to copy
		// the track into the media store as the default notification sound.
		Intent set = Services.started(SetRingtoneService.class);
		Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(set);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor entry = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
			assertTrue(entry.moveToFirst());
			// The entry sits in the notifications directory and is flagged as a notification,
			// while the alarm default stays unset.
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS, entry.getString(0));
			assertEquals(1, entry.getInt(1));
		}
		try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
			assertEquals(4044, copy.available());
		}
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		track(3).type = AudioItem.Type.STREAM;
		// A stream row cannot become an alarm sound: group 3 only shows a toast and starts
		// nothing.
		screen.onContextItemSelected(choice(rowMenu(3), 3));
		assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(Services.started(SetRingtoneService.class));
	}

	@Test
	public void trackInfoShowsWhatTheTrackAndItsServerTell() throws Exception {
		open();
		// Group 6 opens the track info; for an asset the stream stats view is hidden.
		choose(6, 0);
		Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals("Low tone", dialogText(R.id.title_text));
		assertEquals("A short low tone.", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.shoutcast_text));
		// Robolectric prepares a screen's dialog only when it makes it: a new screen shows the next.
		controller.pause().stop().destroy();
		open();

		try (TestServer server = new TestServer().serve("/7.html", 200, "text/html",
				"<html><body>5,1,9,100,3,128,Evening News</body></html>".getBytes())) {
			AudioItem stream = track(3);
			stream.type = AudioItem.Type.STREAM;
			stream.uri = server.url("/live");
			choose(6, 3);
			// The wait also checks the title, because the latest dialog may still be the Low tone
			// one from the first screen.
			Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogText(R.id.title_text).startsWith("Long tone"));
			assertEquals("Long tone\n\nEvening News", dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		}
	}

	@Test
	public void cacheItemsActThroughTheCacheService() throws Exception {
		open();
		// The track file is served as 300 zero bytes.
		try (TestServer server = new TestServer().serve("/long_tone.mp3", 200, "audio/mpeg", new byte[300])) {
			String url = server.url("/long_tone.mp3");
			track(3).uri = url;
			// Download and play: once downloaded, the audio service is asked to play the track.
			choose(11, 3);
			// The download request is taken from others and run by hand. serve() then delivers
			// what the finished download starts, which includes a PLAY intent for AudioService
			// with track index 3.
			Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(other(FileDownloader.class));
			serve();
			assertTrue(cache.isDownloaded(url));
			Intent play = other(AudioService.class);
			assertEquals("com.ElriBex.Redvelvet.audio.action.PLAY", play.getAction());
			assertEquals(3, play.getIntExtra("com.ElriBex.Redvelvet.extra.TRACK_INDEX", -1));

			// Group 18 resets the stored position of 700 to 0, and groups 14, 16 and 17 play,
			// pause and stop through the audio service.
			cache.setItemPosition(url, 700);
			choose(18, 3);
			assertEquals(0, cache.getItem(url).position);
			choose(14, 3);
			assertEquals(url, audio.getCurrentItem().uri);
			choose(16, 3);
			assertTrue(audio.isPaused());
			choose(17, 3);
			assertTrue(audio.isStopped());
			File file = new File(cache.getItemPath(url));
			assertTrue(file.exists());
			choose(19, 3);
			// Group 19 removes the cached file; the cache only stops reporting it as downloaded
			// after some looper turns, hence the wait.
			Services.waitFor(() -> !cache.isDownloaded(url));
			assertFalse(file.exists());
			// others is cleared before each action so other() finds the intent that action just
			// started: group 12 queues a new download and group 13 cancels it.
			others.clear();
			choose(12, 3);
			assertEquals(url, other(FileDownloader.class).getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI"));
			assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).status);
			others.clear();
			choose(13, 3);
			assertEquals("com.ElriBex.Redvelvet.FileDownloader.action.CANCEL", other(FileDownloader.class).getAction());

		}
	}

	@Test
	public void cacheRefreshFollowsFilesAndPlayback() throws Exception {
		// A cache holding a download whose file path no longer exists, plus the first track marked
		// READY. It is registered before the screen opens so the cache service works on it.
		AudioCacheMap map = AudioCacheServiceTest.downloaded(16, "https://example.com/redvelvet/long_tone.mp3", "/gone/long_tone.mp3");
		map.setState("low_tone.wav", CacheItem.CacheState.READY);
		AudioCacheService.registerCache("audio_cache.dat", map);
		open();
		assertEquals("Low tone", audio.getCurrentItem().title);
		// The screen turns (so playback goes on) and is shown again: the cache service binds anew.
		shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.pause().stop().restart().start().resume();
		// serve() delivers what the renewed binding starts; the refresh that follows finishes off
		// the main path, hence waitFor.
		serve();
		// The task marks the playing track and clears the flag of a download whose file is gone.
		Services.waitFor(() -> cache.getItem("low_tone.wav").status == CacheItem.CacheState.PLAYING
				&& !cache.isDownloaded("https://example.com/redvelvet/long_tone.mp3"));
		// Unregistered so this map is not picked up by tests that run afterwards.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}
}
