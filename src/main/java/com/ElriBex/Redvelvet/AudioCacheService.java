/*
 * A bound and started Android service that keeps per-file maps of cached audio downloads, starts
 * downloads, loads and saves of those maps through other services, and reports each outcome over
 * LocalBroadcastManager. Four inner receivers take the results those services broadcast back and
 * turn them into updates to the active map, re-broadcasts to the app, and release of the
 * foreground notification. Maps are kept in a static registry keyed by cache file name, so a map
 * saved or left behind under one name can be picked up again by name. Saves follow status changes
 * through timestamps, and a save runs whenever the last queued download finishes or the service is
 * destroyed.
 */
package com.ElriBex.Redvelvet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the AudioCache handed out by onBind and as the target of start commands, so the
 * same state backs binder calls and intent actions.
 */
public class AudioCacheService extends Service implements AudioCache
{
    //###################################################################################
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Used for every broadcast sent and for registering the four receivers, so all traffic stays
     * inside this process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file the active map belongs to. An empty string means no file is selected
     * yet, and selectFile then adopts the first name it is given without saving anything.
     */
    private String currentFileName = "";
    /**
     * Name of the save now in flight, or empty. Saver results for any other name are ignored, and
     * startSaving refuses a second save of the same name.
     */
    private String savingFileName;
    /**
     * Name of the load now in flight, or empty. Loader results for any other name are ignored, and
     * startLoading refuses to start the same load twice.
     */
    private String loadingFileName;
    /**
     * Stamped on each item status change and after a load. hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Taken when a save starts and copied into lastSavedTime only when that save reports success.
     */
    private long saveStartedTime;
    private AudioCache.AudioCacheStatusListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads that still hold the foreground notification. It rises once per queued
     * download and falls once per terminal event, and stopForeground runs when it reaches zero.
     */
    private int foregroundCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs queued by this service and not yet finished. The set is dropped back to null once it
     * empties, so null simply means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of a load to run once the current save has finished. Each saver outcome starts it and
     * then clears it.
     */
    private String pendingFileName = "";

