/*
 * Static flags for the audio cache; both start enabled and the getters just read them.
 */
package com.ElriBex.Redvelvet;

/**
 * The app's audio cache settings.
 */
final class CachePreferences {
	static boolean cacheEnabled = true;
	static boolean queueDownloadsEnabled = true;

	static boolean isEnabled() {
		return cacheEnabled;
	}

	static boolean isQueueDownloadsEnabled() {
		return queueDownloadsEnabled;
	}
}
