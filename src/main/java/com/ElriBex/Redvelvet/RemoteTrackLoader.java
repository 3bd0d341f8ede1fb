/*
 * Reads the title tag of the track at a url with MediaMetadataRetriever, and
 * LocalTrackLoader.titled wraps it; a missing title, an IOException or a RuntimeException all give
 * the shared empty result.
 */
package com.ElriBex.Redvelvet;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title that a track at a url gives itself.
 */
final class RemoteTrackLoader extends TrackInfoTask<String> {
	RemoteTrackLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// No extra request headers go with the url.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			retriever.release();
			return LocalTrackLoader.titled(title);
		} catch (IOException | RuntimeException e) {
			return DownloadResult.empty();
		}
	}
}