    //-----------------------------------------------------------------------------------
    private AudioCacheMap.OnItemDeleteListener deleteListener = new AudioCacheMap.OnItemDeleteListener()
    {
        // Reports the result of an item deletion made by the map: a DELETED broadcast on success,
        // or an error broadcast with a formatted message naming the path.
        @Override
        public void onItemDeleted(@NonNull String key, @NonNull String path, boolean ok)
        {
            if (ok)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built during field initialisation, which is why deleteListener is declared above this line;
     * declared below, it would still be null here. The status listener is declared later, so
     * onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    //-----------------------------------------------------------------------------------
    private AudioCache.AudioCacheStatusListener statusListener = new AudioCache.AudioCacheStatusListener()
    {
        // Each status change marks the map as modified, which is what makes saveIfChanged write it
        // later. The change is then broadcast to the app and forwarded to the direct listener when
        // one is set.
        @Override
        public void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheState status)
        {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    //-----------------------------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Completes a save. All three outcomes (saved, cancelled, error) clear savingFileName, so
         * another save of that name can run, and each one starts any load that was waiting behind
         * the save.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ElriBex.Redvelvet.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
                // Only the save this service started counts. A result for another name, or one
                // arriving after savingFileName was reset, changes nothing.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // The save holds the changes made before it started; later ones stay unsaved.
                    lastSavedTime = saveStartedTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // Runs the waiting load only after the save, so the save goes out before the
                    // load replaces the active map.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.ElriBex.Redvelvet.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
                // A cancelled save leaves lastSavedTime as it was, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.ElriBex.Redvelvet.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
                // A failed save also leaves lastSavedTime unchanged. The error broadcast carries
                // no file name.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        /**
         * Completes a load. A plain load installs the map for the current file. A load flagged
         * MERGE_AND_DELETE comes from requestLoad and folds another file's map into the active
         * one. Cancel, not-found and error results only clear loadingFileName when they match the
         * load in flight.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");

                // A LOADED result with no file name is ignored in both modes.
                if (fileName != null && fileName.length() > 0)
                {
                    if (intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded map into the current one, then drop the loaded file
                        boolean delete = false;

                        // Merging only takes place for a different file than the current one, and
                        // only when the loader has left a map for it in the static registry;
                        // otherwise nothing happens and no LOADED broadcast is sent.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            AudioCacheMap map = AudioCacheService.findCache(fileName);
                            if (map != null)
                            {
                                if (map != null)
                                {
                                    // The listeners are moved onto the loaded map so that later
                                    // status changes and deletions report through this service.
                                    map.onItemDeleteListener = deleteListener;
                                    map.onStatusChangeListener = statusListener;
                                    // The current map's items are merged into the loaded map,
                                    // which then becomes the active map and is registered under
                                    // the current file name. For example, with current file "a"
                                    // and requestLoad("b"), the map read from "b" absorbs a's
                                    // items and is stored as "a".
                                    if (map != cache && cache != null)
                                        map.merge(cache);
                                    cache = map;
                                    AudioCacheService.registerCache(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the merged file is looked for
                                // and deleted.
                                File f = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = f.getAbsolutePath();
                                if (f.exists())
                                {
                                    // The deletion runs asynchronously and its result is not used.
                                    // The flag and registry updates below do not wait for it.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.OnDeleteFinishedListener()
                                    {
                                        @Override
                                        public void onDeleteFinished(boolean ok)
                                        {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Sets the not-found flag so that requestLoad will not ask for
                                // this file again, even though the file is only removed
                                // afterwards.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                // Drops the merged file's entry from the registry. The merged map
                                // lives on only under the current name.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                delete = true;
                            }
                        }

                        // Stamping the modified time makes the merged result count as unsaved, so
                        // the next saveIfChanged writes it to the current file.
                        if (delete)
                        {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A plain load is installed only if its file is still the current one. A
                        // load that finishes after another file was selected is dropped here and
                        // leaves loadingFileName set.
                        if (fileName.equals(currentFileName))
                        {
                            // setCurrentFile finds the map the loader registered and merges the
                            // in-memory items into it. If no map is registered, it would start
                            // another load, but startLoading returns early because loadingFileName
                            // still holds this name; that is why loadingFileName is cleared only
                            // after this call.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
                // Cancelled loads are reported only for the load in flight, and clearing
                // loadingFileName lets the same file be requested again.
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
                // For merge loads, a missing file is just recorded so that requestLoad stops
                // asking for it. No error is broadcast, because the app did not ask for that load
                // directly.
                if (intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.MERGE_AND_DELETE", false))
                    AudioCacheService.markNotFound(AudioCacheService.this,fileName);
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
                // Errors from merge loads are ignored and no not-found flag is set, so a later
                // requestLoad tries again.
                if (!intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.MERGE_AND_DELETE", false))
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Takes results from the updater, which records downloads that finished under a cache file
         * other than the current one. When the key was queued by this service, each result frees
         * that download's foreground slot just as the downloader receiver does.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.ElriBex.Redvelvet.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.ElriBex.Redvelvet.extra.PATH");
                    // The autoplay intent is sent here because the downloader receiver skips it
                    // when the item does not belong to the current map. A PendingIntent that was
                    // cancelled is skipped without notice.
                    if (intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Only downloads this service queued hold a foreground slot. Others are still
                    // reported as DOWNLOADED but leave the counter alone.
                    if (isDownloadPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // The counter is clamped at zero so that extra terminal events cannot push
                        // it negative. Reaching zero saves pending changes and removes the
                        // notification, since stopForeground(true) also drops it.
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.ElriBex.Redvelvet.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled update sends no broadcast of its own and only releases the
                    // foreground slot for a download this service queued.
                    if (isDownloadPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Handled in the same way as a cancelled update: no broadcast, just the release of
                // a pending download's slot.
                String key = intent.getStringExtra("com.ElriBex.Redvelvet.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloadPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Relays FileDownloader progress to the active map and to the app. Each branch acts only
         * when the download was started for the current file, or when the active map reports the
         * URL as ready. Only one branch can match, since each tests a different action string.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the cache file name it was given, which tells this service
            // whether the event belongs to the active map or to a map saved under another name.
            boolean currentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (currentFile || cache.isReady(url))
                    {
                        String localFilePath = intent.getStringExtra("com.ElriBex.Redvelvet.extra.TO_PATH");
                        // Moves the item to DOWNLOADING, which fires the status listener, and
                        // records the URL as pending even when this service did not queue it.
                        cache.setState(url, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(url);

                        broadcastDownloading(url, localFilePath);
                    }
                }
            }

            if ("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (currentFile || cache.isReady(url))
                    {
                        String localFilePath = intent.getStringExtra("com.ElriBex.Redvelvet.extra.TO_PATH");

                        // The downloaded flag is set before the state so that status listeners
                        // reacting to DOWNLOADED already see the item as downloaded.
                        cache.setDownloaded(url, true);
                        cache.setState(url, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Computed before the URL leaves pendingDownloads, because
                        // isDownloadPending would return false afterwards and the foreground slot
                        // would never be released.
                        boolean saveRequired = currentFile || isDownloadPending(url);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(url, localFilePath);

                        // Downloads for the current file release a slot even when this service did
                        // not queue them. When the count falls to zero it is clamped there, the
                        // map is saved, and the notification is removed.
                        if (saveRequired)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!currentFile)
                    {
                        // The updater receives every extra of the original broadcast plus the
                        // cache file name, key and local path under the keys it reads. It needs
                        // all three non-empty, and it is started as a foreground service so that
                        // it may run while the app is in the background.
                        String localFilePath = intent.getStringExtra("com.ElriBex.Redvelvet.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty() && localFilePath != null && !localFilePath.isEmpty())
                        {
                            Intent serviceIntent = new Intent("com.ElriBex.Redvelvet.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.ElriBex.Redvelvet.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.ElriBex.Redvelvet.extra.KEY",url);
                            serviceIntent.putExtra("com.ElriBex.Redvelvet.extra.PATH", localFilePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.ElriBex.Redvelvet.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (currentFile || cache.isReady(url))
                    {
                        // Both byte counts default to zero. Their int casts go into setProgress,
                        // whose arguments are maximum first and then current.
                        long downloadedBytes = intent.getLongExtra("com.ElriBex.Redvelvet.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ElriBex.Redvelvet.extra.TOTAL_BYTES", 0);
                        String localFilePath = intent.getStringExtra("com.ElriBex.Redvelvet.extra.TO_PATH");
                        if (localFilePath == null)
                            localFilePath = "";
                        else
                        {
                            // Keeps only the last path segment for the notification text,
                            // accepting either separator. For example, "/data/cache/song.mp3"
                            // becomes "song.mp3", and a path without separators is shown whole.
                            int i = localFilePath.lastIndexOf('/');
                            if (i < 0)
                                i = localFilePath.lastIndexOf('\\');
                            if (i >= 0)
                                localFilePath = localFilePath.substring(i + 1);
                        }

                        // The shared builder keeps the title, icon and flags, so only the text and
                        // progress change per update.
                        Notification notification = getNotificationBuilder()
                                .setContentText(localFilePath)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();

                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ElriBex.Redvelvet.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (currentFile || cache.isReady(url))
                    {
                        // The CANCELLED state is set even when no slot is released below, so the
                        // app sees the cancellation either way.
                        cache.setState(url, CacheItem.CacheState.CANCELLED);

                        if (currentFile || isDownloadPending(url))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ElriBex.Redvelvet.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    if (currentFile || cache.isReady(url))
                    {
                        // The item moves to ERROR. The downloader's message, when present, goes
                        // out in an ERROR broadcast tagged with the URL; without one, the generic
                        // error with an empty FILE is sent.
                        cache.setState(url, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ElriBex.Redvelvet.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ElriBex.Redvelvet.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.ElriBex.Redvelvet.extra.FILE", url);

                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        // As with cancellation, only downloads for the current file or ones this
                        // service queued release a slot and may trigger the final save.
                        if (currentFile || isDownloadPending(url))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a fresh binder wrapping this service, seen through the AudioCache
        // interface.
        return new ServiceBinder<AudioCache>(this);
    }

    //-----------------------------------------------------------------------------------
    static int getDefaultCapacity()
    {
        // Shared by the field initialiser, onCreate and setCurrentFile, so every map this service
        // creates has the same capacity.
        return 1024;
    }

    //-----------------------------------------------------------------------------------
    private void showForegroundNotification(Notification notification)
    {
        // Each queued download adds one to the count. Repeated startForeground calls with the same
        // id only replace the notification, and the count decides when stopForeground runs.
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }


    //-----------------------------------------------------------------------------------
    public static void registerCache(@Nullable String key, @Nullable AudioCacheMap map)
    {
        if (key != null && key.length() > 0)
        {
            // The registry is created lazily as a ConcurrentHashMap, which tolerates calls from
            // threads other than the main one.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(key, map);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    //-----------------------------------------------------------------------------------
    public static AudioCacheMap findCache(@Nullable String key)
    {
        // Returns null for an empty or null key, when nothing has been registered yet, or when the
        // name is not in the registry.
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(key);
        return map;
    }

    //-----------------------------------------------------------------------------------
    private static void markNotFound(@NonNull Context context, @Nullable String fileName)
    {
        // Records that a cache file is gone under the key "notfound_" plus its name, in the
        // service's private preferences; requestLoad reads the same key.
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes asynchronously, so a requestLoad right afterwards still sees
                    // the new value in memory.
                    editor.apply();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();

        // The manager must exist before any receiver is registered or any broadcast goes out;
        // every other method assumes it is set.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From API 26 on, notifications need a channel. The id "audio_cache" has to match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel
            String name = getString(R.string.audio_manager_notification_channel);

            // Low importance, hidden on the lock screen and without badge, lights or vibration, so
            // progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder with a fresh one, since item
        // setters must never write into the shared placeholder.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

        // Attached here because statusListener is declared after cache and was still null when the
        // field initialiser built the map.
        cache.onStatusChangeListener = statusListener;

        // Each receiver is registered only if it is not already, so a repeated onCreate cannot
        // register it twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ElriBex.Redvelvet.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElriBex.Redvelvet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ElriBex.Redvelvet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ElriBex.Redvelvet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight names start as empty strings rather than null once the receivers
                // that clear them are in place.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ElriBex.Redvelvet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ElriBex.Redvelvet.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    //-----------------------------------------------------------------------------------
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind for later clients instead of onBind.
        return true;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the map is dropped, so that no late broadcast reaches
        // a null cache.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save has to run while cache is still set. startSaving also registers the map under
        // the current name, so it stays in the static registry after this service is gone.
        saveIfChanged();

        if (cache != null)
        {
            // The listeners are cleared because the map can outlive the service in the registry
            // and must not call back into a destroyed instance.
            cache.onStatusChangeListener = null;
            cache.onItemDeleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    //-----------------------------------------------------------------------------------
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    //-----------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. START and SET_ITEM do nothing, and unknown
        // actions fall through to the return.
        String action = intent.getAction();

        if (action.equals("com.ElriBex.Redvelvet.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.ElriBex.Redvelvet.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
            // An empty or missing file name falls back to the current file. If both are empty,
            // startSaving ignores the request.
            if ((fileName == null  || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // start of the last successful save.
            boolean saveIfChanged = intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        }
        else if (action.equals("com.ElriBex.Redvelvet.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FILENAME");
            if ((fileName == null  || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // startLoading ignores an empty name or a load that is already running, so a repeated
            // LOAD_CACHE has no effect.
            startLoading(fileName);
        }
        else if (action.equals("com.ElriBex.Redvelvet.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.ElriBex.Redvelvet.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY_INTENT");
            // The result of download is discarded here; the outcome reaches the app only through
            // broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ElriBex.Redvelvet.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.ElriBex.Redvelvet.extra.FROM_URI");
            deleteCacheFile(url);
        }

        // The service is not recreated after the system kills it, so queued state in memory does
        // not survive a kill.
        return START_NOT_STICKY;
    }

    //-----------------------------------------------------------------------------------
    private void saveCache(String fileName)
    {
        // Always saves the active map; only the name it is saved under varies.
        startSaving(fileName, cache);
    }

    //-----------------------------------------------------------------------------------
    public final void setItemState(String key, CacheItem.CacheState state)
    {
        // The item setters below do nothing after onDestroy has cleared the map.
        if (cache != null)
            cache.setState(key, state);
    }

    //-----------------------------------------------------------------------------------
    public final void setItemProgress(String key, int progress, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setProgress(key, progress, state);
    }

    //-----------------------------------------------------------------------------------
    public final void setItemSize(String key, int size)
    {
        if (cache != null)
            cache.setSize(key, size);
    }

    //-----------------------------------------------------------------------------------
    public final void setItemPosition(String key, int position)
    {
        if (cache != null)
            cache.setPosition(key, position);
    }

    //-----------------------------------------------------------------------------------
    public final void setItemDownloaded(String key, boolean isDownloaded)
    {
        if (cache != null)
            cache.setDownloaded(key, isDownloaded);
    }

    //-----------------------------------------------------------------------------------
    public final void selectFile(String fileName)
    {
        // A null name throws here; an empty name is ignored.
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                // Selecting the current file again is a no-op and does not trigger a save.
                if (fileName.equals(currentFileName))
                    return;

                // When switching from a named file, the old map is registered and saved first,
                // then the new file's map is taken without merging, so the two files' items stay
                // apart.
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    registerCache(currentFileName, cache);
                    saveCache(currentFileName);
                }
                else
                {
                    // With no file selected yet, the in-memory items are merged into the chosen
                    // file's map, so downloads recorded before any selection are not lost.
                    setCurrentFile(fileName, true);
                    return;
                }
            }

            // Also reached when cache is null, for example after onDestroy, and then no save of
            // the previous file is started.
            setCurrentFile(fileName, false);
        }
    }

    //-----------------------------------------------------------------------------------
    public final void requestLoad(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean notFound = false;
            // Files flagged by markNotFound are skipped for good, since the merge path deletes
            // them after one successful merge.
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_" + fileName, false);

            if (!notFound)
                if (!fileName.equals(currentFileName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);
                    // The flag tells the loader receiver to fold this file into the current map
                    // and delete it, rather than make it the active map.
                    intent.putExtra("com.ElriBex.Redvelvet.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
        }
    }

    //-----------------------------------------------------------------------------------
    public final boolean downloadFile(String url)
    {
        // Same as download with no overwrite and no autoplay.
        return download(url,false, false, null);
    }

    //-----------------------------------------------------------------------------------
    public final void cancelDownload(String url)
    {
        if (cache != null && url != null && url.length() > 0)
        {
            CacheItem.CacheState state = cache.getState(url);

            // Cancelling makes sense only while the item is queued or downloading; other states
            // are left untouched.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.ElriBex.Redvelvet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", url);
                intent.putExtra("com.ElriBex.Redvelvet.extra.TIMESTAMP", System.currentTimeMillis());
                // Passes the current file name so that the CANCELLED broadcast is treated as
                // belonging to the current file and releases its foreground slot.
                intent.putExtra("com.ElriBex.Redvelvet.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    //-----------------------------------------------------------------------------------
    public final boolean deleteCacheFile(String fromUri)
    {
        // Returns false when there is no map or URL, when caching is turned off, or when the item
        // is not marked downloaded. Past this check it returns true whether or not a deletion is
        // started.
        if (cache == null || fromUri == null || fromUri.length() == 0 || !CachePreferences.isEnabled() || !cache.isDownloaded(fromUri))
            return false;

        String path = cache.getPath(fromUri);
        if (path != null && path.length() > 0)
        {
            if (new File(path).exists())
            {
                // On success the item returns to READY and is no longer marked downloaded, and
                // DELETED is broadcast; on failure only an error message goes out and the item
                // stays marked downloaded.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.OnDeleteFinishedListener()
                {
                    @Override
                    public void onDeleteFinished(boolean ok)
                    {
                        if (ok)
                        {
                            cache.setDownloaded(fromUri, false);
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                });
                task.execute(path);

            }
            else
            {
                // The file is already gone, so the item is reset at once and no DELETED broadcast
                // is sent.
                cache.setDownloaded(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    //-----------------------------------------------------------------------------------
    @NonNull
    public final CacheItem getItem(String key)
    {
        // Never returns null: without a map it returns CacheItem.empty().
        CacheItem item;
        if (cache != null)
            item = cache.getItem(key);
        else
            item = CacheItem.empty();
        return item;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final boolean isReady(String key)
    {
        // These queries answer false or an empty string when no map is active.
        boolean ready = false;
        if (cache != null)
            ready = cache.isReady(key);
        return ready;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final boolean isDownloaded(String key)
    {
        boolean downloaded = false;

        if (cache != null)
            downloaded = cache.isDownloaded(key);

        return downloaded;
    }

    //-----------------------------------------------------------------------------------
    public final String getItemPath(String key)
    {
        String path = "";
        if (cache != null)
            path = cache.getPath(key);

        return path;
    }

    //-----------------------------------------------------------------------------------
    public final String getItemFileName(String key)
    {
        String fileName = "";
        if (cache != null)
            fileName = cache.getFileName(key);

        return fileName;
    }

    //-----------------------------------------------------------------------------------
    @Override
    public final String getCacheDirectory()
    {
        String path = "";
        if (cache != null)
            path = cache.getDirectory();
        return path;
    }

    //-----------------------------------------------------------------------------------
    public final boolean download(String url, boolean overwrite, boolean autoplay, @Nullable PendingIntent autoplayIntent)
    {
        // A URL already pending reports success without queuing again or adding to the foreground
        // count. isDownloadPending returns false for null, so the null check after it still
        // applies.
        if (isDownloadPending(url))
            return true;

        if (cache == null || url == null || url.length() == 0)
            return false;

        // A file that is already downloaded and still on disk is reported as ALREADY_IN_CACHE and
        // set to READY without touching the foreground count. If the file is missing, the URL is
        // downloaded again.
        if (!overwrite && cache.isDownloaded(url))
        {
            String path = cache.getPath(url);
            if (new File(path).exists())
            {
                cache.setState(url,CacheItem.CacheState.READY);
                broadcastAlreadyInCache(url,path);
                return true;
            }
        }

        // With caching turned off nothing is queued and false is returned, before any foreground
        // slot is taken.
        if (!CachePreferences.isEnabled())
            return false;

        // Only a download that is queued holds the foreground; its terminal event releases it.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);

        // QUEUED is set before the downloader starts, so cancelDownload can already act on the
        // item.
        cache.setState(url, CacheItem.CacheState.QUEUED);

        File dir = new File(cache.getDirectory());
        // The cache directory is created if needed; an existing directory is left as it is.
        dir.mkdirs();

        // The generated path is stored on the item before the intent is built, and the downloader
        // is told to write there.
        String localFilePath = cache.generatePath(url);

        cache.setPath(url,localFilePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", url);
        intent.putExtra("com.ElriBex.Redvelvet.extra.TO_PATH", cache.getPath(url));
        intent.putExtra("com.ElriBex.Redvelvet.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY", autoplay);
        // The current file name travels with the request so that each downloader broadcast can be
        // matched to its map, even after another file is selected.
        intent.putExtra("com.ElriBex.Redvelvet.extra.AUDIO_CACHE_FILENAME",currentFileName);
        intent.putExtra("com.ElriBex.Redvelvet.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.ElriBex.Redvelvet.extra.AUTOPLAY_INTENT",autoplayIntent);
        // OVERWRITE is always sent as false to the downloader, whatever was requested here; the
        // overwrite argument only decides whether the check against an existing file is skipped.
        intent.putExtra("com.ElriBex.Redvelvet.extra.OVERWRITE", false);
        // HTML responses are refused, so an error page is not stored as audio.
        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
        unacceptable_mime_types.add("text/html");
        intent.putStringArrayListExtra("com.ElriBex.Redvelvet.extra.UNACCEPTABLE_MIME_TYPES",unacceptable_mime_types);

        startService(intent);

        // The URL is recorded as pending after the downloader is started. Its first broadcast
        // arrives later on the main thread, so it will find the URL listed.
        addPendingDownload(url);

        return true;
    }

    //-----------------------------------------------------------------------------------
    private void setCurrentFile(@NonNull String fileName, boolean needToMergeExistingMap)
    {
        // The registry is checked first, so a file saved or left behind earlier in this process is
        // reused without reading it from disk.
        AudioCacheMap map = findCache(fileName);
        if (map == null)
        {
            // With no registered map, an empty one is made, registered at once and then filled by
            // a load. Until LOADED arrives, the file's items look absent.
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cache.onStatusChangeListener = statusListener;
            registerCache(fileName, cache);
            startLoading(fileName);
        }
        else
        {
            map.onItemDeleteListener = deleteListener;
            map.onStatusChangeListener = statusListener;
            // Merging pulls the outgoing map's items into the adopted one. Callers pass false when
            // the old map was already saved under its own name.
            if (needToMergeExistingMap && cache != null && map != cache)
                map.merge(cache);
            cache = map;
        }
        // The name is updated last, after the map has been swapped in.
        currentFileName = fileName;
    }

    //-----------------------------------------------------------------------------------
    private void broadcastStatusChange(@NonNull String fileName, @NonNull CacheItem.CacheState state)
    {
        // The state goes out as its enum constant name, paired with the item key, under the FILE
        // extra.
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.STATUS", state.name());
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILE",fileName);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        // Errors with a message carry the affected URL in FILE. broadcastError below sends FILE as
        // an empty string.
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    final void broadcastCancelled(String fileName)
    {
        // The cancelled broadcast is shared by loads and saves, so receivers cannot tell which of
        // the two ended.
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    final void broadcastDeleted(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
        intent.putExtra("com.ElriBex.Redvelvet.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    private void broadcastDownloading(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
        intent.putExtra("com.ElriBex.Redvelvet.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    final void broadcastDownloaded(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
        intent.putExtra("com.ElriBex.Redvelvet.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.ElriBex.Redvelvet.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FROM_URI", fromUri);
        intent.putExtra("com.ElriBex.Redvelvet.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    //-----------------------------------------------------------------------------------
    private boolean hasUnsavedChanges()
    {
        // Changes are unsaved only when the last status change is newer than the start of the last
        // completed save. For example, modified at 5000 ms and saved at 4000 ms gives true; saved at
        // 6000 ms gives false. Both start at 0, so a fresh service reports no changes.
        return lastModifiedTime > lastSavedTime;
    }

    //-----------------------------------------------------------------------------------
    final void startLoading(String fileName)
    {
        // Ignores empty names and a second request for the load already running.
        if (fileName == null || fileName.length() == 0)
            return;

        if (fileName.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);

        // The name is set before the service starts so that a quick result or a repeated request
        // is matched correctly.
        loadingFileName = fileName;
        startService(intent);

        // A load started by another path also satisfies a waiting load of the same file.
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    //-----------------------------------------------------------------------------------
    private void startSaving(String fileName, AudioCacheMap map)
    {
        // Skips empty names, a missing map, and a save of the same name that is already running. A
        // save of a different name replaces savingFileName, and results for the earlier one are
        // then ignored.
        if (fileName == null || fileName.length() == 0 || map == null || fileName.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so it can be found through findCache
        // under that name while the save runs.
        registerCache(fileName, map);
        intent.putExtra("com.ElriBex.Redvelvet.extra.FILENAME", fileName);

        savingFileName = fileName;
        // Changes after this moment count as unsaved even if this save succeeds.
        saveStartedTime = System.currentTimeMillis();
        // Started as a foreground service so the save can also begin when the app is in the
        // background.
        ContextCompat.startForegroundService(this,intent);
    }

    //-----------------------------------------------------------------------------------
    final boolean isDownloadPending(String fromUri)
    {
        // Safe for null arguments and for a null set, both of which give false.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    //-----------------------------------------------------------------------------------
    private void addPendingDownload(String fromUri)
    {
        // The set is created on first use, after being dropped to null when it last emptied.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the active map under the current name only when hasUnsavedChanges is true; startSaving
     * itself ignores an empty name.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName,cache);
        }
    }

    /**
     * A single builder is created lazily and reused. Its title, icon, category and flags are set
     * once, while text and progress set by one caller stay on it for the next.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
