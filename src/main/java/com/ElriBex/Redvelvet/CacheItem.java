package com.ElriBex.Redvelvet;

/**
 * What the audio cache knows of one uri: its local file, whether that is downloaded, and the state
 * and position of the item.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * The item's key: the uri it is downloaded from.
	 */
	public final String filePath;
	/**
	 * The local file, or "" before one is chosen.
	 */
	public String path = "";
	public boolean downloaded;
	public int size;
	public int progress;
	/**
	 * Where playback resumes, in milliseconds.
	 */
	public int position;
	public CacheState status = CacheState.NONE;

	CacheItem(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return a new item of no uri, in state NONE
	 */
	static CacheItem empty() {
		return new CacheItem("");
	}
}
