package com.ElriBex.Redvelvet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Fetches a stream server's status page on a worker thread. The page's one line reads
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class Downloader {
	/**
	 * The page could not be fetched.
	 */
	static final int STATUS_UNREACHABLE = -1;
	/**
	 * The page holds no status line.
	 */
	static final int STATUS_UNREADABLE = -3;

	/**
	 * Answered on the worker thread: onStatus for a page that could not be read (with the error or
	 * the page, and its code), then onResult, which is empty after a failure.
	 */
	interface DownloadListener {
		void onResult(DownloadResult result);

		void onStatus(String data, int code);
	}

	private final DownloadListener listener;

	Downloader(DownloadListener listener) {
		this.listener = listener;
	}

	void start(final String pageUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadResult result;
				try {
					String page = read(pageUrl);
					result = parse(page);
					if (result == null) {
						listener.onStatus(page, STATUS_UNREADABLE);
						result = DownloadResult.empty();
					}
				} catch (IOException e) {
					listener.onStatus(String.valueOf(e.getMessage()), STATUS_UNREACHABLE);
					result = DownloadResult.empty();
				}
				listener.onResult(result);
			}
		}, "Downloader").start();
	}

	static String read(String pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
		// Stream servers show the status page to browsers only.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + ": " + pageUrl);
			InputStream in = connection.getInputStream();
			try {
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			} catch (NoSuchElementException e) {
				return "";
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * @return the status that the page gives, or null when it has no status line
	 */
	static DownloadResult parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try {
			DownloadResult result = new DownloadResult();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.streamTitle = fields[6].trim();
			return result;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
