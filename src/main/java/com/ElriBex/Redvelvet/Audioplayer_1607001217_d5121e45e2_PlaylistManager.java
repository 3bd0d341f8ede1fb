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

/**
 *  An {@link IntentService} subclass for handling asynchronous task requests in
 *  a service on a separate handler thread.
 *  <p/>
 */
public class Audioplayer_1607001217_d5121e45e2_PlaylistManager extends IntentService {
    /**
     * Returned by getPreferencesName(). The status is read and written under
     * PREFERENCES_FILE_NAME, which has no trailing dot.
     */
    static public final String PREFERENCES_NAME =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.";

    /** Name of the SharedPreferences file in which the status is stored. */
    private static final String PREFERENCES_FILE_NAME =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager";

    /**
     * Key under which setStatus() stores the PlaylistStatus name. getStatus() reads it back, so
     * other components can poll the state without a service instance.
     */
    public static final String   STATUS_KEY = "STATUS";

    /** Used to send a LOAD intent to this service. */
    static final String   ACTION_LOAD =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.action.LOAD";

    /** EXTRA: name of the playlist file to load or save. */
    public static final String EXTRA_KEY_FILENAME =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.FILENAME";

    /**
     * A value of 0 or less accepts a file of any age. If the extra is absent, onHandleIntent()
     * uses one day (24 * 60 * 60 * 1000 = 86400000 ms).
     */
    private static final String   EXTRA_KEY_MAX_AGE_MILLISECS =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Used to send a SAVE intent to this service. */
    public static final String ACTION_SAVE =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.action.SAVE";


    /** Used to send a CANCEL intent to this service. */
    public static final String ACTION_CANCEL =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.action.CANCEL";

    /** The current playlist, as loaded, built, and/or edited by this IntentService. */
    static private Playlist currentPlaylist;

    /** Gets reset to true when a CANCEL intent is received. */
    private volatile boolean cancelRequested;

    /**
     * Our status expressed as an {@link PlaylistStatus}. Can be polled from another thread
     * (set to SAVING when about to start saving a file so the onDestroy() method won't cancel
     * the file saving).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when loading or saving a playlist file, so the loading can be cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Assigned in onCreate(). All broadcasts from this service are local to the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when expanding the playlist, so the expanding can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * EXTRA: Resource ID of the array resource from which to read the unique file IDs for the
     * tracks.
     */
    public static final String EXTRA_KEY_FILES_RESOURCE_ID =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.FILES_RES_ID";

    /**
     * EXTRA: Resource ID of the array resource from which to read the titles for the tracks.
     */
    public static final String EXTRA_KEY_TITLES_RESOURCE_ID =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * EXTRA: Resource ID of the array resource from which to read the descriptions for the
     * tracks.
     */
    public static final String EXTRA_KEY_DESCRIPTIONS_RESOURCE_ID =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * EXTRA: Resource ID of the array resource from which to read the track types for the tracks.
     */
    public static final String EXTRA_KEY_TRACK_TYPES_RESOURCE_ID =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Can be received as response to LOAD if IO error occurs */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Carries STATUS_EXTRA_KEY with the current status name, plus the file name or playlist id
     * when the caller knows them.
     */
    public static final String BROADCAST_PLAYLIST_ERROR =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.broadcast.ERROR";

    public static final String PLAYLIST_ID_KEY =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.PLAYLIST_ID";

    public static final String STATUS_EXTRA_KEY =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.STATUS";

    /**
     *  An indication that expansion of the currentPlaylist should automatically be followed by
     *  saving it. Expects and EXTRA_KEY_FILENAME to be provided too.
     */
    static private final String   EXTRA_KEY_SAVE_AFTER_EXPANDING =
            "com.ElriBex.Redvelvet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Needs currentPlaylist to be set first, by a successful LOAD or setCurrentPlaylist(). It also
     * needs all four resource ID extras.
     */
    public static final String ACTION_EXPAND =
            "com.ElriBex.Redvelvet.Audioplayer_1607001217_d5121e45e2.PlaylistManager.action.EXPAND";

    /**
     * Creates an Intent for loading a file.
     * <p/>
     * @see IntentService
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1607001217_d5121e45e2_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        // With 0 the age check is skipped, so an existing file is never reported STALE.
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);    // always load it

        return intent;
    }

    static public String getPreferencesName() {
        return PREFERENCES_NAME;
    }

    /**
     * Lookup the current status
     * @param ctxw The context wrapper for which to look up the status
     * @return The current PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper ctxw) {
        // Reads the persisted status rather than the instance field, so it works from any context,
        // even when no service instance exists.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = ctxw.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_KEY)) {
            // Only reached when the key exists. valueOf() throws IllegalArgumentException if the
            // stored string is not a PlaylistStatus constant.
            retval = PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    /**
     *  Lookup whether the PlaylistManager is currently expanding a loaded or newly created
     *  playlist.
     *  @param ctxw The context for which to find out
     *  @return true if the PlaylistManager is currently expanding.
     */
    static boolean isExpanding(ContextWrapper ctxw) {
        return (getStatus(ctxw) == PlaylistStatus.EXPANDING);
    }

