/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFilename and answers
 * AudioCacheApi calls against it. Downloads, saves, loads and updates to other cache files run in
 * the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services, which are
 * started by intent; four inner receivers take their local broadcasts, update the map and the
 * service state, and send AudioCache.* broadcasts to clients. Every download that starts the
 * downloader raises activeDownloadCount and puts the service in the foreground; each completion,
 * cancel or error lowers it, and at zero the map is saved if it changed and the foreground
 * notification is removed. savingFilename and loadingFilename stop a second save or load of the
 * same file while one is running. The static cacheMaps registry lets the other services reach a
 * map by its filename.
 */
package com.garvevik.gorilla;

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
 *  A background audio caching service.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi
{
    //-------------------------------------------------------------------------
    // Static fields

    private static Map<String, AudioCacheMap>
            cacheMaps;  // cache map instances, keyed by filename.  Used to share cache map instances between services.


    //-------------------------------------------------------------------------
    // Receiver classes (to handle broadcasts from the downloader, saver, loader and updater services)

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the downloader's action. The action strings differ, so at most one block
         * runs. Each block ignores a missing or empty key, and it only acts on the current map
         * when the broadcast names the current cache file or the map already tracks the key.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            String file = intent.getStringExtra("com.garvevik.gorilla.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with the filename that was current when the request was
            // made. If another file has become current since then, this is false and the handlers
            // fall back to whether the key is tracked.
            boolean isCurrentFile = ((file != null) && file.equals(currentFilename));

            if ("com.garvevik.gorilla.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.garvevik.gorilla.extra.FROM_URI");
                // A key that this map neither owns by file nor tracks is left alone here.
                if ((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.isTracked(key))) {

                    String path = intent.getStringExtra("com.garvevik.gorilla.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                    // Because pendingDownloads is a set, adding a key that download() already
                    // added changes nothing. A key that is not yet in the set is added, so the
                    // later completion can lower the count.
                    addPendingDownload(key);

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.garvevik.gorilla.extra.FROM_URI", key);
                    broadcast.putExtra("com.garvevik.gorilla.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            
            // Two independent steps run here. The current map is updated when it owns or tracks
            // the key. A download tagged with another cache file is also forwarded to
            // AudioCacheUpdater, so a tracked key from another file gets both updates.
            if ("com.garvevik.gorilla.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.garvevik.gorilla.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {

                    if (isCurrentFile || cacheMap.isTracked(key)) {

                        String path = intent.getStringExtra("com.garvevik.gorilla.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay intent is fired before the bookkeeping. A cancelled
                        // PendingIntent is swallowed, so it cannot stop the count from being
                        // lowered.
                        boolean autoplay = intent.getBooleanExtra("com.garvevik.gorilla.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.gorilla.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be worked out before the key is removed from pendingDownloads,
                        // because isPendingDownload is false once the key is gone.
                        boolean decrCount = isCurrentFile || isPendingDownload(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it becomes empty. isPendingDownload and
                                // addPendingDownload both treat null as an empty set.
                                pendingDownloads = null;
                            }
                        }

                        // Clients are told about the finished download before the service can
                        // leave the foreground below.
                        broadcastDownloaded(key, path);

                        if (decrCount) {

                            // The count is clamped at zero, so extra completions cannot drive it
                            // negative. For example, with two downloads started the count is 2:
                            // the first DOWNLOADED makes it 1 and does nothing more, and the
                            // second makes it 0, starts a save if anything changed, and removes
                            // the notification.
                            activeDownloadCount--;
                            if(activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // The item belongs to another cache file's map, so this service does not lower
                    // its count here. The AudioCacheUpdater SAVED, CANCELLED or ERROR broadcast
                    // does that later in AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {

                        // this download belongs to another cache file; let the AudioCacheUpdater service record it there.

                        String path = intent.getStringExtra("com.garvevik.gorilla.extra.TO_PATH");

                        // The updater is only started when the filename, key and path are all
                        // non-empty. Otherwise the forwarded download is dropped.
                        if (file != null && !file.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {

                            final Intent updateIntent = new Intent("com.garvevik.gorilla.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied, including the
                                // autoplay ones, and then the three extras the updater reads are
                                // added under its own names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.garvevik.gorilla.extra.AUDIO_CACHE_FILENAME", file);
                            updateIntent.putExtra("com.garvevik.gorilla.extra.KEY", key);
                            updateIntent.putExtra("com.garvevik.gorilla.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only updates the shared notification. It does not change the map, and its
            // key check is the same as for DOWNLOADING.
            if ("com.garvevik.gorilla.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.gorilla.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.isTracked(key))) {
                    // Missing byte counts default to 0, which gives an empty bar with a maximum of
                    // 0.
                    long bytes = intent.getLongExtra("com.garvevik.gorilla.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.garvevik.gorilla.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.garvevik.gorilla.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        // The name shown is the part after the last slash, or after the last
                        // backslash when there is no slash. For example, "/data/cache/a1.mp3"
                        // becomes "a1.mp3", and a path with neither separator is shown whole.
                        int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = path.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            name = path.substring(slashPos + 1);
                        } else {
                            name = path;
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(name);
                    // The bar is determinate, and the long byte counts are cast to int for the
                    // builder.
                    builder.setProgress((int) totalBytes, (int) bytes, false);

                    Notification notification = builder.build();
                    // The notification uses the same id that startForeground used, so this
                    // replaces the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download keeps its map entry with status CANCELLED. The count is only
            // lowered when the key belonged to this file or was pending, which mirrors the
            // DOWNLOADED rule.
            if ("com.garvevik.gorilla.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.garvevik.gorilla.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.isTracked(key))) {

                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.garvevik.gorilla.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.garvevik.gorilla.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (isCurrentFile || cacheMap.isTracked(key))) {

                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);

                    // A downloader message is passed on together with the key. Without a message,
                    // clients get the generic error, whose FILE extra is empty.
                    String message = intent.getStringExtra("com.garvevik.gorilla.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(key, message);
                    } else
                        broadcastError();

                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

        }

    }  // end FileDownloaderReceiver class

    /**
     * Every branch acts only when the broadcast names the file this service is saving, so
     * broadcasts about other saves are ignored. Clearing savingFilename afterwards lets startSaver
     * accept that file again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only SAVED moves lastSaveTime forward.
            if ("com.garvevik.gorilla.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {

                    // The save's start time, recorded only on success: changes made while it ran,
                    // and after a cancelled or failed save, keep hasUpdatesSinceSave true and the
                    // next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.garvevik.gorilla.extra.FILENAME", file);

                    // The AudioCache SAVED broadcast goes out before savingFilename is cleared. A
                    // listener that asks for another save of the same file during the broadcast is
                    // therefore still refused by startSaver.
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (pendingLoadFilename != null  &&  pendingLoadFilename.length() > 0) {
                        // load the file that was waiting for this save to finish:

                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // A cancelled save is reported with the filename. lastSaveTime stays as it was.
            if ("com.garvevik.gorilla.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {

                    broadcastCancelled(file);

                    savingFilename = "";

                    if (pendingLoadFilename != null  &&  pendingLoadFilename.length() > 0) {
                        // load the file that was waiting for this save to finish:

                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

            // A failed save is reported with the generic error, which carries no filename.
            if ("com.garvevik.gorilla.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null  &&  pendingLoadFilename.length() > 0) {
                        // load the file that was waiting for this save to finish:

                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

        }

    }  // end AudioCacheSaverReceiver class

    /**
     * MERGE_AND_DELETE chooses between two kinds of load. A merge load folds another file's map
     * into the current one and deletes that file. A primary load completes a switch to the current
     * file. ERROR and FILE_NOT_FOUND for merge loads never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvevik.gorilla.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // The loaded filename is read once and used by both kinds of load.
                String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");

                if (intent.getBooleanExtra("com.garvevik.gorilla.extra.MERGE_AND_DELETE", false)) {
                    // merge the current map into the loaded one, then delete the loaded file.

                    if (file != null && file.length() > 0 && !file.equals(currentFilename)) {

                        // This uses the map registered under the loaded filename. When there is
                        // none, nothing happens and no LOADED broadcast is sent.
                        AudioCacheMap fileMap = getCacheMap(file);
                        if (fileMap != null) {
                            fileMap.deleteCallback = deleteCallback;
                            fileMap.statusListener = statusChangeListener;

                            // The identity check stops a map from being merged into itself.
                            if (fileMap != cacheMap  &&  cacheMap != null) {
                                fileMap.mergeFrom(cacheMap);
                            }

                            // After the merge the loaded map becomes the current one, carrying the
                            // entries of both maps.
                            cacheMap = fileMap;

                            // Registering the map under currentFilename makes later saves of the
                            // current file write the merged entries.
                            registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded cache file is kept.
                            final File mapFile = getFileStreamPath(file);
                            final String path = mapFile.getAbsolutePath();
                            if (mapFile.exists()) {

                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean status) {
                                        // nothing to do with the result
                                    }
                                });

                                // The file is deleted in the background, and the result is
                                // ignored.
                                deleteTask.execute(path);
                            }

                            // Records in SharedPreferences that this file is gone, which
                            // isMarkedNotFound reads later.
                            markNotFound(AudioCacheService.this, file);

                            if (cacheMaps != null) {
                                // The registry entry under the old filename is removed, so
                                // getCacheMap(file) no longer returns the merged map.
                                cacheMaps.remove(file);
                            }

                            // Marks unsaved changes so the next saveIfChanged writes the merged
                            // map.
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                        }
                    }
                } else {
                    // primary load was requested.

                    if (file != null && file.length() > 0) {
                        // the current file may have changed since this load request was issued; ignore the load in that case.

                        if (file.equals(currentFilename)) {

                            // The loaded map is attached and the previous current map is merged
                            // into it. While loadingFilename still equals file, a startLoader call
                            // inside setCurrentFile's no-map branch returns without starting a
                            // loader, because loadingFilename is only cleared further down.
                            setCurrentFile(file, true);

                            // A load queued for this same file is now satisfied, so the queue is
                            // cleared.
                            if (file.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }

                            // Marks the switched map as changed, so the next saveIfChanged writes
                            // it under the current filename.
                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(file);

                            // Cleared last, so startLoader keeps refusing this file until the
                            // switch has finished.
                            loadingFilename = "";
                        }
                    }
                }

            }

            // Only the load that is running can be cancelled. A stale CANCELLED for another file
            // is ignored.
            if ("com.garvevik.gorilla.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");

                if (file != null && file.equals(loadingFilename)) {

                    broadcastCancelled(file);

                    loadingFilename = "";
                }
            }

            // For a merge load, a missing file is recorded so it can be checked later. For a
            // primary load that is running, clients get the generic error.
            if ("com.garvevik.gorilla.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");

                if (intent.getBooleanExtra("com.garvevik.gorilla.extra.MERGE_AND_DELETE", false)) {
                    // the file to merge does not exist; remember that.

                    markNotFound(AudioCacheService.this, file);
                } else {
                    // primary load was requested.

                    if (file != null && file.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

            if ("com.garvevik.gorilla.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");

                // Merge-load errors are ignored, and loadingFilename is left as it is.
                if ( ! intent.getBooleanExtra("com.garvevik.gorilla.extra.MERGE_AND_DELETE", false)) {
                    // primary load was requested.

                    if (file != null && file.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

        }

    }  // end AudioCacheLoaderReceiver class

    /**
     * Finishes the bookkeeping for downloads that were forwarded to AudioCacheUpdater because they
     * belong to another cache file. The current map is never changed here, and the count is only
     * lowered for keys that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garvevik.gorilla.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // The updater reports its key under KEY, not under the downloader's FROM_URI.
                String key = intent.getStringExtra("com.garvevik.gorilla.extra.KEY");
                if ((key != null) && (key.length() > 0)) {

                    String path = intent.getStringExtra("com.garvevik.gorilla.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.garvevik.gorilla.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.garvevik.gorilla.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                     // Read before the key is removed from pendingDownloads, for the same reason
                     // as in the downloader handler.
                     boolean decrCount = isPendingDownload(key);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Clients get the same DOWNLOADED broadcast whether the item landed in the
                    // current map or in another file's map.
                    broadcastDownloaded(key, path);

                    if (decrCount) {

                        activeDownloadCount--;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // A cancelled update sends no client broadcast. It only releases the pending key and
            // the foreground count.
            if ("com.garvevik.gorilla.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.gorilla.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            // A failed update is handled like a cancelled one. It releases the key and the count
            // and sends no client broadcast.
            if ("com.garvevik.gorilla.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.gorilla.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if(activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
       }

    }  // end AudioCacheUpdaterReceiver class


    //-------------------------------------------------------------------------
    // Private fields

    LocalBroadcastManager
            broadcastManager;  // Use app-global broadcasting

    /**
     * Called after each STATUS_CHANGE broadcast whenever it is non-null.
     */
    private AudioCacheApi.CacheStatusListener
            externalStatusListener;

    /**
     * An empty string means no cache file has been chosen. SAVE_CACHE and LOAD_CACHE fall back to
     * this name when their intent names no file.
     */
    String
            currentFilename = "";

    /**
     * Built lazily and reused for every notification, so the title, icon and flags are set only
     * once.
     */
    private NotificationCompat.Builder
            notificationBuilder;

    /**
     * Keys whose downloads were requested and have not yet completed, been cancelled or failed.
     * The set is null when empty.
     */
    private Set<String>
            pendingDownloads;

    /**
     * hasUpdatesSinceSave compares the first two. lastUpdateTime is set on every status change and
     * after loads or merges. saveStartTime is taken when a save starts and is copied into
     * lastSaveTime only on SAVED.
     */
    private long
            lastUpdateTime,
            lastSaveTime,
            saveStartTime;

    private String
            savingFilename;  // the filename that is currently in the process of being saved

    private String
            loadingFilename; // the filename that is currently in the process of being loaded

    /**
     * startLoader and the two loader and saver receivers clear this when its file is loaded.
     */
    private String
            pendingLoadFilename = "";  // a filename to load once the current save has finished

    private AudioCacheSaverReceiver
            saverReceiver;

    private AudioCacheLoaderReceiver
            loaderReceiver;

    private AudioCacheUpdaterReceiver
            updaterReceiver;

    private FileDownloaderReceiver
            downloaderReceiver;

    private NotificationManager
            notificationManager;

    /**
     * The number of foreground requests from download() not yet matched by a completion, cancel or
     * error. It is clamped at zero and stops the foreground when it gets there.
     */
    private int
            activeDownloadCount;


    //-------------------------------------------------------------------------
    // Static helpers and internal methods

    static int defaultCacheSize () { return 1024; }

    /**
     * An empty or null filename is ignored. A null map removes the entry. The registry is created
     * on first use as a ConcurrentHashMap, so the other services can read it while this one
     * writes.
     */
    public static void registerCacheMap (String file, AudioCacheMap map) {

        if ((file != null) && (file.length() > 0)) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry has not been created yet, or nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap (String file) {

        AudioCacheMap map = null;

        if ((file != null) && (file.length() > 0)) {

            if (cacheMaps != null) {

                map = cacheMaps.get(file);
            }
        }

        return map;
    }

    /**
     * Reads the "notfound_" + file flag from the "AudioCacheService" preferences and returns false
     * when the flag is unset. file.length() is called directly, so the caller must pass a non-null
     * name.
     */
    static boolean isMarkedNotFound (Context context, String file) {
        boolean status = false;

        if (file.length() > 0) {

            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {

                status = prefs.getBoolean("notfound_" + file, false);
            }
        }

        return status;
    }

    /**
     * Sets the flag that isMarkedNotFound reads. apply() writes asynchronously, but the in-memory
     * preferences can be read at once.
     */
    private static void markNotFound (Context context, String file) {
        if ((file != null) && (file.length() > 0)) {

            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    // saves the current cache if it changed since the last save
    private void saveIfChanged () {

        // Always saves under the current filename. startSaver ignores the call if that name is
        // empty or already being saved.
        if (hasUpdatesSinceSave()) {

            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasUpdatesSinceSave () {
        // For example, an update at 1000 ms after a save that started at 900 ms gives true. Once a
        // save started at 1050 ms reports SAVED, this is false until the next change.
        return this.lastUpdateTime > this.lastSaveTime;
    }

    private static final String
            NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Callers change this one builder in place: PROGRESS sets text and progress, and download()
     * clears the text. Any setting not overwritten stays from the last use.
     */
    private NotificationCompat.Builder getNotificationBuilder () {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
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

    /**
     * ArraySet keeps the few pending keys in a compact set, and duplicates are ignored.
     */
    private void addPendingDownload (String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Each call raises the count by one, and it pairs with exactly one decrement in a receiver.
     * The notification id is the one PROGRESS updates later.
     */
    private void startForegroundNotification (Notification notification) {

        activeDownloadCount++;

        startForeground(R.id.audio_download_notification, notification);
    }


    //-------------------------------------------------------------------------
    // Overrides of Service methods

    @Override
    public IBinder onBind (Intent intent) {

        // Each bind returns a new ServiceBinder that holds this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate () {
        // Sets up notifications, the current map and the four receivers. On Android O and later
        // the low-importance channel is created here, because notifications built for
        // NOTIFICATION_CHANNEL_ID need that channel on those versions.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally provides a map. The EMPTY check swaps a shared
        // placeholder for a private map before any listener is attached to it.
        if (cacheMap == null  ||  cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // deleteCallback comes from the constructor, but the status listener is attached here, so
        // status changes start updating lastUpdateTime from this point.
        cacheMap.statusListener = statusChangeListener;

        // initialize broadcast receiver to accept FileDownloader broadcasts:

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garvevik.gorilla.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.gorilla.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.gorilla.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.gorilla.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.gorilla.FileDownloader.broadcast.ERROR");
            // The senders add CATEGORY_DEFAULT, and a filter matches an intent only if it lists
            // each of the intent's categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // initialize broadcast receiver to accept AudioCacheSaver broadcasts:

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garvevik.gorilla.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.gorilla.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.gorilla.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // The service starts with no save in progress, so the first startSaver is
                // accepted.
                savingFilename = "";
            }
        }

        // initialize broadcast receiver to accept AudioCacheLoader broadcasts:

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garvevik.gorilla.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.gorilla.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.gorilla.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.gorilla.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // The service starts with no load in progress, so the first startLoader is
                // accepted.
                loadingFilename = "";
            }
        }

        // initialize broadcast receiver to accept AudioCacheUpdater broadcasts:

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.garvevik.gorilla.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.gorilla.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.gorilla.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * The receivers are unregistered first, so no broadcast is handled while the service is torn
     * down. Because of that, a SAVED for the final save below is never seen by this instance.
     */
    @Override
    public void onDestroy () {

        // stop broadcast receiver for FileDownloader broadcasts:

        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        // stop broadcast receiver for AudioCacheSaver broadcasts:

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }

        // stop broadcast receiver for AudioCacheLoader broadcasts:

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFilename = "";
        }

        // stop broadcast receiver for AudioCacheUpdater broadcasts:

        if (updaterReceiver != null) {

            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // persist the current cache, if necessary:

        saveIfChanged();

        // The map may stay in the static registry. Detaching the callbacks stops it from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Dispatches on the action of the start intent. START_NOT_STICKY means the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals("com.garvevik.gorilla.AudioCache.action.START")) {
            // nothing to do

        } else if (action.equals("com.garvevik.gorilla.AudioCache.action.SAVE_CACHE")) {

            String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");
            // With no filename in the intent, the current file is used. When neither exists, save
            // and startLoader below return without doing anything.
            if ((file == null  ||  file.length() == 0)  &&  (currentFilename != null  &&  currentFilename.length() > 0)) {
                file = currentFilename;
            }

            // With ONLY_IF_CHANGED, nothing is saved unless there were updates after the last
            // successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.gorilla.extra.ONLY_IF_CHANGED", false);
            if ( ! onlyIfChanged  ||  hasUpdatesSinceSave()) {

                save(file);
            }

        } else if (action.equals("com.garvevik.gorilla.AudioCache.action.LOAD_CACHE")) {

            String file = intent.getStringExtra("com.garvevik.gorilla.extra.FILENAME");
            if ((file == null  ||  file.length() == 0)  &&  (currentFilename != null  &&  currentFilename.length() > 0)) {
                file = currentFilename;
            }

            startLoader(file);

        } else if (action.equals("com.garvevik.gorilla.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.garvevik.gorilla.AudioCache.action.DOWNLOAD")) {

            // Missing boolean extras default to false, and a missing autoplay intent is null.
            download(
                intent.getStringExtra("com.garvevik.gorilla.extra.FROM_URI"),
                intent.getBooleanExtra("com.garvevik.gorilla.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.garvevik.gorilla.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.garvevik.gorilla.extra.AUTOPLAY_INTENT")
            );

        } else if (action.equals("com.garvevik.gorilla.AudioCache.action.DELETE")) {

            // The result of deleteItem is ignored here. Clients learn the outcome from the DELETED
            // or ERROR broadcast.
            deleteItem(intent.getStringExtra("com.garvevik.gorilla.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * Makes file the current cache file. If no map is registered for it, a new empty map is
     * registered and a load is started, and the previous map is not merged. Otherwise the
     * registered map gets this service's callbacks, takes in the previous map's entries when
     * mergeCurrent is true and the two maps differ, and becomes current.
     */
    final void setCurrentFile (String file, boolean mergeCurrent) {

        AudioCacheMap existingMap = getCacheMap(file);

        if (existingMap == null) {
            // map for this file isn't in memory: start with an empty one and load the file.

            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusChangeListener;

            registerCacheMap(file, cacheMap);

            startLoader(file);
        } else {
            existingMap.deleteCallback = deleteCallback;
            existingMap.statusListener = statusChangeListener;

            if (mergeCurrent  &&  cacheMap != null  &&  existingMap != cacheMap) {
                existingMap.mergeFrom(cacheMap);
            }

            cacheMap = existingMap;
        }

        // Set last, so it matches cacheMap once the switch is complete.
        currentFilename = file;
    }

    /**
     * Turns map deletion results into client broadcasts: DELETED on success, or ERROR with a
     * message that names the path on failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback()
            {
                @Override
                public void onDeleted (String key, String path, boolean status)
                {
                    if (status) {

                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * Declared after deleteCallback, so field initialization order hands this map a non-null
     * callback.
     */
    AudioCacheMap
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);  // the current cache map

    /**
     * Every status change marks the cache as changed, broadcasts STATUS_CHANGE, and then notifies
     * the external listener if one is set.
     */
    private CacheStatusListener statusChangeListener =
            new CacheStatusListener()
            {

                @Override
                public void onStatusChanged (String key, CacheItem.CacheStatus status) {

                    // This timestamp is what makes saveIfChanged save after downloads, cancels and
                    // errors.
                    lastUpdateTime = System.currentTimeMillis();

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.STATUS_CHANGE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status goes out by enum name, so receivers rebuild it with
                    // CacheStatus.valueOf. The key travels in the FILE extra.
                    broadcast.putExtra("com.garvevik.gorilla.extra.STATUS", status.name());
                    broadcast.putExtra("com.garvevik.gorilla.extra.FILE", key);

                    broadcastManager.sendBroadcast(broadcast);

                    if (externalStatusListener != null) {

                        externalStatusListener.onStatusChanged(key, status);
                    }
                }
           };


    //-------------------------------------------------------------------------
    // AudioCacheApi interface methods

    // single-item operations:

    @Override
    public final CacheItem getItem (String key) {

        // cacheMap is null only after onDestroy. The accessors below then return empty, false or
        // "" instead of throwing.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }
    @Override
    public final boolean isItemTracked (String key) {

        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        } else {
            return false;
        }
    }
    @Override
    public final boolean isItemCached (String key) {

        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemFilePath (String key) {

        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemFileName (String key) {

        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getCurrentFilePath () {

        if (cacheMap != null) {
            // The current file path reported here is the map's directory, the same directory
            // download() creates before it starts the downloader.
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final void setItemStatus (String key, CacheItem.CacheStatus status) {

        if (cacheMap != null) {

            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag (String key, boolean flag) {

        if (cacheMap != null) {

            cacheMap.setCached(key, flag);
        }
    }

    @Override
    public final void setItemProgress (String key, int max) {

        if (cacheMap != null) {

            cacheMap.setProgress(key, max);
        }
    }

    @Override
    public final void setItemProgressStatus (String key, int progress, CacheItem.CacheStatus status) {

        if (cacheMap != null) {

            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final boolean downloadFile (String url) {
        // A plain download: no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    @Override
    public final boolean deleteItem (final String uri) {
        // Returns true once the item is cached and there is connectivity, even when the path is
        // empty or the background delete fails later. The outcome reaches clients only through
        // broadcasts.
        boolean status = false;

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)
                && ConnectivityChecker.isAvailable() && cacheMap.isCached(uri)) {
            // delete the file

            final String path = cacheMap.getFilePath(uri);
            if (path != null && path.length() > 0) {

                final File fileToDelete = new File(path);
                if (fileToDelete.exists()) {
                    // start an async task to delete the file

                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean status) {
                            // The map that held the item when the delete started is updated, even
                            // if another file is current by the time the task finishes.
                            if (status) {
                                // mark the item as no longer cached and notify listeners:

                                map.setCached(uri, false);
                                // After a successful delete the item stays tracked, not cached,
                                // with status READY.
                                map.setStatus(uri, CacheItem.CacheStatus.READY);

                                broadcastDeleted(uri, path);

                            } else {
                                // Unable to delete.  Send a broadcast indicating an error:

                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                } else {
                    // the file is already gone.  Just update the map:

                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }

            status = true;
        }

        return status;
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists, or when the
     * downloader was started. It returns false for an empty uri, a missing map or no connectivity.
     * For example, a second request for a pending key returns true and starts nothing.
     */
    @Override
    public final boolean download (final String uri,
                             final boolean shouldOverwrite,
                             final boolean autoplay,
                             final PendingIntent autoplayIntent) {

        boolean status = false;

        // quit if we are already downloading this file:

        if (isPendingDownload(uri)) {

            return true;
        }

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {

            // A cached entry whose file has been removed falls through and is downloaded again.
            if ( ! shouldOverwrite && cacheMap.isCached(uri)) { // don't re-download unless asked to overwrite

                // if the cached file still exists, there is nothing to download.

                String path = cacheMap.getFilePath(uri);

                final File downloadFile = new File(path);

                if (downloadFile.exists()) {

                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);

                    broadcastAlreadyInCache(uri, path);

                    return true;
                }
            }


            if (ConnectivityChecker.isAvailable()) {
                // start downloader

                cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                String dir = cacheMap.getDirectory();

                final File dirFile = new File(dir);
                // The directory must exist before the downloader writes into it. If it already
                // exists, mkdirs does nothing.
                dirFile.mkdirs();

                // The generated file name is stored first, so getFilePath returns the full target
                // path for TO_PATH just below.
                String path = cacheMap.createFileName(uri);
                cacheMap.setFileName(uri, path);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.garvevik.gorilla.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.garvevik.gorilla.extra.TO_PATH", cacheMap.getFilePath(uri));

                // Set the accepted content-types:

                String contentTypes = "audio/*";

                downloadIntent.putExtra("com.garvevik.gorilla.extra.ACCEPT_HEADER", contentTypes);

                // Autoplay option and filename:

                downloadIntent.putExtra("com.garvevik.gorilla.extra.AUTOPLAY", autoplay);
                // This tag is what later makes isCurrentFile true in FileDownloaderReceiver, or
                // sends the result to AudioCacheUpdater after the current file has changed.
                downloadIntent.putExtra("com.garvevik.gorilla.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.garvevik.gorilla.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.garvevik.gorilla.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Overwrite option:

                downloadIntent.putExtra("com.garvevik.gorilla.extra.OVERWRITE", false);

                // specify content-types to reject:

                ArrayList<String> rejectedMimeTypes = new ArrayList<String>();
                // text/html replies are refused, which keeps error or landing pages from being
                // stored as audio.
                rejectedMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.garvevik.gorilla.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);

                // Only a request that starts the downloader raises activeDownloadCount.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);

                // The key is recorded only after the downloader has been started, so failed early
                // checks leave it out of the pending set.
                addPendingDownload(uri);

                status = true;
            }
        }

        return status;
    }


    //-------------------------------------------------------------------------
    // Methods

    final void broadcastDownloaded (String key, String path){
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.garvevik.gorilla.extra.FROM_URI", key);
        broadcast.putExtra("com.garvevik.gorilla.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache (String key, String path) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.garvevik.gorilla.extra.FROM_URI", key);
        broadcast.putExtra("com.garvevik.gorilla.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError () {

        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The FILE extra is empty because this error is not tied to a key.
        broadcast.putExtra("com.garvevik.gorilla.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage (String key, String message) {

        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.garvevik.gorilla.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.garvevik.gorilla.extra.FILE", key);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null-safe: a null set or a null key counts as not pending.
     */
    final boolean isPendingDownload (final String key) {
        boolean status = false;

        if (pendingDownloads != null && key != null) {

            status = pendingDownloads.contains(key);
        }

        return status;
    }

    final void broadcastLoaded (String file) {

        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.gorilla.extra.FILENAME", file);

        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled (String file) {

        final Intent broadcast = new Intent();
        broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvevik.gorilla.extra.FILENAME", file);

        broadcastManager.sendBroadcast(broadcast);
    }

    final void startLoader (String file) {
        // Refuses an empty name or the file that is already loading. Starting a load also clears a
        // queued load of the same file.
        if ((file != null) && (file.length() > 0) && ! file.equals(loadingFilename)) {

            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.garvevik.gorilla.extra.FILENAME", file);

            // Set before the loader starts, so the loader receiver can match its broadcasts
            // against this name.
            loadingFilename = file;

            startService(loaderIntent);

            if (file.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    final void save (String file) {

        // Always saves the current map, whatever name is given. startSaver also registers that map
        // under the name.
        startSaver(file, cacheMap);
    }

    private void startSaver (String file, AudioCacheMap map) {
        // Refuses an empty name, a null map, or a file whose save is already running.
        if ((file != null) && (file.length() > 0) && map != null && ! file.equals(savingFilename)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // The saver looks the map up by filename through getCacheMap, so it must be registered
            // before the saver starts.
            registerCacheMap(file, map); // lets the saver find the map to save

            saverIntent.putExtra("com.garvevik.gorilla.extra.FILENAME", file);

            savingFilename = file;
            // Taken before the saver starts, so changes made while it runs are newer than the
            // lastSaveTime that a successful save sets.
            saveStartTime = System.currentTimeMillis();

            // Starts the saver as a foreground service, which lets it start while the app is in
            // the background.
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    final void broadcastDeleted (String key, String path) {

        final Intent broadcast = new Intent();
        // Sent both after a background delete succeeds and by the map's delete callback, with the
        // key and the removed path.
        broadcast.setAction("com.garvevik.gorilla.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.garvevik.gorilla.extra.FROM_URI", key);
        broadcast.putExtra("com.garvevik.gorilla.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcast);
    }

}  // end AudioCacheService class
