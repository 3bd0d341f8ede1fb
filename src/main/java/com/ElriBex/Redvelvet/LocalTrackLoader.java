package com.ElriBex.Redvelvet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title that an asset track gives itself.
 */
final class LocalTrackLoader extends TrackInfoTask<AssetFileDescriptor> {
	LocalTrackLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(AssetFileDescriptor... descriptors) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			retriever.release();
			descriptors[0].close();
			return titled(title);
		} catch (IOException | RuntimeException e) {
			return DownloadResult.empty();
		}
	}

	/**
	 * @return a result holding the title, or the empty one when there is no title
	 */
	static DownloadResult titled(String title) {
		if (title == null || title.length() == 0)
			return DownloadResult.empty();
		DownloadResult result = new DownloadResult();
		result.streamTitle = title;
		return result;
	}
}