    /**
     *  Lookup whether the PlaylistManager is currently loading a playlist from file or
     *  expanding a playlist.
     *  @param ctxw The context for which to find out
     *  @return true if the PlaylistManager is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus status = getStatus(ctxw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     *  Lookup whether the PlaylistManager is currently saving or expanding a playlist.
     *  @param ctxw The context for which to find out
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
        PlaylistStatus status = getStatus(ctxw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Static, so the playlist outlives a single service instance for as long as the process lives.
     */
    static Playlist getCurrentPlaylist()
    { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist)
    { currentPlaylist = playlist; }



    public Audioplayer_1607001217_d5121e45e2_PlaylistManager() {
        super("Audioplayer_1607001217_d5121e45e2_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy. A read, or a write not marked SAVING,
        // is cancelled through its state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile!= null && (playlistFile.isReading() || playlistFile.isWriting())) {
                // request cancel the file read or save. It will not complete.
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if ((expander!=null) && (expander.isRunning() || expander.isWaiting()))
            expander.cancel();

        super.onDestroy();
    }


    /**
     * Handles LOAD, EXPAND and SAVE requests sent by the
     * {@link #startService(android.content.Intent)} method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // The default applies only to intents not built by createLoadIntent(), which always
            // sets 0.
            long   maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            // A null or empty name fails before any file access. With null, the error broadcast
            // has no filename extra.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist result = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist was built.
            if ((cancelRequested)
                    || ((playlistFile!=null) && playlistFile.isCancelled())
                    || ((expander!=null) && expander.isCancelled())  ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
                return;
            } else if (result == null) {
                // The status extra is whatever loadPlaylist() left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(STATUS_EXTRA_KEY, status.name());
                broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } else {
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only when a load succeeds.
                    currentPlaylist = result;
                    broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_ID_KEY, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist result = null;
            // A local copy keeps the expansion on one playlist even if setCurrentPlaylist() runs
            // on another thread meanwhile.
            Playlist workingPlaylist = currentPlaylist;
            if (workingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String   playlistId = workingPlaylist.id;

            // The IDs default to 0, which is not a valid resource. getStringArray() would then
            // throw Resources.NotFoundException, so all four extras must be supplied.
            int filesResid = intent.getIntExtra(EXTRA_KEY_FILES_RESOURCE_ID, 0);
            int titlesResid = intent.getIntExtra(EXTRA_KEY_TITLES_RESOURCE_ID, 0);
            int descriptionsResid = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RESOURCE_ID, 0);
            int tracktypesResid = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RESOURCE_ID, 0);

            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            // Only an empty name is excluded here. A null name still enables saving;
            // savePlaylist() then rejects it and broadcasts ERROR_SAVING.
            boolean saveAfterExpanding = ((!("".equals(filename)))
                && (intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false)));

            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,playlistId);
                result = null;
            } else if (workingPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in a field so onStartCommand() and onDestroy() can cancel it from the
                    // main thread.
                    expander = new Playlist.PlaylistExpander(workingPlaylist.id,
                                                             workingPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResid);
                        String[] titles = resources.getStringArray(titlesResid);
                        String[] descriptions = resources.getStringArray(descriptionsResid);
                        String[] trackTypes = resources.getStringArray(tracktypesResid);

                        expander.imageUri = workingPlaylist.imageUri;
                        expander.date = workingPlaylist.date;
                        expander.lastModifiedDate = workingPlaylist.lastModifiedDate;
                        expander.licenseKey = workingPlaylist.licenseKey;
                        result =
                            expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        result = null;
                    }
                }
            } else {
                result = null;
            }

            // As with LOAD, cancellation takes precedence over a built result.
            if ((expander!=null)&&(expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded result before currentPlaylist is switched to it.
                AudioService.onPlaylistExpanded(result);
                if (result != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra(PLAYLIST_ID_KEY, result.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the the current playlist to the given file name
            setStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing or empty file name ends in ERROR_SAVING and an
            // error broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * This runs on the main thread, while onHandleIntent() runs on the worker thread. CANCEL must
     * act here, because queued work would otherwise wait for the running request. Unlike
     * onDestroy(), this also cancels a write in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent!=null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelRequested = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retval = null;     // assume error, for now

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so time spent reading does not count toward
                // the file's age.
                long timestamp = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with a max age of 86400000 ms, a file modified 90000000 ms before
                    // the read is STALE. A file modified in the future gives a negative age and is
                    // also STALE, unless the max age is 0 or less.
                    long ageMilliSecs = timestamp - playlistFile.lastModified;
                    if ((maxAgeMillisecs <= 0) ||
                        ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMillisecs))) {
                        retval = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retval);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }   // else the file load was cancelled --> no error, don't broadcast Playlist
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error = true;       // assume error
        if ((playlistToSave!=null) && (filename!=null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field points later cancel requests at this write instead of the last
            // read.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile == null)
                return;
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                error = false;  // success!
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field used for broadcasts and the persisted value read by getStatus().
     */
    private void setStatus(PlaylistStatus newState) {
        status = newState;
        saveStatus(STATUS_KEY, newState);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so getStatus() sees the new
                // value once this returns. The boolean result is ignored.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers set the status before broadcasting.
        broadcast.putExtra(STATUS_EXTRA_KEY,status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


}
