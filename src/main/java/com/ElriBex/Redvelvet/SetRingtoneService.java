/*
 * Each intent gives a track, its asset folder and a ringtone type as extras named from PREFIX. The
 * asset is copied into the shared folder for that type, entered in the media store and made the
 * default sound of that type. From Android Q the store creates the file and the asset is streamed
 * into it; before Q the file is written first and its path is handed to the store. Each call ends
 * in one local broadcast.
 */
package com.ElriBex.Redvelvet;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an asset track the device's default ringtone, notification or alarm sound: copies it to
 * the shared folder of that kind as a media store entry of that kind, and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Starts the names of the extras read here and of both broadcast actions.
	 */
	private static final String PREFIX = "com.ElriBex.Redvelvet.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type falls back to RINGTONE, and any type other than ALARM or NOTIFICATION
		// picks the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Set for success first; the catch replaces it with the ERROR intent.
		Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
		try {
			String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
					: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// Only the last path part names the copy, so "sounds/bell.mp3" gives "bell.mp3".
			String name = new File(item.uri).getName();
			// The asset is read at folder + "/" + uri when a folder is given, else at uri alone.
			InputStream asset = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type comes from the file extension in the uri, and an unknown extension
			// gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
			// Each kind flag is true only for its own type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the shared folder, the app fills it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null uri skips the copy, and the check below reports it.
				if (uri != null)
					copy(asset, resolver.openOutputStream(uri));
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				copy(asset, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Here the entry points at the file already written, through its DATA path.
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri == null)
				throw new IOException("The media store did not take " + name);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// Any failure, such as a null item or a missing asset, becomes an ERROR broadcast
			// carrying the exception message.
			broadcast = new Intent(PREFIX + "ERROR").putExtra("com.ElriBex.Redvelvet.extra.ERROR_MESSAGE", e.getMessage());
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies in 8 KB chunks and closes both streams whatever happens, out before in.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
