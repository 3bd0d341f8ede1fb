package com.ElriBex.Redvelvet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one file over HTTP, reporting its size and progress to a {@link DownloadListener}.
 */
final class DownloadManager {
	/**
	 * Receives the size and the progress of a download, and may stop it.
	 */
	interface DownloadListener {
		int getBufferSize();

		void setTotalBytes(long bytesTotal);

		/**
		 * @return true to stop the download
		 */
		boolean onProgress(long bytesDownloaded);
	}

	/**
	 * Downloads uri into the file to. A failed request, an answer other than 200 or a content type
	 * listed in unacceptableMimeTypes ends in an IOException.
	 */
	static void enqueue(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
			DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// "text/html; charset=utf-8" is compared as "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
				}
			}
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[listener.getBufferSize()];
				long bytesDownloaded = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytesDownloaded += count;
					if (listener.onProgress(bytesDownloaded)) {
						break;
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}
}
