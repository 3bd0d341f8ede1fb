package com.ElriBex.Redvelvet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in an audio cache file other than the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME and saves that file. Broadcasts SAVED or
 * ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.ElriBex.Redvelvet.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		AudioCacheSaver.startForeground(this);
		String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ElriBex.Redvelvet.extra.KEY");
		String result = "SAVED";
		try {
			// The registered map if there is one, else the file's, else a new one.
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.ElriBex.Redvelvet.extra.PATH"));
			map.setDownloaded(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
