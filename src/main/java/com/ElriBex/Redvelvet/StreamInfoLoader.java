package com.ElriBex.Redvelvet;

import java.io.IOException;

/**
 * Reads the status page of a stream's server, given the stream's uri.
 */
final class StreamInfoLoader extends TrackInfoTask<String> {
	StreamInfoLoader(Callback callback) {
		super(callback);
	}

	@Override
	protected DownloadResult doInBackground(String... uris) {
		try {
			DownloadResult result = Downloader.parse(Downloader.read(AudioItem.statusPage(uris[0])));
			return (result != null) ? result : DownloadResult.empty();
		} catch (IOException e) {
			return DownloadResult.empty();
		}
	}
}
