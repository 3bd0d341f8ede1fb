/*
 * Drives the radio player screen, opened from the dashboard card at position 1, through
 * PlayerScreens. Its first start expands and saves the playlist and a later start loads it, and a
 * tapped row plays on the bound audio service. The track-info context action, group 6, shows what
 * the track tells and, for a stream, what its server page tells, or falls back when the page says
 * nothing useful.
 */
package com.ElriBex.Redvelvet;

import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadioTest extends PlayerScreens<Audioplayer_1607001217_d5121e45e2> {
	/**
	 * Prefix of the radio manager's broadcast actions; the tests append the broadcast name to it.
	 */
	static final String MANAGER = "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.broadcast.";

	Audioplayer_1607001217_d5121e45e2 open() {
		return open(1, Audioplayer_1607001217_d5121e45e2.class);
	}

	/** Opens a new screen: Robolectric prepares a screen's dialog only when it makes it. */
	Audioplayer_1607001217_d5121e45e2 reopen() {
		controller.pause().stop().destroy();
		return open();
	}

	void waitForTrackInfo() throws Exception {
		// Showing track info may need a fetch, so the main looper is idled step by step until the
		// latest dialog is an AlertDialog.
		Services.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void listIsExpandedOnceThenLoadedAndRowsPlay() {
		Broadcasts broadcasts = new Broadcasts(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
				MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED");
		open();
		assertEquals(Arrays.asList("Chime", "Bell", "Evening show", "Live radio"), rows());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
		// The tap starts the audio service and serve() hands that start to it; afterwards Bell is
		// playing and row 1 is activated.
		list().getChildAt(1).performClick();
		serve();
		assertTrue(audio.isPlaying());
		assertEquals("Bell", audio.getCurrentItem().title);
		assertTrue(list().getChildAt(1).isActivated());

		// Cleared so the reopened screen yields only PLAYLIST_LOADED, which shows the saved file
		// was read instead of being expanded again.
		broadcasts.received.clear();
		reopen();
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts.names());
		assertEquals(4, rows().size());
	}

	@Test
	public void streamInfoComesFromItsServer() throws Exception {
		open();
		try (TestServer server = new TestServer()
				.serve("/7.html", 200, "text/html", "<html><body>12,1,40,500,7,96,Night Jazz</body></html>".getBytes())
				.serve("/down/7.html", 200, "text/html", "<html><body>Server down</body></html>".getBytes())) {
			// Row 3 is pointed at the test server's page. Its body is one comma-separated line,
			// and the asserts take the listeners, unique listeners and bitrate from it, plus the
			// title that is appended to the track's title.
			track(3).html = server.url("/7.html");
			choose(6, 3);
			waitForTrackInfo();
			assertEquals("Live radio\n\nNight Jazz", dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 (7 unique)"));
			assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 96 kbps"));

			reopen();
			String down = server.url("/down/7.html");
			track(3).html = down;
			choose(6, 3);
			waitForTrackInfo();
			// A page without that line is kept as lastStatusFailure. The dialog then hides the
			// stream stats and shows the track's own description.
			assertEquals("<html><body>Server down</body></html>", screen.lastStatusFailure);
			assertNull(dialogText(R.id.shoutcast_text));
			assertEquals("The station, live.", dialogText(R.id.description_text));
			// That page told nothing: asked again, the screen shows the track without fetching it.
			screen.lastStatusFailure = null;
			// Both fields are reset by hand so they can only be set again by this third request.
			screen.showingTrackInfo = false;
			choose(6, 3);
			assertTrue(screen.showingTrackInfo);
			assertNull(screen.lastStatusFailure);
		}
	}

	@Test
	public void trackInfoOfAssetsAndFailedFetches() throws Exception {
		open();
		// A field set on the adapter's item is what the dialog shows. A view with no value, like
		// artist here, is hidden and reads as null.
		track(0).year = "2016";
		choose(6, 0);
		waitForTrackInfo();
		assertEquals("Chime", dialogText(R.id.title_text));
		assertEquals("2016", dialogText(R.id.year_text));
		assertEquals("A short chime.", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.artist_text));

		// An asset uri that does not exist gives a toast instead of a dialog.
		track(1).uri = "missing.wav";
		choose(6, 1);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
