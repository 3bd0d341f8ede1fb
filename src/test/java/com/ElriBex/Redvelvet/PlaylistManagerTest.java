/*
 * Runs each of the two playlist managers through one shared script of LOAD, EXPAND, SAVE and
 * CANCEL requests, sent as intents to its onHandleIntent, with CANCEL going through
 * onStartCommand. Each test hands runsRequests its manager's handlers and static status readers as
 * lambdas, so one body checks both managers. A shared-preferences listener records what the
 * readers report each time a status is written, and a Broadcasts helper collects what the manager
 * announces. The steps build on each other: the file is missing, then expanded and saved, then
 * loaded fresh, stale and corrupt, and the current playlist is swapped out to make saving fail.
 */
package com.ElriBex.Redvelvet;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/**
 * Both playlist managers answer the same requests; each is run through all of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the extra keys, which both managers share; action and broadcast names instead use
	 * the per-player prefix built in runsRequests.
	 */
	static final String EXTRA = "com.ElriBex.Redvelvet.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by statusListener and cleared before the EXPAND step, so each assert sees only the
	 * writes of the requests it checks.
	 */
	final List<String> statuses = new ArrayList<>();
	/**
	 * Kept in a field rather than only passed to register, because shared preferences hold their
	 * change listeners weakly and a local lambda could be collected and stop recording.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener statusListener;

	@Test
	public void soundboardManager() throws Exception {
		Audioplayer_1607000502_ffb7318328_PlaylistManager manager =
				Robolectric.buildIntentService(Audioplayer_1607000502_ffb7318328_PlaylistManager.class).create().get();
		runsRequests("Audioplayer_1607000502_ffb7318328", manager::onHandleIntent, intent -> manager.onStartCommand(intent, 0, 1),
				() -> Audioplayer_1607000502_ffb7318328_PlaylistManager.readStatus(app),
				Audioplayer_1607000502_ffb7318328_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1607000502_ffb7318328_PlaylistManager::setCurrentPlaylist,
				() -> Audioplayer_1607000502_ffb7318328_PlaylistManager.isLoading(app),
				() -> Audioplayer_1607000502_ffb7318328_PlaylistManager.isSaving(app),
				() -> Audioplayer_1607000502_ffb7318328_PlaylistManager.isExpanding(app),
				Arrays.asList("Low tone", "Middle tone", "High tone", "Long tone"));
	}

	@Test
	public void radioManager() throws Exception {
		Audioplayer_1607001217_d5121e45e2_PlaylistManager manager =
				Robolectric.buildIntentService(Audioplayer_1607001217_d5121e45e2_PlaylistManager.class).create().get();
		// The radio manager's combined readers fill the loading and saving slots here. Both
		// managers are expected to produce the same status strings, so the soundboard's separate
		// readers must also report loading and saving while it expands.
		runsRequests("Audioplayer_1607001217_d5121e45e2", manager::onHandleIntent, intent -> manager.onStartCommand(intent, 0, 1),
				() -> Audioplayer_1607001217_d5121e45e2_PlaylistManager.getStatus(app),
				Audioplayer_1607001217_d5121e45e2_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1607001217_d5121e45e2_PlaylistManager::setCurrentPlaylist,
				() -> Audioplayer_1607001217_d5121e45e2_PlaylistManager.isLoadingOrExpanding(app),
				() -> Audioplayer_1607001217_d5121e45e2_PlaylistManager.isSavingOrExpanding(app),
				() -> Audioplayer_1607001217_d5121e45e2_PlaylistManager.isExpanding(app),
				Arrays.asList("Chime", "Bell", "Evening show", "Live radio"));
	}

	void runsRequests(String player, Consumer<Intent> handle, Consumer<Intent> start, Supplier<PlaylistStatus> status,
			Supplier<Playlist> current, Consumer<Playlist> setCurrent, BooleanSupplier loading, BooleanSupplier saving,
			BooleanSupplier expanding, List<String> titles) throws Exception {
		// For a player X the actions become com.ElriBex.Redvelvet.X.PlaylistManager.action.LOAD
		// and so on, and the file X_playlist.json is used by the file-based requests below.
		String prefix = "com.ElriBex.Redvelvet." + player + ".PlaylistManager.";
		String file = player + "_playlist.json";
		Broadcasts broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
		// What the static readers say as each status is written.
		statusListener = (preferences, key) -> statuses.add(status.get() + (loading.getAsBoolean() ? " loading" : "")
				+ (saving.getAsBoolean() ? " saving" : "") + (expanding.getAsBoolean() ? " expanding" : ""));
		// The manager writes its status into preferences named after the player, and mode 0 opens
		// them privately.
		app.getSharedPreferences("com.ElriBex.Redvelvet." + player + ".PlaylistManager", 0)
				.registerOnSharedPreferenceChangeListener(statusListener);

		// With no file yet, the status goes LOADING and then NOT_FOUND, and the failure broadcast
		// carries NOT_FOUND in its status extra.
		handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
		assertEquals(Arrays.asList("LOADING loading", "NOT_FOUND"), statuses);
		assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// A bare playlist that holds only the id the expanded one will have. It is set as current
		// so the audio service below has something to wait for.
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.name = player + "/playlist_1";
		setCurrent.accept(skeleton.build());
		// A player waits for this playlist; it plays the expanded one.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The service asks to play this playlist by id before it is expanded. After EXPAND it must
		// hold the very object the manager made current.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.ElriBex.Redvelvet.extra.PLAYLIST_ID", skeleton.name), 0, 1);
		statuses.clear();
		// The resource ids are looked up by name through array(). SAVE_AFTER_EXPANDING makes this
		// single request also write the file, which adds the SAVING and SAVED statuses and a
		// PLAYLIST_SAVED broadcast.
		handle.accept(new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", array(player, "files")).putExtra(EXTRA + "TITLES_RES_ID", array(player, "titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(player, "descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(player, "types")));
		// While expanding, all three readers report true; while saving, only the saving reader
		// does.
		assertEquals(Arrays.asList("EXPANDING loading saving expanding", "EXPANDED", "SAVING saving", "SAVED"), statuses);
		// Broadcasts keeps everything received since it was made, so the NOT_LOADED from the first
		// LOAD still comes first.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
		Playlist expanded = current.get();
		assertSame(expanded, service.getPlaylist());
		service.onDestroy();
		// The titles come from the player's track arrays. The first item is an asset and the
		// fourth is of some other type.
		assertEquals(titles, titlesOf(expanded));
		assertEquals(player, expanded.folder);
		assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
		assertNotEquals(AudioItem.Type.ASSET, expanded.getItem(3).type);

		// Loading the saved file builds a new Playlist object with the same id and titles, and the
		// status is FRESH.
		handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
		assertEquals(PlaylistStatus.FRESH, status.get());
		assertEquals(expanded.id, broadcasts.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertNotSame(expanded, current.get());
		assertEquals(titles, titlesOf(current.get()));
		// Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS, so the same load now
		// reads as STALE.
		Thread.sleep(5);
		handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals(PlaylistStatus.STALE, status.get());
		// Overwrites the file with a JSON array that is never closed, so the next LOAD fails to
		// parse and reports ERROR_LOADING.
		try (OutputStream out = app.openFileOutput(file, 0)) {
			out.write("{\"items\": [".getBytes());
		}
		handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
		assertEquals(PlaylistStatus.ERROR_LOADING, status.get());

		// With no current playlist, SAVE has nothing to write; the status becomes ERROR_SAVING and
		// the ERROR broadcast carries it.
		setCurrent.accept(null);
		handle.accept(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", file));
		assertEquals(PlaylistStatus.ERROR_SAVING, status.get());
		assertEquals("ERROR_SAVING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));

		setCurrent.accept(expanded);
		// After CANCEL arrives through onStartCommand, the following LOAD and EXPAND end with the
		// cancelled statuses, and the EXPAND does so even without a file name or resource ids.
		start.accept(new Intent(prefix + "action.CANCEL"));
		handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status.get());
		handle.accept(new Intent(prefix + "action.EXPAND"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.get());
	}

	int array(String player, String kind) {
		// Resolves a name such as X_track_titles among the array resources; getIdentifier returns
		// 0 when no such array exists.
		return app.getResources().getIdentifier(player + "_track_" + kind, "array", app.getPackageName());
	}

	/**
	 * Collects the titles in index order through getItem, for every index from 0 up to size() - 1.
	 */
	static List<String> titlesOf(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) titles.add(playlist.getItem(i).title);
		return titles;
	}
}
