package com.ElriBex.Redvelvet;

import android.support.annotation.NonNull;

/**
 * A cache of downloaded audio files, each item keyed by the uri it was downloaded from.
 */
public interface AudioCache {
	boolean isReady(String key);

	boolean isDownloaded(String key);

	String getCacheDirectory();

	interface AudioCacheStatusListener {
		void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheState status);
	}
}
