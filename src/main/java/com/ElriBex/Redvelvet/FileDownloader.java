package com.ElriBex.Redvelvet;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader extends an {@link IntentService}. It downloads a file and broadcasts
 * the download state through a local broadcast manager.
 */
public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the main thread in onStartCommand and onDestroy, and read on the
	 * worker thread that runs onHandleIntent.
	 */
	private volatile boolean cancelRequested;
	ProgressBroadcaster progressListener;
	private volatile String currentUrl;
	private volatile long timestamp;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads the file while holding a wifi lock.
	 *
	 * @return The downloaded or already existing file, or null on failure.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		// When toPath is a directory, the file name is guessed from the URI. An existing file is
		// returned without downloading unless overwrite is set. Returns null when either argument
		// is null or an IOException occurs.
		File file = null;
		if ((fromUri != null) && (toPath != null)) {
			File _file = new File(toPath);
			if (_file.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				_file = new File(_file, filename);
			}
			if (overwrite || !_file.exists()) {
				WifiManager.WifiLock lock;
				lock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				try {
					if (lock != null) {
						// Without reference counting, a single release frees the lock however
						// often it was acquired.
						lock.setReferenceCounted(false);
						try {
							lock.acquire();
						} catch (UnsupportedOperationException ex) {
							ex.printStackTrace();
						}
					}
					String absoluteFilePath = _file.getAbsolutePath();
					Intent intent = new Intent();
					intent.setAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADING");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if (requestIntent != null) {
						// Request extras are copied first, so the FROM_URI and TO_PATH put
						// afterwards replace any same-named keys. TO_PATH then carries the
						// resolved absolute path.
						intent.putExtras(requestIntent.getExtras());
					}
					intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
					intent.putExtra("com.ElriBex.Redvelvet.extra.TO_PATH", absoluteFilePath);
					broadcastManager.sendBroadcast(intent);
					progressListener = new ProgressBroadcaster(fromUri, new Intent(requestIntent));
					// A cancel that came before this listener existed stops it at once.
					progressListener.cancelled = cancelRequested;
					DownloadManager.enqueue(fromUri, _file, acceptHeader, unacceptableMimeTypes, progressListener);
					file = _file;
				} catch (IOException e) {
					e.printStackTrace();
					broadcastError(fromUri, e.getMessage(), requestIntent);
				} finally {
					// The lock is released only when held, since acquiring it may have failed.
					if ((lock != null) && lock.isHeld()) {
						lock.release();
					}
				}
			} else {
				file = _file;
			}
		}
		return file;
	}

	/**
	 * Broadcast the cancellation notification.
	 *
	 * @param fromUri         The URI of the file to be downloaded.
	 * @param requestIntent   The request intent.
	 */
	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast the error notification.
	 *
	 * @param fromUri          The URI of the file to be downloaded.
	 * @param errorMessage    The error message.
	 * @param requestIntent   The request intent.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			intent.putExtras(requestIntent.getExtras());
		}
		intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
		intent.putExtra("com.ElriBex.Redvelvet.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags the running download so its next progress callback stops it.
		cancelRequested = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A queued cancel was handled in onStartCommand and downloads nothing.
		if ("com.ElriBex.Redvelvet.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		currentUrl = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.ElriBex.Redvelvet.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.ElriBex.Redvelvet.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.ElriBex.Redvelvet.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ElriBex.Redvelvet.extra.UNACCEPTABLE_MIME_TYPES");
		// Existing files are overwritten unless the request says otherwise.
		boolean overwrite = intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.OVERWRITE", true);
		if ((currentUrl == null) || (toPath == null)) {
			broadcastError(currentUrl, getString(R.string.error_invalid_parameters), intent);
			return ;
		}
		File file = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked first, so a cancelled run reports CANCELLED even when a file was
		// returned.
		if (cancelRequested) {
			broadcastCancelled(currentUrl, intent);
		} else if (file != null) {
			String absoluteFilePath = file.getAbsolutePath();
			Intent finishedIntent = new Intent();
			finishedIntent.setAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADED");
			finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				finishedIntent.putExtras(intent.getExtras());
			}
			finishedIntent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", currentUrl);
			finishedIntent.putExtra("com.ElriBex.Redvelvet.extra.TO_PATH", absoluteFilePath);
			broadcastManager.sendBroadcast(finishedIntent);
		}
	}

	/**
	 * Handles the intent to cancel downloading a file.
	 *
	 * @param intent The {@link android.content.Intent}.
	 * @param flags Additional data about this start request.
	 * @param startId A unique integer representing this specific request
	 *                to start.
	 *
	 * @return The result of the superclass implementation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals("com.ElriBex.Redvelvet.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.ElriBex.Redvelvet.extra.TIMESTAMP", 0);
				// A cancel applies when either timestamp is unset (0) or when the cancel is no
				// older than the running request. With a running request at 1000, a cancel at 900
				// is ignored and one at 1000 applies.
				boolean timestampMatches = (timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp);
				// A null URI cancels whatever is running. An empty URI never matches.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(currentUrl) && timestampMatches)) {
					cancelRequested = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUrl, intent);
					stopSelf();
				}
			}
		}
		// The superclass still queues this intent like any other request; onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}


	final class ProgressBroadcaster implements DownloadManager.DownloadListener {
		boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent requestIntent;

		/**
		 * Class constructor.
		 *
		 * @param fromUri          The URI of the file to be downloaded.
		 * @param requestIntent   The request Intent.
		 */
		ProgressBroadcaster(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		/**
		 * Returns the buffer size to be used for the download.
		 *
		 * @return Buffer size to be allocated.
		 */
		@Override
		public final int getBufferSize() {
			// The buffer is 5% of the total size with a 2 MiB floor. For 100,000,000 bytes that
			// gives 5,000,000; for 10,000,000 it gives 2,097,152. Before setTotalBytes is called,
			// it is 2,097,152.
			return Math.max((int) (0.05 * totalBytes), 2097152);
		}

		/**
		 * Callback to update file download progress.
		 *
		 * @param bytesDownloaded The number of bytes downloaded so far.
		 *
		 * @return true if the download was cancelled
		 */
		@Override
		public final boolean onProgress(long bytesDownloaded) {
			// Once cancelled, no more progress is broadcast and true is returned to stop the
			// download.
			if (!cancelled) {
				broadcastProgress(fromUri, bytesDownloaded, totalBytes, requestIntent);
			}
			return cancelled;
		}

		/**
		 * Callback to set total bytes to be downloaded.
		 *
		 * @param bytesTotal The total number of bytes to be downloaded.
		 */
		@Override
		public final void setTotalBytes(long bytesTotal) {
			totalBytes = bytesTotal;
		}

		/**
		 * Broadcasts the download progress.
		 *
		 * @param fromUri           The URI of the file to be downloaded.
		 * @param progress        The download progress.
		 * @param maxProgress      The maximum value of the progress parameter.
		 * @param requestIntent   The request intent.
		 */
		private void broadcastProgress(String fromUri, long progress, long maxProgress, Intent requestIntent) {
			Intent intent = new Intent();
			intent.setAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.PROGRESS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null) {
				intent.putExtras(requestIntent.getExtras());
			}
			intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
			intent.putExtra("com.ElriBex.Redvelvet.extra.PROGRESS_BYTES", progress);
			intent.putExtra("com.ElriBex.Redvelvet.extra.TOTAL_BYTES", maxProgress);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
