/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through local broadcasts. It also writes a status value to private shared preferences,
 * which other components read through the static status methods. onHandleIntent dispatches on the
 * intent action: a load reads a file and checks its age, an expand adds tracks from string-array
 * resources to the current playlist and may save it, and a save writes the current playlist. The
 * last loaded or expanded playlist lives in a static field shared across the process. Cancel
 * requests arrive in onStartCommand on the main thread, which flags the loader and expander that
 * the worker checks afterwards.
 */
package com.ElriBex.Redvelvet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607000502_ffb7318328_PlaylistManager extends IntentService {

	/**
	 * Base for the action, broadcast and preference names; for example ACTION_LOAD becomes
	 * PACKAGE_NAME plus ".action.LOAD".
	 */
	private static final String PACKAGE_NAME = "com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager";
	private static final String PREFIX = PACKAGE_NAME+".";
	private static final String ACTION_PREFIX = PACKAGE_NAME+".action.";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME+".broadcast.";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.ElriBex.Redvelvet.PlaylistManager.extra.";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILES_RES_ID= EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
 	private static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
 	private static final String EXTRA_TITLES_RES_ID= EXTRA_PREFIX+"TITLES_RES_ID";
 	private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME= EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private LocalBroadcastManager broadcaster;
    /**
     * Set by the worker thread for each job and read by onStartCommand and onDestroy on the main
     * thread, hence volatile; both keep the last job's object after that job ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Only ever set to true, so once a cancel arrives, every later job in this service instance
     * sees it too.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_PREFS = "com.ElriBex.Redvelvet.Audioplayer_1607000502_ffb7318328.PlaylistManager";
    private static final String STATUS_PARAM = "STATUS";

	/**
	 * Static so it outlives the service instance; a successful load or expand replaces it, and
	 * ACTION_SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1607000502_ffb7318328_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A maxAge of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0; a load intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1607000502_ffb7318328_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences!= null  && sharedPreferences.contains(STATUS_PARAM)) {
			String s = sharedPreferences.getString(STATUS_PARAM, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
	 * during an expand.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field and the preferences together, so both the broadcasts and readStatus in
	 * other components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PARAM, status);
	}

	/**
	 * commit writes synchronously on the calling thread, so the status is stored before the job
	 * moves on to its next step.
	 */
	private void putStatus(final String param, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences!= null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(param, value.name());
				editor.commit();
			}
		}
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * The name passed to super names the worker thread.
	 */
	public Audioplayer_1607000502_ffb7318328_PlaylistManager() {
		super("Audioplayer_1607000502_ffb7318328_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to complete
		if (status != PlaylistStatus.SAVING ) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.state =  Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		// A waiting or running expander is cancelled even while a save is in progress.
		if (expander!= null) {
			if (expander.isWaiting() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A load always starts by storing LOADING, so isLoading reports true while the file is
			// read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename) ) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander checked here may be left over from an earlier expand job,
					// because the field is never cleared.
					if (cancelled || (loader != null  && loader.isCancelled()) ||
							(expander != null  && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist != null) {
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Reached without cancellation when loadPlaylist set STALE, NOT_FOUND or
						// ERROR_LOADING; EXTRA_STATUS lets receivers tell these cases apart.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				if (current != null) {
					String currentPlaylistId = current.id;
					// Missing ids default to 0, so the caller must supply all four array resource
					// ids.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then reports it as
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						Resources res = getResources();
						if (res != null) {
							// The new expander takes its id and name from the current playlist, so
							// the expanded playlist keeps that id; the four arrays are appended
							// and build produces the result.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if (expander != null) {
						        String[] files = res.getStringArray(filesId) ;
						        String[] titles = res.getStringArray(titlesId) ;
						        String[] descriptions = res.getStringArray(descId) ;
						        String[] types = res.getStringArray(typesId);
						        expander.name = current.name;
						        expander.description = current.description;
						        expander.author = current.author;
						        expander.comment = current.comment;
						        playlist = expander.addTracks(files,titles,descriptions,types).build();
							}
						}
					}
					// Checked after building, so a cancel that reached the expander during
					// addTracks gives CANCELLED_EXPANDING even when a playlist was built.
					boolean currentOK = true;
					if (expander != null && expander.isCancelled()) {
						currentOK = false;
					}
					if (!currentOK) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expansion before the broadcast goes out and
						// before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
						// The save runs after the EXPANDED broadcast, so receivers then get a
						// second broadcast, either SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Passes currentPlaylist as it is; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the file and checks its age before building a playlist. Example: with maxAge
	 * 86,400,000 ms and a file modified 90,000,000 ms ago, age exceeds maxAge, so the status
	 * becomes STALE and null is returned; a modification time in the future gives a negative age
	 * and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// check if old, valid playlist
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && ! loader.isFailed()) {
					long age = now - loader.lastModified;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * SAVING is set again here because the expand path arrives with EXPANDED as its status.
	 * success turns false only on an IOException or on rejected input, and either case ends in
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			success = true;
			// The writer replaces the loader so that a cancel request or onDestroy can reach a
			// write in progress.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this,filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
 		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state =  Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends the status set just before the call; the filename and playlist id are added only when
	 * non-null, so receivers must check whether they are present.
	 */
	private void broadcastError(String filename,String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Sent only after write returned without an IOException and SAVED was stored.
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

}
