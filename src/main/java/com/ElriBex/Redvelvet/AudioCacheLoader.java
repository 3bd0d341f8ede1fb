package com.ElriBex.Redvelvet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a map and registers the map under the file's name. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the file name, and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);
		broadcast.putExtra("com.ElriBex.Redvelvet.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
