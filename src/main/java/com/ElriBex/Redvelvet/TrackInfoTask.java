package com.ElriBex.Redvelvet;

import android.os.AsyncTask;

/**
 * Fetches what can be told of a track off the main thread and hands it to its callback.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, DownloadResult> {
	interface Callback {
		void onFinish(TrackInfoTask task, DownloadResult result);
	}

	private final Callback callback;

	TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		callback.onFinish(this, result);
	}
}
