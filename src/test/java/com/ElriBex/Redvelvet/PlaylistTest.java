/*
 * Checks Playlist and AudioItem directly on the soundboard playlist built by
 * AudioServiceTest.soundboard. The tests cover how the current index moves under the repeat and
 * shuffle modes, how items and playlists are found and compared, and what survives being written
 * to and read back from a playlist file and a trip through a Parcel.
 */
package com.ElriBex.Redvelvet;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void advanceAndPreviousFollowTheModes() {
		Playlist playlist = AudioServiceTest.soundboard(app);
		// A new playlist has no current track. Index 3 is the last of the four items, as
		// getItem(4) returning null at the end shows.
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(3);
		// A manual advance from the last item wraps to 0, and previous from 0 wraps back to 3.
		assertTrue(playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(3, playlist.getCurrentIndex());
		// At the end of the last track with the starting modes, advance returns false and the
		// index stays at 3. With ONE_TRACK the index also stays at 3, and with ALL_TRACKS it wraps
		// to 0, both returning true.
		assertFalse(playlist.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// From index 0 with repeat OFF, an end of track simply steps to 1.
		assertTrue(playlist.advance(Playlist.PlaylistAdvanceReason.END_OF_TRACK));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With shuffle on, each of 20 manual advances must land on a valid index that differs from
		// the one before.
		for (int i = 0; i < 20; i++) {
			int before = playlist.getCurrentIndex();
			assertTrue(playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL));
			assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != before);
		}
		assertNull(playlist.getItem(4));
	}

	@Test
	public void itemsAndPlaylistsAreFoundAndCompared() {
		Playlist playlist = AudioServiceTest.soundboard(app);
		Playlist other = AudioServiceTest.soundboard(app);
		assertTrue(playlist.isSameAs(other) && playlist.matches(other));
		// After the title change, isSameAs still holds but matches does not. indexOfItem finds the
		// unchanged item 2 and misses the renamed item 1, so it compares more than isSameAs does.
		other.getItem(1).title = "Renamed";
		assertTrue(playlist.isSameAs(other));
		assertFalse(playlist.matches(other));
		assertEquals(2, playlist.indexOfItem(other.getItem(2)));
		assertEquals(-1, playlist.indexOfItem(other.getItem(1)));
		// indexOfUri matches the stored uri, here the second track's file name.
		assertEquals(1, playlist.indexOfUri("middle_tone.wav"));
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(playlist.getItem(0), null));
		assertEquals("Audioplayer_1607000502_ffb7318328", playlist.folder);
		assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1607000502_ffb7318328_track_types,
				R.array.Audioplayer_1607000502_ffb7318328_track_files));
	}

	@Test
	public void playlistsAndItemsSurviveFilesAndParcels() throws Exception {
		Playlist playlist = AudioServiceTest.soundboard(app);
		// These fields are set away from their defaults so the file round trip below can show that
		// each one is kept.
		playlist.licenseKey = "kept as given";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.getItem(0).year = "2016";
		// Writes round.json under the app's files, reads it into a fresh PlaylistFile, and then
		// createPlaylist builds the Playlist from it.
		new Playlist.PlaylistFile(playlist).write(app, "round.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(app, "round.json");
		Playlist read = file.createPlaylist(app);
		assertTrue(read.matches(playlist));
		assertEquals("kept as given", read.licenseKey);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(2, read.getCurrentIndex());
		assertEquals("2016", read.getItem(0).year);
		assertEquals(playlist.ownerClassName, read.ownerClassName);
		// lastModified is in milliseconds like currentTimeMillis, so the file just written must be
		// less than a minute old.
		assertTrue(System.currentTimeMillis() - file.lastModified < 60000);

		// For a stream, html is derived from the uri's scheme, host and port with the path
		// /7.html, as the assert shows.
		AudioItem stream = new AudioItem("http://127.0.0.1:8000/live", "Live", "On air", AudioItem.Type.STREAM);
		assertEquals("http://127.0.0.1:8000/7.html", stream.html);
		Parcel parcel = Parcel.obtain();
		// The item is written and then read from position 0 so its Parcelable creator rebuilds it.
		// The html field and the type's live-stream, link and not-downloadable answers survive the
		// trip.
		parcel.writeParcelable(stream, 0);
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(back.isSameAs(stream));
		assertEquals(stream.html, back.html);
		assertTrue(back.type.isLiveStream() && back.isLink() && !back.isDownloadable());
	}
}
