/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Load, expand and save requests
 * each set a status that is kept both in a volatile field and in private shared preferences, so
 * the static helpers readStatus, isLoading, isSaving and isExpanding can check progress from any
 * ContextWrapper. A loaded or expanded playlist is kept in a static field that later expand and
 * save requests read. Cancel intents are seen in onStartCommand on the main thread, which flags
 * the active loader or builder that the worker checks once its current step returns.
 */
package com.garvevik.gorilla;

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
 * An {@link IntentService} subclass for managing playlists in the background.
 */
public class Audio71787_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share ACTION_PREFIX, which getActionPrefix exposes so receivers
     * can build matching filters; every broadcast also carries CATEGORY. PLAYLIST_MANAGER_PREFS
     * names the preferences file, and PLAYLIST_MANAGER_STATUS is the one key under which the
     * status enum name is stored.
     */
    private static final String
            ACTION_PREFIX = "com.garvevik.gorilla.Audio71787.PlaylistManager.",
            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR",
            EXTRA_KEY_FILENAME = "com.garvevik.gorilla.PlaylistManager.extra.FILENAME",
            EXTRA_KEY_MAX_AGE_MILLISECS = "com.garvevik.gorilla.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_KEY_FILES_RES_ID = "com.garvevik.gorilla.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_KEY_TITLES_RES_ID = "com.garvevik.gorilla.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.garvevik.gorilla.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_KEY_TRACK_TYPES_RES_ID = "com.garvevik.gorilla.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.garvevik.gorilla.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_KEY_PLAYLIST_ID = "com.garvevik.gorilla.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_KEY_STATUS = "com.garvevik.gorilla.PlaylistManager.extra.STATUS",
            PLAYLIST_MANAGER_PREFS = "com.garvevik.gorilla.Audio71787.PlaylistManager",
            PLAYLIST_MANAGER_STATUS = "STATUS",
            CATEGORY = Intent.CATEGORY_DEFAULT;

    /**
     * Static, so it outlives any one service instance; load and expand replace it on the worker
     * thread, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager
            broadcastManager;
    /**
     * Written by the worker through setStatus and read on the main thread by onDestroy, which is
     * why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Hold the work in progress so onStartCommand and onDestroy can cancel it from the main
     * thread; savePlaylist also replaces loader with its saving file object.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel intent arrives, every later load or expand handled
     * by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio71787_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio71787_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio71787_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
        // onHandleIntent would default to one day.
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled or FAILED, and is young
     * enough; otherwise it returns null, and status tells why. A cancelled or FAILED load leaves
     * status at whatever the caller set, LOADING on the load path. FileNotFoundException becomes
     * NOT_FOUND, and any other IOException becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The time is taken before loading, so the age is measured against the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistFile.State.FAILED) {
                    long playlistAge = now - loader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
                    // now gives age 90,000,000, so the result is STALE and null. A timestamp in
                    // the future gives a negative age, which is also STALE whenever maxAge is
                    // above 0.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // register with the audio service in this thread
                        AudioService.addPlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The error status is set once, after either catch branch.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusStr;
        SharedPreferences playlistManagerPrefs;
        playlistManagerPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((playlistManagerPrefs != null) && playlistManagerPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
            statusStr = playlistManagerPrefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, so a caller checking either one sees an
        // expansion in progress.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading and expanding, unless saving
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                    && (
                    (loader.state == Playlist.PlaylistFile.State.PENDING) ||
                            (loader.state == Playlist.PlaylistFile.State.ACTIVE)
            )) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if ((expander != null)
                && (
                (expander.source == Playlist.PlaylistBuilder.PlaylistSource.PENDING) ||
                        (expander.source == Playlist.PlaylistBuilder.PlaylistSource.ACTIVE))
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Keeps the field and the stored value in step. commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PLAYLIST_MANAGER_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistManagerPrefs;
        playlistManagerPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name tells receivers which failure happened. The filename and playlist id
     * are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(CATEGORY);
        msg.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(CATEGORY);
        msg.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast
     * without touching files. Otherwise the status passes SAVING and then ends as SAVED with a
     * saved broadcast, or as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called on the worker thread for one queued intent at a time, so the load, expand and save
     * branches never overlap one another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Defaults to one day when the sender left the extra out.
                final long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    // load playlist in this thread
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result. Even when loadPlaylist returned a playlist,
                    // the outcome becomes CANCELLED_LOADING and no loaded broadcast is sent. A
                    // cancelled builder left from an earlier expand also counts here.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_LOADED);
                        msg.addCategory(CATEGORY);
                        // Set before the broadcast so a receiver calling getCurrentPlaylist gets
                        // the new playlist.
                        currentPlaylist = playlist;
                        msg.putExtra(EXTRA_KEY_FILENAME, filename);
                        msg.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    } else {
                        // Carries the reason in the status extra: STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the file ended in the FAILED state.
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(CATEGORY);
                        msg.putExtra(EXTRA_KEY_STATUS, status.name());
                        msg.putExtra(EXTRA_KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    // A null or empty filename fails at once, and the error broadcast then carries
                    // no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion appends tracks from string-array resources to the current playlist,
                // publishes the result and can save it afterward.
                setStatus(PlaylistStatus.EXPANDING);
                // existing playlist to build on
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    boolean save;
                    String oldPlaylistId = oldPlaylist.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // reads as 0.
                    int
                            filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    Playlist newPlaylist = null;
                    String[] files, titles, descriptions, types;
                    String newFilename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // save only when requested and the filename is not empty
                    save = !"".equals(newFilename) &&
                            intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                    // A cancel seen before building is reported here. That leaves newPlaylist
                    // null, and the !cancelled guard below keeps a second error from being sent.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                types = resources.getStringArray(trackTypesResId);

                                // build new from old
                                // The builder starts from the old playlist's track arrays, owner
                                // and modes, and addTracks appends the resource arrays after them.
                                expander.tracks = oldPlaylist.tracks;
                                expander.descriptions = oldPlaylist.descriptions;
                                expander.titles = oldPlaylist.titles;
                                expander.trackTypes = oldPlaylist.trackTypes;
                                expander.origin = oldPlaylist.origin;
                                expander.ownerClass = oldPlaylist.ownerClass;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled mid-build is reported as cancelled even if build
                    // returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // The order is: set status, swap the playlist in AudioService, update
                        // currentPlaylist, broadcast, and only then save. Receivers therefore get
                        // EXPANDED before the saved or error broadcast, and when saving was asked
                        // for the status finishes as SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.removePlaylist(oldPlaylist);
                        AudioService.addPlaylist(newPlaylist);
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_EXPANDED);
                        msg.addCategory(CATEGORY);
                        currentPlaylist = newPlaylist;
                        msg.putExtra(EXTRA_KEY_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(msg);
                        if (save) {
                            savePlaylist(newPlaylist, newFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to build on, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVING is set even when savePlaylist is about to reject its arguments.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf(); // cancel pending intents
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
