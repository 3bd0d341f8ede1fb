/*
 * Drives AudioCacheService under Robolectric by calling its lifecycle, start and query methods
 * directly. The test then runs by hand the helper services the cache service starts
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater), using the intents it
 * started. Results are checked through local broadcasts recorded by two Broadcasts receivers, the
 * service's getters, files on disk, and shadows of the notification manager and foreground state.
 * Each service made through service() is kept in created so the @After step can destroy it, and
 * the static cache switch is turned back on because it outlives each test.
 */
package com.ElriBex.Redvelvet;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every extra key the service reads and writes; a key is EXTRA plus a name such as
	 * FROM_URI or STATUS.
	 */
	static final String EXTRA = "com.ElriBex.Redvelvet.extra.";
	/**
	 * Prefix of the service's commands; action() appends a name such as DOWNLOAD or DELETE.
	 */
	static final String ACTION = "com.ElriBex.Redvelvet.AudioCache.action.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered when each test instance is made, so it records every listed broadcast sent during
	 * that test. names() reports only the part after the last dot, so the updater's SAVED and the
	 * cache's SAVED both read as SAVED.
	 */
	final Broadcasts broadcasts = new Broadcasts("com.ElriBex.Redvelvet.AudioCache.broadcast.DOWNLOADING",
			"com.ElriBex.Redvelvet.AudioCache.broadcast.DOWNLOADED", "com.ElriBex.Redvelvet.AudioCache.broadcast.ALREADY_IN_CACHE",
			"com.ElriBex.Redvelvet.AudioCache.broadcast.DELETED", "com.ElriBex.Redvelvet.AudioCache.broadcast.ERROR",
			"com.ElriBex.Redvelvet.AudioCache.broadcast.SAVED", "com.ElriBex.Redvelvet.AudioCache.broadcast.LOADED",
			"com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast.SAVED");
	/**
	 * Kept apart from broadcasts so the order of STATUS_CHANGE values can be checked without
	 * mixing into the other names.
	 */
	final Broadcasts statuses = new Broadcasts("com.ElriBex.Redvelvet.AudioCache.broadcast.STATUS_CHANGE");

	/**
	 * A test that destroys a service itself must remove it here, as savedCacheLoadsIntoANewService
	 * does, so it is not destroyed twice.
	 */
	final List<AudioCacheService> created = new ArrayList<>();

	/** The system destroys a service once it is done; the app's broadcast manager outlives tests. */
	@After
	public void destroyServicesAndCacheAgain() {
		for (AudioCacheService service : created) service.onDestroy();
		// Tests that switch caching off leave this static field false, and without the reset later
		// tests would run with caching off.
		CachePreferences.cacheEnabled = true;
	}

	/**
	 * create() runs onCreate only; the service is neither bound nor started, so tests send
	 * commands through onStartCommand or call its methods.
	 */
	AudioCacheService service() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		created.add(service);
		return service;
	}

	/** A service whose current file holds the given map. */
	AudioCacheService service(String fileName, AudioCacheMap map) {
		// The map is registered under fileName before the service exists, and selectFile then
		// makes that name the service's current file.
		AudioCacheService.registerCache(fileName, map);
		AudioCacheService service = service();
		service.selectFile(fileName);
		return service;
	}

	/**
	 * names() is called for its side effect: it idles the main looper so pending STATUS_CHANGE
	 * broadcasts are delivered. Its result is dropped, and each intent's STATUS extra is read
	 * instead.
	 */
	List<String> states() {
		List<String> states = new ArrayList<>();
		statuses.names();
		for (Intent intent : statuses.received) states.add(intent.getStringExtra(EXTRA + "STATUS"));
		return states;
	}

	/**
	 * For example, action("DELETE", url) gives the action ACTION + "DELETE" with the url under
	 * EXTRA + "FROM_URI".
	 */
	Intent action(String name, String url) {
		return new Intent(ACTION + name).putExtra(EXTRA + "FROM_URI", url);
	}

	@Test
	public void downloadGoesThroughFileDownloaderIntoTheCache() throws Exception {
		AudioCacheService service = service();
		// The service's progress notification, as it stands when the downloader's progress arrives.
		final List<Notification> progress = new ArrayList<>();
		// The receiver reads the download notification at the moment each PROGRESS broadcast
		// arrives, so progress.get(0) is that notification as it stood after the first progress
		// report.
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter filter = new IntentFilter("com.ElriBex.Redvelvet.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, filter);
		// The intent the service should start once the download ends because AUTOPLAY is set; it
		// is passed below as an immutable PendingIntent.
		Intent play = new Intent(app, AudioCacheLoader.class).setAction("play");
		// The server answers /song.wav with a 100-byte body, so a full download gives a 100-byte
		// file and the progress of 100 checked below.
		try (TestServer server = new TestServer().serve("/song.wav", 200, "audio/wav", new byte[100])) {
			String url = server.url("/song.wav");
			// DOWNLOAD does not fetch anything itself: it starts FileDownloader, whose intent the
			// next line picks up.
			service.onStartCommand(action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true)
					.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
			Intent download = Services.started(FileDownloader.class);
			// onHandleIntent runs the download on this thread, so its broadcasts are already sent
			// by the time names() idles the looper.
			Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(download);
			assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.names());
			File file = new File(service.getCacheDirectory(), "song.wav");
			assertEquals(100, file.length());
			assertEquals(file.getAbsolutePath(), service.getItemPath(url));
			assertTrue(service.isDownloaded(url));
			assertEquals("audio_cache", progress.get(0).getChannelId());
			assertEquals(100, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
			// The status stream starts with QUEUED, a state the plain broadcasts above don't
			// report.
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
			// Because AUTOPLAY was set, the PendingIntent given under AUTOPLAY_INTENT was sent,
			// starting AudioCacheLoader with the action play.
			assertEquals("play", Services.started(AudioCacheLoader.class).getAction());
			assertTrue(shadowOf(service).isForegroundStopped());
		}
	}

	/** A map of one item downloaded to path. */
	static AudioCacheMap downloaded(int capacity, String url, String path) {
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		map.setPath(url, path);
		map.setDownloaded(url, true);
		map.setState(url, CacheItem.CacheState.DOWNLOADED);
		return map;
	}

	@Test
	public void downloadedFileIsNotFetchedAgainAndCachingOffQueuesNothing() throws Exception {
		File file = File.createTempFile("tone", ".wav");
		AudioCacheService service = service("already.dat", downloaded(8, "http://127.0.0.1:9/tone.wav", file.getPath()));
		// The download returns true without fetching anything: the item is already on disk, so the
		// service broadcasts ALREADY_IN_CACHE and sets the item to READY.
		assertTrue(service.downloadFile("http://127.0.0.1:9/tone.wav"));
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts.names());
		assertEquals(CacheItem.CacheState.READY, service.getItem("http://127.0.0.1:9/tone.wav").status);
		// With caching off, a new url is refused: downloadFile gives false, the item is not made
		// ready and no downloader is started.
		CachePreferences.cacheEnabled = false;
		assertFalse(service.downloadFile("http://127.0.0.1:9/other.wav"));
		assertFalse(service.isReady("http://127.0.0.1:9/other.wav"));
		assertNull(Services.started(FileDownloader.class));
		// Neither queued a download, so neither holds the foreground.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		AudioCacheService service = service();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		try (TestServer server = new TestServer().serve("/long.wav", 200, "audio/wav", new byte[100])) {
			String url = server.url("/long.wav");
			// The gate is a latch that holds the server's response until it is counted down, so
			// the download is still running when the cancel comes.
			server.gate = new CountDownLatch(1);
			service.downloadFile(url);
			// onStartCommand, unlike onHandleIntent, runs the download on the IntentService's
			// worker thread, so the test goes on while the server waits.
			downloader.onStartCommand(Services.started(FileDownloader.class), 0, 1);
			assertTrue(server.requested.await(10, TimeUnit.SECONDS));
			assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).status);
			// cancelDownload reaches the running download by starting FileDownloader again with
			// the CANCEL action, as the next lines check.
			service.cancelDownload(url);
			Intent cancel = Services.started(FileDownloader.class);
			assertEquals("com.ElriBex.Redvelvet.FileDownloader.action.CANCEL", cancel.getAction());
			downloader.onStartCommand(cancel, 0, 2);
			// The downloader stopped itself: the system destroys it, dropping the queued cancel.
			downloader.onDestroy();
			// Releasing the gate lets the blocked download resume and stop; the test then waits
			// until the service records CANCELLED.
			server.gate.countDown();
			Services.waitFor(() -> service.getItem(url).status == CacheItem.CacheState.CANCELLED);
			assertFalse(service.isDownloaded(url));
		}
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		File file = File.createTempFile("tone", ".wav");
		String url = "http://127.0.0.1:9/tone.wav";
		AudioCacheService service = service("delete.dat", downloaded(8, url, file.getPath()));
		// DELETE finishes off the calling thread, hence the wait for the DELETED broadcast before
		// the file is checked.
		service.onStartCommand(action("DELETE", url), 0, 1);
		Services.waitFor(() -> broadcasts.last("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
		// Deleting keeps the entry: only the downloaded flag goes, and the state falls back to
		// READY.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).status);
		// A folder that is not empty can't be deleted.
		File folder = new File(file.getParentFile(), "folder");
		new File(folder, "inside").mkdirs();
		// Switching to a fresh file name keeps the failing delete away from the map of the first
		// case.
		service.selectFile("undeletable.dat");
		service.setItemDownloaded(url, true);
		// Points the item at a folder that has a file inside it, so the next DELETE fails and is
		// reported through ERROR.
		AudioCacheService.findCache("undeletable.dat").setPath(url, folder.getPath());
		service.onStartCommand(action("DELETE", url), 0, 2);
		Services.waitFor(() -> broadcasts.last("ERROR") != null);
		// The message is unable_to_delete_file formatted with the folder path, and the item stays
		// downloaded because nothing was removed.
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
				broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isDownloaded(url));
	}

	@Test
	public void savedCacheLoadsIntoANewService() throws Exception {
		AudioCacheMap map = downloaded(8, "http://127.0.0.1:9/a.wav", "/music/a.wav");
		map.setSize("http://127.0.0.1:9/a.wav", 1234);
		map.setPosition("http://127.0.0.1:9/a.wav", 5678);
		AudioCacheService first = service("saved.dat", map);
		// SAVE_CACHE only starts AudioCacheSaver with the file name; the next line runs that
		// saver, which writes saved.dat.
		first.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.dat"), 0, 1);
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(Services.started(AudioCacheSaver.class));
		assertEquals(Arrays.asList("SAVED"), broadcasts.names());

		// The first service is destroyed here and dropped from created, so the @After step doesn't
		// destroy it again.
		first.onDestroy();
		created.remove(first);
		// Clearing the registration for saved.dat makes the next selectFile start AudioCacheLoader
		// to read the file instead of using the map still in memory.
		AudioCacheService.registerCache("saved.dat", null);
		AudioCacheService second = service();
		second.selectFile("saved.dat");
		Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(Services.started(AudioCacheLoader.class));
		assertEquals(Arrays.asList("SAVED", "LOADED"), broadcasts.names());
		// Every field set on the map above comes back from the file: the state, the flag, the
		// path, size 1234 and position 5678.
		CacheItem item = second.getItem("http://127.0.0.1:9/a.wav");
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
		assertTrue(item.downloaded);
		assertEquals("/music/a.wav", item.path);
		assertEquals(1234, item.size);
		assertEquals(5678, item.position);

		// No file named missing.dat was written, so the loader broadcasts ERROR instead of LOADED.
		second.selectFile("missing.dat");
		Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(Services.started(AudioCacheLoader.class));
		assertEquals(Arrays.asList("SAVED", "LOADED", "ERROR"), broadcasts.names());
	}

	@Test
	public void aChangeWhileTheSaverRunsIsSavedNextTime() throws Exception {
		AudioCacheService service = service("changing.dat", new AudioCacheMap(8, null));
		// This request has no ONLY_IF_CHANGED, so a save is queued even though the map has not
		// changed.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
		// Lets a few milliseconds pass, both on the wall clock and on the main looper, before the
		// saver runs.
		Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(Services.started(AudioCacheSaver.class));
		// The saver has written the file; its SAVED arrives after this change.
		service.setItemState("http://127.0.0.1:9/late.wav", CacheItem.CacheState.READY);
		assertEquals(Arrays.asList("SAVED"), broadcasts.names());
		// With ONLY_IF_CHANGED, a save starts only for a changed map. One starts here because the
		// change came after the last save, and the service fills in its current file,
		// changing.dat, as FILENAME.
		service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
		assertEquals("changing.dat", Services.started(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void switchingFilesSavesAndOldFilesMergeOnce() throws Exception {
		AudioCacheService service = service();
		service.selectFile("audio_cache.dat");
		service.setItemState("http://127.0.0.1:9/new.wav", CacheItem.CacheState.READY);
		// Selecting another file first saves the current one, so AudioCacheSaver is started for
		// audio_cache.dat, and items of the old file are not visible from other.dat.
		service.selectFile("other.dat");
		assertEquals("audio_cache.dat", Services.started(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.isReady("http://127.0.0.1:9/new.wav"));
		service.selectFile("audio_cache.dat");

		// old.dat is written straight to the app's files and holds one downloaded item that
		// audio_cache.dat does not have.
		downloaded(8, "http://127.0.0.1:9/old.wav", "/music/old.wav").write(app, "old.dat");
		// Forgets the services started so far, so later checks see only what requestLoad starts.
		shadowOf(app).clearStartedServices();
		// requestLoad merges old.dat into the current map. Afterwards the old item is downloaded
		// here, new.wav is still ready, and old.dat is both deleted and unregistered.
		service.requestLoad("old.dat");
		Intent load = Services.started(AudioCacheLoader.class);
		Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(load);
		Services.waitFor(() -> !app.getFileStreamPath("old.dat").exists());
		assertTrue(service.isDownloaded("http://127.0.0.1:9/old.wav"));
		assertTrue(service.isReady("http://127.0.0.1:9/new.wav"));
		assertNull(AudioCacheService.findCache("old.dat"));
		// Once merged, the same file is not loaded again, so no loader starts.
		service.requestLoad("old.dat");
		assertNull(Services.started(AudioCacheLoader.class));
	}

	@Test
	public void downloadForAnotherFileIsRecordedByTheUpdater() throws Exception {
		AudioCacheService service = service();
		service.selectFile("current.dat");
		// A FileDownloader DOWNLOADED broadcast for elsewhere.dat rather than the current file
		// goes to AudioCacheUpdater and leaves the current map as it is.
		Intent downloaded = new Intent("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.dat")
				.putExtra(EXTRA + "FROM_URI", "http://127.0.0.1:9/b.wav")
				.putExtra(EXTRA + "TO_PATH", "/music/b.wav");
		LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
		// Idles the looper so the service receives the broadcast and starts the updater.
		broadcasts.names();
		Intent update = Services.started(AudioCacheUpdater.class);
		Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(update);
		Intent saved = broadcasts.last("SAVED");
		assertEquals("http://127.0.0.1:9/b.wav", saved.getStringExtra(EXTRA + "KEY"));
		assertEquals("/music/b.wav", saved.getStringExtra(EXTRA + "PATH"));
		// The recorder only listens for the cache's own actions, so this DOWNLOADED is the service
		// passing the download on with the same path.
		assertEquals("/music/b.wav", broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// The updater wrote the item into elsewhere.dat on disk, and the current file's map stays
		// without it.
		assertTrue(AudioCacheMap.read(app, "elsewhere.dat").isDownloaded("http://127.0.0.1:9/b.wav"));
		assertFalse(service.isReady("http://127.0.0.1:9/b.wav"));
	}

	@Test
	public void pastCapacityTheOldestItemAndItsFileGo() throws Exception {
		File file = File.createTempFile("oldest", ".wav");
		// Capacity 2 with one downloaded item: a second item fits, and a third item pushes the map
		// past capacity.
		AudioCacheService service = service("small.dat", downloaded(2, "http://127.0.0.1:9/1.wav", file.getPath()));
		service.setItemState("http://127.0.0.1:9/2.wav", CacheItem.CacheState.READY);
		assertTrue(file.exists());
		// The third item evicts the oldest one, 1.wav. Its file is deleted and a DELETED broadcast
		// carries its url.
		service.setItemState("http://127.0.0.1:9/3.wav", CacheItem.CacheState.READY);
		assertFalse(file.exists());
		assertFalse(service.isReady("http://127.0.0.1:9/1.wav"));
		assertEquals("http://127.0.0.1:9/1.wav", broadcasts.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void binderGivesTheRunningService() {
		AudioCacheService service = service();
		// onBind returns a ServiceBinder whose serviceReference gives back this same instance.
		assertSame(service, ((ServiceBinder) service.onBind(new Intent())).serviceReference.get());
	}
}
