/*
 * Runs FileDownloader under Robolectric against a local TestServer and checks the local broadcasts
 * it sends. request() builds a download of one URI into the app's cache folder that refuses
 * text/html bodies. Most tests run it on the calling thread through onHandleIntent; the cancel
 * test uses onStartCommand with the server's gate held, so the download is still running when the
 * cancel arrives.
 */
package com.ElriBex.Redvelvet;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final String EXTRA = "com.ElriBex.Redvelvet.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	final Broadcasts broadcasts = new Broadcasts("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADING",
			"com.ElriBex.Redvelvet.FileDownloader.broadcast.PROGRESS",
			"com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADED",
			"com.ElriBex.Redvelvet.FileDownloader.broadcast.CANCELLED",
			"com.ElriBex.Redvelvet.FileDownloader.broadcast.ERROR");

	Intent request(String fromUri) {
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(EXTRA + "FROM_URI", fromUri);
		intent.putExtra(EXTRA + "TO_PATH", app.getCacheDir().getAbsolutePath());
		// Bodies of this MIME type are rejected; failuresAreBroadcastAsErrors serves one to check
		// that the error names it.
		intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
		return intent;
	}

	FileDownloader downloader() {
		return Robolectric.buildIntentService(FileDownloader.class).create().get();
	}

	@Test
	public void downloadsIntoTheFolderUnderTheGuessedName() throws Exception {
		byte[] body = "RIFF tone".getBytes();
		try (TestServer server = new TestServer().serve("/tone.wav", 200, "audio/wav", body)) {
			// The saved file takes its name from the URI path, tone.wav, inside the TO_PATH
			// folder.
			downloader().onHandleIntent(request(server.url("/tone.wav")));
		}
		File file = new File(app.getCacheDir(), "tone.wav");
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.names());
		assertEquals(file.getAbsolutePath(), broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(body.length, broadcasts.last("PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
	}

	@Test
	public void failuresAreBroadcastAsErrors() throws Exception {
		// A 404 and a text/html body each fail after DOWNLOADING, and the null URI fails before
		// it, which gives the five broadcasts checked at the end.
		try (TestServer server = new TestServer().serve("/missing.wav", 404, "audio/wav", new byte[0])
				.serve("/page.wav", 200, "text/html; charset=utf-8", "<html/>".getBytes())) {
			downloader().onHandleIntent(request(server.url("/missing.wav")));
			assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
			downloader().onHandleIntent(request(server.url("/page.wav")));
			assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		}
		downloader().onHandleIntent(request(null));
		assertEquals(app.getString(R.string.error_invalid_parameters),
				broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), broadcasts.names());
	}

	@Test
	public void aQueuedCancelDownloadsNothing() {
		// A cancel for a URI that is not downloading broadcasts nothing, not even CANCELLED.
		downloader().onHandleIntent(new Intent("com.ElriBex.Redvelvet.FileDownloader.action.CANCEL")
				.putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:9/other.wav"));
		assertEquals(Arrays.asList(), broadcasts.names());
	}

	@Test
	public void cancelOfTheRunningUriIsBroadcast() throws Exception {
		FileDownloader downloader = downloader();
		try (TestServer server = new TestServer().serve("/long.wav", 200, "audio/wav", new byte[64])) {
			server.gate = new CountDownLatch(1);
			downloader.onStartCommand(request(server.url("/long.wav")), 0, 1);
			assertTrue(server.requested.await(10, TimeUnit.SECONDS));
			Intent cancel = new Intent("com.ElriBex.Redvelvet.FileDownloader.action.CANCEL");
			cancel.putExtra(EXTRA + "FROM_URI", server.url("/long.wav"));
			// The cancel takes effect at once, while the first download is still blocked on the
			// gate.
			downloader.onStartCommand(cancel, 0, 2);
			// The downloader stopped itself: the system destroys it, dropping the queued cancel.
			downloader.onDestroy();
			server.gate.countDown();
			// Once when asked, once when the running download stops.
			Services.waitFor(() -> broadcasts.names().equals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED")));
			assertEquals(server.url("/long.wav"), broadcasts.last("CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
		}
	}
}
