package com.ElriBex.Redvelvet;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Scanner;

/**
 * The tracks of a player screen, the one being played, and how playback goes on from it.
 */
public class Playlist {
	public enum PlaylistSource {
		MANUAL
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Why playback moves on: a user's request, or the end of the current track.
	 */
	public enum PlaylistAdvanceReason {
		MANUAL, END_OF_TRACK
	}

	/**
	 * The order in which shuffled playlists go on; refreshState() deals a fresh one.
	 */
	private static Random shuffleOrder = new Random();

	public String id;
	public String name;
	public String description;
	public String author;
	public String comment;
	public String imageUri;
	public String date;
	public String lastModifiedDate;
	/**
	 * Kept with the playlist as it was given; nothing here checks or makes it.
	 */
	public String licenseKey;
	/**
	 * The asset folder of the tracks: the part of the name before its last '/'.
	 */
	public String folder = "";
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public int trackMode;

	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * @return the track at index, or null when there is none
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/**
	 * @return the index of the current track, or -1 when there is none
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @return true when playlist has the same id
	 */
	public boolean isSameAs(Playlist playlist) {
		return playlist != null && id != null && id.equals(playlist.id);
	}

	/**
	 * @return true when playlist has the same id and the same tracks
	 */
	public boolean matches(Playlist playlist) {
		if (!isSameAs(playlist) || playlist.size() != size())
			return false;
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(playlist.items.get(i)))
				return false;
		}
		return true;
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < size(); i++) {
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the track that plays next. A user's request wraps round to the first track; at
	 * the end of a track the repeat mode decides: OFF stops after the last track, ONE_TRACK stays
	 * on the track, ALL_TRACKS wraps round. A shuffled playlist goes on to a random other track.
	 *
	 * @return false when playback stops here
	 */
	public boolean advance(PlaylistAdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if (reason == PlaylistAdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		if (shuffleMode == ShuffleMode.SHUFFLE && size() > 1) {
			currentIndex = (Math.max(currentIndex, 0) + 1 + shuffleOrder.nextInt(size() - 1)) % size();
			return true;
		}
		if (reason == PlaylistAdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.OFF && currentIndex + 1 >= size())
			return false;
		currentIndex = (currentIndex + 1) % size();
		return true;
	}

	/**
	 * Moves to the track before the current one, from the first to the last.
	 */
	public void previous() {
		if (!items.isEmpty())
			currentIndex = ((currentIndex <= 0) ? size() : currentIndex) - 1;
	}

	/**
	 * Deals shuffled playlists a fresh random order.
	 */
	public static void refreshState() {
		shuffleOrder = new Random();
	}

	/**
	 * @return true when a track of the arrays is not in the app's assets, so the playlist has
	 * something to expand
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		String[] files = resources.getStringArray(filesId);
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			if (AudioItem.Type.fromName(types[i]) != AudioItem.Type.ASSET)
				return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from its description and its track arrays. The managers build off the UI
	 * thread and may cancel a build from another thread.
	 */
	public static class PlaylistExpander {
		private enum State {
			WAITING, RUNNING, DONE, CANCELLED
		}

		private volatile State state = State.WAITING;
		private final String id;
		private final List<AudioItem> tracks = new ArrayList<>();

		public String name;
		public String description;
		public String author;
		public String comment;
		public String imageUri;
		public String date;
		public String lastModifiedDate;
		public String licenseKey;
		public String ownerClassName;
		public PlaylistSource source = PlaylistSource.MANUAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		/**
		 * An expander for a new playlist of the context's screen; its id is its name.
		 */
		public PlaylistExpander(Context context) {
			this(null, null);
			ownerClassName = context.getClass().getName();
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * Adds a track per entry of the arrays, which are read in step.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
			}
			return this;
		}

		/**
		 * @return the playlist, or null when the build was cancelled
		 */
		public Playlist build() {
			if (state == State.CANCELLED)
				return null;
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : name;
			playlist.name = name;
			playlist.description = description;
			playlist.author = author;
			playlist.comment = comment;
			playlist.imageUri = imageUri;
			playlist.date = date;
			playlist.lastModifiedDate = lastModifiedDate;
			playlist.licenseKey = licenseKey;
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.folder = (name != null && name.lastIndexOf('/') >= 0) ? name.substring(0, name.lastIndexOf('/')) : "";
			// A playlist named "<screen>/<list>" belongs to that screen of this app.
			playlist.ownerClassName = (ownerClassName != null || playlist.folder.isEmpty()) ? ownerClassName
					: Playlist.class.getName().substring(0, Playlist.class.getName().lastIndexOf('.') + 1) + playlist.folder;
			for (AudioItem track : tracks) {
				if (state == State.CANCELLED)
					return null;
				playlist.items.add(track);
			}
			state = State.DONE;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/**
		 * @return true while the expander is made but not yet building
		 */
		public boolean isWaiting() {
			return state == State.WAITING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in one of the app's private files. The write time is
	 * kept in the file, so a reader can tell its age. Setting state to CANCELLED from another
	 * thread stops a read or write before it completes.
	 */
	public static class PlaylistFile {
		public enum State {
			IDLE, READING, WRITING, DONE, FAILED, CANCELLED
		}

		public volatile State state = State.IDLE;
		/**
		 * When the file was written, in milliseconds since the epoch.
		 */
		public long lastModified;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when the file can't be read as a playlist
		 */
		public void read(Context context, String filename) throws IOException {
			state = State.READING;
			InputStream in = context.openFileInput(filename);
			try {
				JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				lastModified = json.getLong("lastModified");
				Playlist read = fromJson(json);
				if (state == State.READING) {
					playlist = read;
					state = State.DONE;
				}
			} catch (JSONException | IllegalArgumentException | NoSuchElementException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			} finally {
				in.close();
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = State.WRITING;
			lastModified = System.currentTimeMillis();
			byte[] data;
			try {
				data = toJson(playlist).put("lastModified", lastModified).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			if (isCancelled())
				throw new InterruptedIOException("Writing " + filename + " was cancelled");
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(data);
				state = State.DONE;
			} finally {
				out.close();
			}
		}

		public boolean isReading() {
			return state == State.READING;
		}

		public boolean isWriting() {
			return state == State.WRITING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		/**
		 * @return the playlist that was read, or the one given to write
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
						.put("album", item.album).put("composer", item.composer).put("year", item.year)
						.put("description", item.description).put("uri", item.uri).put("html", item.html)
						.put("type", item.type.name()));
			}
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("description", playlist.description).put("author", playlist.author)
					.put("comment", playlist.comment).put("imageUri", playlist.imageUri)
					.put("date", playlist.date).put("lastModifiedDate", playlist.lastModifiedDate)
					.put("licenseKey", playlist.licenseKey).put("folder", playlist.folder)
					.put("ownerClassName", playlist.ownerClassName).put("source", playlist.source.name())
					.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
					.put("trackMode", playlist.trackMode).put("currentIndex", playlist.currentIndex)
					.put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = string(json, "id");
			playlist.name = string(json, "name");
			playlist.description = string(json, "description");
			playlist.author = string(json, "author");
			playlist.comment = string(json, "comment");
			playlist.imageUri = string(json, "imageUri");
			playlist.date = string(json, "date");
			playlist.lastModifiedDate = string(json, "lastModifiedDate");
			playlist.licenseKey = string(json, "licenseKey");
			playlist.folder = json.getString("folder");
			playlist.ownerClassName = string(json, "ownerClassName");
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.trackMode = json.getInt("trackMode");
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject object = items.getJSONObject(i);
				AudioItem item = new AudioItem(object.getString("uri"), string(object, "title"),
						string(object, "description"), AudioItem.Type.valueOf(object.getString("type")));
				item.artist = string(object, "artist");
				item.album = string(object, "album");
				item.composer = string(object, "composer");
				item.year = string(object, "year");
				item.html = string(object, "html");
				playlist.items.add(item);
			}
			return playlist;
		}

		/**
		 * @return the value, or null where the JSON holds none
		 */
		private static String string(JSONObject json, String name) {
			return json.isNull(name) ? null : json.optString(name);
		}
	}
}
