package com.ElriBex.Redvelvet;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to that file. Broadcasts SAVED or ERROR with the
 * file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each runs in the
	 * foreground while it writes.
	 */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(this);
		String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null)
				throw new IOException("No audio cache is registered as " + fileName);
			map.write(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.ElriBex.Redvelvet.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
