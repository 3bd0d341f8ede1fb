package com.ElriBex.Redvelvet;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * The items of one audio cache file, oldest first. Past its capacity the oldest item is dropped
 * and its file deleted. The services that load, save and update cache files share the file format
 * written here: a JSON array with an object per item.
 */
public class AudioCacheMap {
	public interface OnItemDeleteListener {
		void onItemDeleted(@NonNull String key, @NonNull String path, boolean ok);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile OnItemDeleteListener onItemDeleteListener;
	public volatile AudioCache.AudioCacheStatusListener onStatusChangeListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int capacity, OnItemDeleteListener onItemDeleteListener) {
		this.capacity = capacity;
		this.onItemDeleteListener = onItemDeleteListener;
	}

	/**
	 * @return true when the map holds the key
	 */
	public synchronized boolean isReady(String key) {
		return items.containsKey(key);
	}

	/**
	 * @return the key's item, or an empty one when the map lacks it
	 */
	@NonNull
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return getItem(key).status;
	}

	public boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public String getFileName(String key) {
		return new File(getPath(key)).getName();
	}

	/**
	 * The folder that downloads go to, under the shared Music folder.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"Redvelvet").getAbsolutePath();
	}

	/**
	 * @return the file in getDirectory() named as the url suggests
	 */
	public String generatePath(String url) {
		return new File(getDirectory(), URLUtil.guessFileName(url, null, null)).getAbsolutePath();
	}

	public void setState(String key, CacheItem.CacheState state) {
		obtain(key).status = state;
		reportState(key, state);
	}

	public void setProgress(String key, int progress, CacheItem.CacheState state) {
		CacheItem item = obtain(key);
		item.progress = progress;
		item.status = state;
		reportState(key, state);
	}

	public void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	public void setSize(String key, int size) {
		obtain(key).size = size;
	}

	public void setPath(String key, String path) {
		obtain(key).path = path;
	}

	public void setPosition(String key, int position) {
		obtain(key).position = position;
	}

	/**
	 * Puts the other map's items into this one; where both hold a key, the other's item wins.
	 */
	public void merge(AudioCacheMap other) {
		LinkedHashMap<String, CacheItem> otherItems;
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(otherItems);
		}
		dropOldest();
	}

	/**
	 * @return the key's item, created in state NONE when the map lacks it
	 */
	private CacheItem obtain(String key) {
		CacheItem item;
		synchronized (this) {
			item = items.get(key);
			if (item == null) {
				item = new CacheItem(key);
				items.put(key, item);
			}
		}
		dropOldest();
		return item;
	}

	private void dropOldest() {
		while (true) {
			CacheItem oldest;
			synchronized (this) {
				if (items.size() <= capacity)
					return;
				Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
				oldest = iterator.next().getValue();
				iterator.remove();
			}
			File file = new File(oldest.path);
			boolean ok = oldest.path.length() == 0 || !file.exists() || file.delete();
			OnItemDeleteListener listener = onItemDeleteListener;
			if (listener != null)
				listener.onItemDeleted(oldest.filePath, oldest.path, ok);
		}
	}

	private void reportState(String key, CacheItem.CacheState state) {
		AudioCache.AudioCacheStatusListener listener = onStatusChangeListener;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	/**
	 * Writes the items to the app's private file of that name.
	 */
	void write(Context context, String fileName) throws IOException {
		JSONArray array = new JSONArray();
		try {
			synchronized (this) {
				for (CacheItem item : items.values()) {
					array.put(new JSONObject()
							.put("key", item.filePath)
							.put("path", item.path)
							.put("downloaded", item.downloaded)
							.put("size", item.size)
							.put("progress", item.progress)
							.put("position", item.position)
							.put("status", item.status.name()));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(array.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map from the app's private file of that name.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when the file can't be read as a map
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		InputStream in = context.openFileInput(fileName);
		try {
			JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = map.obtain(object.getString("key"));
				item.path = object.getString("path");
				item.downloaded = object.getBoolean("downloaded");
				item.size = object.getInt("size");
				item.progress = object.getInt("progress");
				item.position = object.getInt("position");
				item.status = CacheItem.CacheState.valueOf(object.getString("status"));
			}
			return map;
		} catch (JSONException | IllegalArgumentException | NoSuchElementException e) {
			throw new IOException("Unreadable audio cache " + fileName, e);
		} finally {
			in.close();
		}
	}
}
