package com.ElriBex.Redvelvet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is given off the main thread, then tells its listener whether
 * that worked.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface OnDeleteFinishedListener {
		void onDeleteFinished(boolean ok);
	}

	private final OnDeleteFinishedListener listener;

	FileDeleteTask(OnDeleteFinishedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		listener.onDeleteFinished(ok);
	}
}
