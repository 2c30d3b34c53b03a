/*
 * Lists a set of audio tracks and drives their playback, caching, sharing, sound-setting and info
 * display through bound services and local broadcasts. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand a saved one.
 * PlaylistManagerReceiver then installs the result, hands it to the playback service and redraws
 * the list. onStart binds the playback and cache services and registers three receivers, and
 * onStop undoes each step. Sound-setting and track-info requests keep their state in fields across
 * permission screens, dialogs, background tasks and activity recreation.
 */
package com.garvevik.gorilla;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio71787 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentHelper sParentHelper = new AndromoActivity.ParentHelper();
    private static boolean sEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class in the activity_000_classes array, resolved once in onCreate; stays
     * -1 when the class is not listed. Share actions pass it to ActivityHelper to get a fallback
     * title.
     */
    int activityIndex = -1;

    /**
     * Set when playbackConnection connects and cleared in onDestroy, not on disconnect. Most
     * playback controls do nothing while it is null, so actions taken before binding finishes are
     * dropped.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is still null, several context-menu actions fall back to
     * starting AudioCacheService with an intent, so downloads and deletes work before the binding
     * completes.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi playbackController;

    /**
     * The latest sync pass; onStop cancels it and drops the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered with this local manager in onStart and removed in onStop,
     * so they only hear broadcasts sent inside this app process while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list being shown. It is replaced wholesale when the playlist manager reports a load or
     * expansion, and playbackConnection may swap in the service's own instance when the two match.
     */
    private Playlist playlist;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text shown in the title view, kept so it survives recreation through the saved state.
     */
    private String statusText;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position of a sound-setting
     * request that is waiting on a permission screen; -1 in both means nothing is pending.
     */
    private int pendingRequestGroup = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int lastSeekPosition = -536870913;
    private int lastProgress = -536870913;

    /**
     * serviceStarting blocks a second bind while one is already in flight; onStop resets both
     * flags so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarting = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while set,
     * onUserLeaveHint and onDestroy leave playback running because the activity is only being
     * recreated.
     */
    private boolean retainingInstance;

    /**
     * Auto-play requests: autoPlayTrack comes from the launching intent's AutoPlayTrack extra, and
     * pendingAutoPlay asks for the first track. They are consumed by whichever of
     * playbackConnection and refreshList first runs with both a playlist and a service.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady records a spinner
     * request made before the menu existed, and onCreateOptionsMenu then applies it to
     * refreshMenuItem.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;

    /**
     * Gates for the sound-setting and share entries; onCreateItemContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;

    /**
     * State of the track-info dialog. onSaveInstanceState writes these fields and onCreate reads
     * them back, so onPrepareDialog can refill an open dialog after recreation. pendingTrackItem
     * is non-null only while a fetch is waiting for a result.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live item whose status page could not be read; isNewBadHtml compares against
     * it so that request is not repeated.
     */
    volatile String lastBadHtml;
    private boolean blinkVisible = false;

    private int toolbarColor;

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted here can touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation; onPause compares against it to tell a rotation from leaving
     * the screen.
     */
    private int initialRotation = -1;

    /**
     * Builds the share text for a track. A non-empty title gets the non-empty album, artist and
     * year in brackets, then the URL when hasUrl holds; with no title the URL stands alone.
     * Example: title "Song", album "Live", empty artist, year "1999" and URL "u" give "Song (Live,
     * 1999) u". A null item gives an empty part. The text is finally formatted into listening_to.
     */
    private String buildTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The bracket is added only when at least one detail is present, so a bare title
                // gets no empty "()" suffix.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
     * The group and track are stored first because the grant arrives later in
     * onRequestPermissionsResult, which reads pendingRequestTrack. Every exit clears the pair back
     * to -1.
     */
    private void requestPermissionThenSet(int requestCode, int index) {
        this.pendingRequestGroup = requestCode;
        this.pendingRequestTrack = index;

        // When the storage permission is already granted, the code goes straight to setAsSound.
        // Otherwise the grant arrives asynchronously in onRequestPermissionsResult with the same
        // request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user confirms first: OK requests the
            // permission, while Cancel or back clears the pending pair so a later grant does
            // nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio71787.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestGroup = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // No rationale needed: the pending pair stays set until onRequestPermissionsResult
                // reads and clears it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the sound is set at once and the pair is cleared here, since no
            // callback will follow. Codes other than 1 to 3 set nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestGroup = -1;
            this.pendingRequestTrack = -1;
        }
    }

    /**
     * Used when the app may not change system settings. After the user confirms, the system
     * write-settings screen for this package opens with request code 50. onActivityResult then
     * checks the grant again and continues with requestPermissionThenSet using the stored pair.
     * Cancel or back clears the pair.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        this.pendingRequestGroup = requestCode;
        this.pendingRequestTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevik.gorilla"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestGroup = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestGroup = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Each tick toggles the current-time view. blinkVisible starts false, so the first tick hides
     * the view and the next shows it again. Ticks before the view is found do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The view is looked up lazily because playTrack and onStop null titleView, which forces a
     * fresh lookup on the next call. If the layout has no such view, only the field is updated.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * The item is read from the adapter, so nothing plays until refreshList has attached one, and
     * nothing plays while audioService is null. The play intent carries the position as
     * TRACK_INDEX. If the service is not bound yet, the same intent binds it, and serviceStarting
     * stops onStart from binding a second time.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // The service is given this activity's playlist each time, with auto-play off, so
                // it plays from the list on screen.
                audioService.setPlaylist(playlist);
                audioService.sourceType = 1;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.garvevik.gorilla.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Cleared so setStatusText looks the view up again.
                titleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Connects the activity to the playback service. When a playlist is loaded, it is handed to a
     * service that has none or an empty one. When the two match, the activity adopts the service's
     * instance so the rows show the service's current state. A differing service playlist is left
     * alone. Any auto-play request is then consumed, and a specific track wins over the
     * play-first-track request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();

                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(loadedPlaylist)) {
                    playlist = loadedPlaylist;
                    audioService.sourceType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loadedPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is dropped; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache and switches AudioCacheService to the shared file audio_cache.dat. Any other
     * non-empty current file is first registered and saved, so its entries are kept. It then
     * starts a sync pass. Unless this activity's own cache file is marked not found or is already
     * current, AudioCacheLoader is asked to merge that file in, with MERGE_AND_DELETE set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            // Save the current cache before switching files
                            AudioCacheService.registerCacheMap(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.save(cacheService.currentFilename);

                            cacheService.setCurrentFile(cacheFilename, false);
                        } else {
                            cacheService.setCurrentFile(cacheFilename, true);
                        }
                    }
                } else {
                    cacheService.setCurrentFile(cacheFilename, false);
                }
            }
            // The sync pass needs both the adapter and the cache service, so it is started here as
            // well as from refreshList; whichever of the two runs last actually starts it.
            startCacheSync();

            cacheService = audioCacheService;
            if ("Audio71787_cache.dat".length() > 0) {
                if (AudioCacheService.isMarkedNotFound(cacheService, "Audio71787_cache.dat")) {
                    return;
                }
                if (!"Audio71787_cache.dat".equals(cacheService.currentFilename)) {
                    Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                    cacheIntent.putExtra("com.garvevik.gorilla.extra.FILENAME", "Audio71787_cache.dat");
                    cacheIntent.putExtra("com.garvevik.gorilla.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(cacheIntent);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // playbackController is dropped along with the flag.
            cacheBound = false;
            playbackController = null;
        }
    };

    /**
     * Refreshes the seek bar and time text from the service's position; a position of -1 shows
     * "0:00". The runnable posts itself again every 1000 ms only while the service is playing, so
     * it stops on its own when playback stops or seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Applies the mode to the service and the playlist. It also stores the enum name under
     * REPEAT_MODE with a synchronous commit, and getRepeatMode reads that value back. One Toast is
     * reused, so repeated taps replace its text rather than stack. A null or empty description,
     * which the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.garvevik.gorilla.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    /**
     * Reconciles each playlist track's cache entry with the files on storage and with what the
     * playback service is doing. doInBackground runs off the main thread, reads the activity's
     * fields directly and returns whether any entry changed. onPostExecute redraws the list only
     * in that case, and only if the task was not cancelled. Without a playback service only the
     * file checks run.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio71787 activity;

        @Override
        protected Object doInBackground(Object... params) {
            int count;
            boolean changed = false;
            boolean hasPlaying;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts too, since the pass only tests whether files exist.
                boolean mediaOk = (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                // Queued downloads start only on Wi-Fi.
                boolean downloadable = ConnectivityChecker.isWifi();

                if (activity.audioService != null) {
                    AudioItem serviceItem;
                    // When the service plays some other playlist, the none item stands in for its
                    // current item, and every tracked PLAYING or STREAMING entry here is then
                    // stopped.
                    hasPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (hasPlaying) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.none();
                    }

                    count = activity.playlist.size();
                    // isCancelled is checked on each iteration, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean playing;

                            // A track counts as playing when its normalized URL equals the service
                            // item's, ignoring case; a null on either side means not playing.
                            if (serviceItem == null || track.url == null || serviceItem.url == null) {
                                playing = false;
                            } else {
                                playing = AudioItem.normalizeUrl(track.url).equalsIgnoreCase(
                                        AudioItem.normalizeUrl(serviceItem.url));
                            }

                            if (activity.audioCacheService.isItemTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                CacheItem.CacheStatus status;

                                // A flagged entry whose file is gone, or whose storage is
                                // unmounted, loses its flag. An unflagged DOWNLOADED entry is
                                // flagged when its file exists and reset to NONE otherwise, and
                                // both count as a change.
                                if (cacheItem.flagged) {
                                    boolean fileExists = false;
                                    if (mediaOk) {
                                        if (activity.audioCacheService != null && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            fileExists = (new File(activity.audioCacheService.getItemFilePath(
                                                    url))).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (mediaOk) {
                                            if (activity.audioCacheService != null && cacheItem.filename != null
                                                    && cacheItem.filename.length() > 0) {
                                                fileExists = (new File(activity.audioCacheService.getItemFilePath(
                                                        url))).exists();
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                status = cacheItem.status;
                                // A QUEUED entry starts downloading only on Wi-Fi and only for
                                // downloadable, non-live tracks. Any PLAYING or STREAMING entry
                                // that is not the service's current track is marked STOPPED.
                                if (downloadable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.playerType.isLive()) {
                                        activity.audioCacheService.downloadFile(track.url);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!hasPlaying || !playing)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of the service's playlist gets STREAMING or
                            // PLAYING while playing and PAUSED while paused; other service states
                            // leave it unchanged.
                            if (hasPlaying && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file reconciliation as above, without the playback status handling.
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;

                            if (activity.audioCacheService.isItemTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.flagged) {
                                    boolean fileExists = false;
                                    if (mediaOk) {
                                        if (activity.audioCacheService != null && cacheItem.filename != null
                                                && cacheItem.filename.length() > 0) {
                                            fileExists = (new File(activity.audioCacheService.getItemFilePath(
                                                    url))).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (mediaOk) {
                                            if (activity.audioCacheService != null && cacheItem.filename != null
                                                    && cacheItem.filename.length() > 0) {
                                                fileExists = (new File(activity.audioCacheService.getItemFilePath(
                                                        url))).exists();
                                            }
                                        }

                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground always returns the boxed changed flag.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts a cache sync pass once the list is shown and the cache service is connected.
     */
    private void startCacheSync() {
        if (recyclerView.getAdapter() != null && audioCacheService != null) {
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Handles broadcasts from the playback service, but only while the list on screen is the
     * service's playlist. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and
     * time text to SEEK_POSITION (0 if absent), and ERROR shows its message in the title. The
     * other actions registered in onStart take no branch here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestAction = intent.getAction();
            RecyclerView.Adapter adapter;
            int position;
            String errorMessage;

            if (!isPlaylistCurrent()) {
                return;
            }

            if ("com.garvevik.gorilla.broadcast.STATE_CHANGED".equals(requestAction)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.gorilla.broadcast.POSITION_CHANGED".equals(requestAction)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.garvevik.gorilla.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(position));
                    }
                }
            } else if ("com.garvevik.gorilla.broadcast.ERROR".equals(requestAction)) {
                errorMessage = intent.getStringExtra("com.garvevik.gorilla.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it to the playlist file. The manager reads the template playlist from a static slot, so
     * setCurrentPlaylist must run before startService. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.gorilla.Audio71787.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71787_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio71787.this);
        builder.id = "Audio71787/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = Audio71787.this.getClass().getName();
        Audio71787_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71787_track_files);
        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71787_track_titles);
        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71787_track_descriptions);
        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71787_track_types);
        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.FILENAME", "Audio71787_playlist.json");
        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Saves the current playlist; as with expansion, the manager reads it from the static slot set
     * just before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.garvevik.gorilla.Audio71787.PlaylistManager.action.SAVE", null, Audio71787.this, Audio71787_PlaylistManager.class);
        saveIntent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.FILENAME", "Audio71787_playlist.json");
        Audio71787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the playlist, creating the adapter on first use, then restores the scroll position and
     * starts a cache sync. A pending auto-play runs only when the service is stopped or is paused
     * on a different playlist, so playback already going is not interrupted. When the playlist or
     * service is missing, both requests are kept for playbackConnection; otherwise each considered
     * request is cleared whether it played or not.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();
            startCacheSync();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean canPlay = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !canPlay)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean canPlay = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !canPlay)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The saved preference wins. loadRepeatMode returns null only when there is no preferences
     * object, and then the playlist's mode, then the service's, then OFF apply.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the stored enum name. A missing value gives OFF, and a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.garvevik.gorilla.SoundBoardActivity", MODE_PRIVATE);
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Scrolls to the first fully visible row that saveScrollPosition stored in this activity's own
     * preferences, or to 0 if none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedValue = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedValue);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, as in an empty list, position 0 is saved.
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both are present and the shown playlist matches the service's. The receivers
     * and the previous and next buttons use it to decide whether the service or the local list
     * should react.
     */
    private boolean isPlaylistCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit in milliseconds.
     * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.garvevik.gorilla.Audio71787.PlaylistManager.action.LOAD", null,
                Audio71787.this, Audio71787_PlaylistManager.class);
        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.FILENAME", "Audio71787_playlist.json");
        intent.putExtra("com.garvevik.gorilla.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device without a telephony service is treated as having telephony; otherwise
     * PHONE_TYPE_NONE means none. Only the ringtone entry and ringtone setting depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /**
     * Only a writable mount counts, unlike the sync pass, which also accepts read-only media.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Once the menu is built, a ProgressBar replaces the refresh icon at once; before that, the
     * request is recorded and onCreateOptionsMenu applies it.
     */
    private void startRefreshProgress() {
        boolean requestStart = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            requestStart = false;
        }

        startProgressWhenReady = requestStart;
    }

    /**
     * Restores the icon and drops any deferred spinner request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Types are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Writable
     * external storage is required. Live streams are refused, and a ringtone is refused on devices
     * without telephony. The actual change is done by SetRingtoneService, which replies by
     * broadcast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem trackInfo = null;

            if (playlist != null) {
                // An invalid index leaves trackInfo null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    trackInfo = playlist.getItem(index);
                }

                if (trackInfo != null) {
                    if (trackInfo.playerType.isLive()) {
                        Toast.makeText(Audio71787.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio71787.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the sound type go to the service;
                        // its reply broadcasts reach SetRingtoneReceiver.
                        Intent setIntent = new Intent(Audio71787.this, SetRingtoneService.class);
                        setIntent.putExtra("com.garvevik.gorilla.SetRingtoneService.AUDIO_ITEM", trackInfo);
                        setIntent.putExtra("com.garvevik.gorilla.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.garvevik.gorilla.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(Audio71787.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio71787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        Toast.makeText(Audio71787.this, getString(
                R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Any other type throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from the last one whose status page failed,
     * meaning a live request is worth making.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Task callbacks end here. The task and pending item are cleared at once, so
     * onSaveInstanceState stops saving a pending fetch. The dialog swap is posted to the handler:
     * the progress dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;

                    removeDialog(GET_TRACK_INFO_DIALOG);

                    // Without info, or with the none sentinel, the title stands alone and the
                    // server section is empty. Otherwise a now-playing line is appended after a
                    // blank line, and the section lists status, current listeners, peak, maximum
                    // and bitrate, one per line.
                    if (info == null || info == ShoutcastInfo.none()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String lineTerminator = System.getProperty("line.separator");

                        if (info.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + lineTerminator + lineTerminator + info.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineTerminator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += lineTerminator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += lineTerminator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += lineTerminator + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values left from an earlier file-track
                    // dialog do not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                boolean equal = false;
                // The shown playlist is compared with the service's field by field, and identical
                // instances count as equal.
                Playlist.ensureLoaded();

                Playlist current = playlist;
                if (current == servicePlaylist) {
                    equal = true;
                } else if (current != null) {
                    equal = ObjectsCompat.equals(servicePlaylist.origin, current.origin)
                            && ObjectsCompat.equals(servicePlaylist.id, current.id)
                            && ObjectsCompat.equals(servicePlaylist.sourceKey, current.sourceKey)
                            && ObjectsCompat.equals(servicePlaylist.folder, current.folder)
                            && ObjectsCompat.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectsCompat.equals(servicePlaylist.tag, current.tag)
                            && ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectsCompat.equals(servicePlaylist.description, current.description)
                            && ObjectsCompat.equals(servicePlaylist.items, current.items)
                            && ObjectsCompat.equals(servicePlaylist.ownerClass, current.ownerClass);
                }

                // When they differ, the new playlist is used only if the service's playlist
                // matches it; otherwise the method returns without touching the service. The
                // service's current index is kept while it still points at the service's current
                // item. Otherwise that item is searched for in the new list by equals, then by URL
                // ignoring case. Example: the service plays an item that sits at index 2 in the
                // new list, so the new current index becomes 2.
                if (!equal) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        servicePlaylistIndex = -1;

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        servicePlaylistIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (servicePlaylistIndex == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            servicePlaylistIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's track index is copied whenever the service already had a playlist,
                // even when the two were equal.
                newPlaylist.trackIndex = audioService.getTrackIndex();
            }

            // A service with no playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.sourceType = 1;
        }
    }

    /**
     * The menu item's id carries the list position, and its group id selects the action. Groups 1
     * to 3 set a sound, 4 shares, 6 shows track info, 11 downloads then plays, 12 downloads, 13
     * cancels a download, and 14 and 15 play. 16 pauses, 17 stops, 18 resets progress and 19
     * deletes the cached file. A matched group reports handled even when its feature flag is off,
     * so the superclass sees only unmatched groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int listIndex = item.getItemId();
        if (listIndex != -1) {
            AudioItem trackItem;

            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // The write-settings grant is checked first. The storage permission
                        // follows in requestPermissionThenSet, either at once or after
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, listIndex);
                        } else {
                            requestWriteSettingsThenSet(1, listIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, listIndex);
                        } else {
                            requestWriteSettingsThenSet(2, listIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, listIndex);
                        } else {
                            requestWriteSettingsThenSet(3, listIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            trackItem = playlist.getItem(listIndex);

                            if (trackItem != null) {
                                // buildTitle's text is shared as plain text, and an empty result
                                // falls back to the activity title.
                                String title = buildTitle(trackItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            ActivityHelper.getActivityTitle(Audio71787.this, activityIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(Audio71787.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio71787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrackItem = trackItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.playerType.isLive()) {
                                // Each download gets fresh request codes from RequestCodes.next.
                                // With flags 0, PendingIntent.getService hands back an existing
                                // PendingIntent for the same code and an intent differing only in
                                // extras, keeping its old extras. Reusing a code could therefore
                                // make one download's autoplay carry another track's index.
                                int requestCode = RequestCodes.next();
                                boolean autoplay = true;

                                Playlist storedPlaylist = this.playlist;
                                String title = trackItem.title;

                                // The play intent names the playlist and the manager prefix, and
                                // carries a PendingIntent that loads the playlist file. The cache
                                // service is given the wrapped play intent to fire after the
                                // download. When it is not bound, the same request goes by intent
                                // with AUTOPLAY set.
                                Intent playIntent = new Intent("com.garvevik.gorilla.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.garvevik.gorilla.extra.TRACK_INDEX", listIndex);
                                playIntent.putExtra("com.garvevik.gorilla.extra.PLAYER_TYPE", 1);
                                if (storedPlaylist != null) {
                                    playIntent.putExtra("com.garvevik.gorilla.extra.PLAYLIST_ID", storedPlaylist.id);
                                }
                                playIntent.putExtra("com.garvevik.gorilla.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio71787_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.garvevik.gorilla.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio71787_PlaylistManager.createLoadIntent(this, "Audio71787_playlist.json");
                                PendingIntent autoplayIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                                playIntent.putExtra("com.garvevik.gorilla.extra.PLAYLIST_LOAD_INTENT", autoplayIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.garvevik.gorilla.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.garvevik.gorilla.extra.FROM_URI", trackItem.url);
                                        intent.putExtra("com.garvevik.gorilla.extra.AUTOPLAY", autoplay);
                                        intent.putExtra("com.garvevik.gorilla.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.playerType.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(trackItem.url);
                                } else {
                                    Intent intent = new Intent("com.garvevik.gorilla.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garvevik.gorilla.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.garvevik.gorilla.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            AudioCacheService service = audioCacheService;
                            String url = trackItem.url;
                            // A cancel is sent only while the entry is QUEUED or DOWNLOADING; it
                            // carries the URL, the current time and the current cache file name to
                            // FileDownloader.
                            if (service.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheStatus status = service.cacheMap.getStatus(url);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.garvevik.gorilla.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.garvevik.gorilla.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.garvevik.gorilla.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.garvevik.gorilla.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 14:
                case 15: {
                    playTrack(listIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the shown list is the service's and the
                            // row is selectable, so a row of another list cannot control unrelated
                            // playback.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(listIndex)) {
                                audioService.sourceType = 1;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(listIndex)) {
                                audioService.sourceType = 1;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean progressReset = false;
                            // When the row is selectable in the service's list, the service is
                            // reset as well; otherwise only the cache's stored progress returns to
                            // 0. Either way the rows are redrawn to show the cleared progress.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isSelectable(listIndex)) {
                                audioService.sourceType = 1;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUrl(listIndex), 0);
                                }

                                progressReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(listIndex), 0);
                                progressReset = true;
                            }

                            if (progressReset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // The bound service deletes directly; otherwise a DELETE intent
                                // asks for the same by URL.
                                audioCacheService.deleteItem(trackItem.url);
                            } else {
                                Intent intent = new Intent("com.garvevik.gorilla.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garvevik.gorilla.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    break;
                }
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED install the manager's
     * playlist with the preferred repeat and shuffle modes, sync it to the playback service and
     * redraw, and LOADED also saves it. NOT_LOADED starts an expansion. EXPANDED and an
     * ERROR_EXPANDING status end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestAction = intent.getAction();
            String status;
            Playlist loadedPlaylist;
            boolean serviceReplaced;

            if ("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(requestAction)) {

                // Decided against the old playlist before it is replaced: the service is switched
                // later only if it had no playlist or its playlist matched the one being replaced.
                serviceReplaced = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        serviceReplaced = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio71787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // The list is redrawn with the new playlist after the service sync, and
                    // refreshList may also start auto-play and a cache sync.
                    refreshList();
                    savePlaylist();

                    // serviceReplaced can only be true when audioService is non-null.
                    if (serviceReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 1;
                    }
                }
            } else if ("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(requestAction)) {
                expandPlaylist();
            } else if ("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(requestAction)) {

                serviceReplaced = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
                        serviceReplaced = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                loadedPlaylist = Audio71787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (serviceReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.sourceType = 1;
                    }
                }

                stopRefreshProgress();
            } else if ("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(requestAction)) {
            } else if ("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.ERROR".equals(requestAction)) {
                status = intent.getStringExtra("com.garvevik.gorilla.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestAction = intent.getAction();
            if ("com.garvevik.gorilla.SetRingtoneService.RINGTONE_SET".equals(requestAction)) {

            } else if ("com.garvevik.gorilla.SetRingtoneService.ERROR".equals(requestAction)) {

            }
        }
    }

    /**
     * Lowercases the type name, giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio71787_activity_title);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that is going away, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the group id for its action and the position as item id, which
        // onContextItemSelected decodes. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is recreated for a configuration change; the flag keeps
        // onDestroy from stopping playback and is cleared in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen whatever the result code, so the grant
        // itself is checked again. With the grant, the stored request continues to the storage
        // permission; without it the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestGroup != -1 && pendingRequestTrack != -1) {
                    requestPermissionThenSet(pendingRequestGroup, pendingRequestTrack);
                }
            } else {
                pendingRequestGroup = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // When shareActionVisible is set, the share action is pinned to the bar with its icon;
        // otherwise it is removed.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping refreshMenuItem lets startRefreshProgress put a spinner on it, and a spinner
        // requested before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked submenu entry follows the saved repeat mode; OFF and any other mode
                // select the off entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(menuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String message = null;

        switch (item.getItemId()) {
            // Repeat choices apply only with a playlist loaded, and pass a null message, so no
            // toast appears.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Share text prefers the service's current title, skipped when it is empty or equals
            // the no-track string, followed by the current item's URL. Without a service track it
            // uses buildTitle on the playlist's current item. An empty result falls back to the
            // activity title.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getTitle();

                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, track);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildTitle(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ActivityHelper.getActivityTitle(Audio71787.this, activityIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                handled = true;

                break;
            }
            case R.id.refresh: {

                // The scroll position is saved first so refreshList can restore it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;

                break;
            }
            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ids of the managed dialogs: the track-info view and the progress shown while it is fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Any button closes the info dialog and clears showingTrackInfo, so the dialog is not rebuilt
     * after recreation.
     */
    private DialogInterface.OnClickListener infoDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                    showingTrackInfo = false;
                }
            }
        }
    };

    /**
     * Cancelling the progress dialog cancels the fetch only if one is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill the fields and
                // onSaveInstanceState can read the scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, infoDialogClickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                // Indeterminate, since the fetch tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The info dialog fills its sections from the trackInfo fields and hides any section whose
     * text is null or empty. The progress dialog starts the fetch itself, so it also runs when a
     * managed dialog is re-prepared after recreation; pendingTrackItem is restored in onCreate for
     * that case.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Fields are filled only while showingTrackInfo holds. Each section's heading, divider
            // and text appear together or collapse together with GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty title shows track_has_no_title instead of a blank line.
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the view lays out its new text.
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live items query the stream server. A status page that can't be read stores the
                // item's URL, and the next open of the same URL skips the request.
                if (item.playerType.isLive()) {
                    if (isNewBadHtml(item.url)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onInfoLoaded(AudioItem item, Object result) {
                                // A successful read clears the remembered bad URL, so the stream
                                // is queried again next time.
                                lastBadHtml = null;
                                showTrackInfo(item, (ShoutcastInfo) result);
                            }

                            @Override
                            public void onInfoFailed(AudioItem item, String badContent) {
                                // A failure that returned content remembers this URL, so the next
                                // open of it shows the dialog without a request.
                                if (badContent != null && badContent.length() > 0) {
                                    lastBadHtml = item.url;
                                } else {
                                    lastBadHtml = "";
                                }
                                showTrackInfo(item, ShoutcastInfo.none());
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(item, taskListener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        // This URL failed before, so the dialog opens with only the item's own
                        // details.
                        showTrackInfo(item, ShoutcastInfo.none());
                    }
                } else {
                    pendingTrackItem = item;
                    final AudioItem trackItem = item;
                    TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onInfoLoaded(AudioItem item, Object info) {
                            AudioMetadata metadata = (AudioMetadata) info;
                            // Artist, album and year are trimmed, with null stored as empty so the
                            // section hides. The task and pending item are cleared before the
                            // dialog swap, so a save taken afterwards no longer restarts the
                            // fetch.
                            trackInfoTitle = item.title;

                            String trackDetail = metadata.artist;
                            trackInfoArtist = (trackDetail != null) ? trackDetail.trim() : "";
                            trackDetail = metadata.album;
                            trackInfoAlbum = (trackDetail != null) ? trackDetail.trim() : "";
                            trackDetail = metadata.year;
                            trackInfoYear = (trackDetail != null) ? trackDetail.trim() : "";
                            trackInfoShoutcast = "";

                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            showDialog(TRACK_INFO_DIALOG);

                            setStatusText(item.url);
                        }

                        @Override
                        public void onInfoFailed(AudioItem item, String badContent) {
                            trackInfoTitle = item.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            showDialog(TRACK_INFO_DIALOG);

                            setStatusText(item.url);
                        }
                    };

                    // Bundled files are read through an asset descriptor under the playlist
                    // folder, or under the default asset folder when there is no playlist.
                    // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null or empty
                    // folder uses the URL alone.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(item, taskListener);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String mediaUrl = item.url;
                            String folder = (playlist != null) ? playlist.folder : Playlist.getAssetFolder();
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + mediaUrl;
                            } else {
                                path = mediaUrl;
                            }
                            assetTrackInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException ioException) {
                            // A missing or unreadable asset still shows the dialog, posted to the
                            // handler, with only the item's own details.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, ShoutcastInfo.none());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read from their URL by a stream task.
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(item, taskListener);
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(item.url);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed on a later message, after
                // the current show has completed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Codes 1 to 3 map to the sound types as in requestPermissionThenSet. The pending pair
     * is cleared on every path, including a denial and codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // A value of -1 keeps the previous toolbar color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio71787_activity_title);

        recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            String[] mainClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            int index = -1;
            String mainPrefix = this.getPackageName() + ".";

            // Entries are class names relative to the package. For example, an entry "Audio71787"
            // in package "com.garvevik.gorilla" is compared as
            // "com.garvevik.gorilla.Audio71787". No match leaves the index at -1.
            for (int i = 0, n = mainClasses.length; i < n; ++i) {
                String mainClassName = mainPrefix + mainClasses[i];

                if (className.equals(mainClassName)) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        // Restores dialog and title state. A restored pendingTrackItem means a fetch was running,
        // and the re-prepared progress dialog starts it again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file, and any other playlist is built straight from the resource arrays and shown. While
        // a load runs, the receiver will deliver the result, so on first creation only the flags
        // are set. The spinner is shown if an expansion is under way.
        if (!Audio71787_PlaylistManager.isLoading(Audio71787.this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Age limit is 0 instead of a day when a track-info dialog
                    // is being restored.
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio71787.this);
                builder.id = "Audio71787/playlist_0";
                builder.source = Playlist.PlaylistBuilder.PlaylistSource.RESOURCES;
                Resources resources = getResources();
                builder.addTracks(resources.getStringArray(R.array.Audio71787_track_files),
                        resources.getStringArray(R.array.Audio71787_track_titles),
                        resources.getStringArray(R.array.Audio71787_track_descriptions),
                        resources.getStringArray(R.array.Audio71787_track_types));
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio71787_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Saved for the rotation check in onPause.
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once: serviceStarting blocks a repeat until onStop resets it. The start intent
        // targets SoundboardService, and playbackConnection casts the bound service to
        // AudioService.
        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;
                Intent startIntent = new Intent("com.garvevik.gorilla.soundboard.action.START", null, this,
                        SoundboardService.class);
                startIntent.putExtra("com.garvevik.gorilla.extra.PLAYER_TYPE", 1);
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // The flag comes from bindService's result, so a bind that could not start leaves it
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks pair with onStop, which unregisters each receiver and nulls its field,
        // so each receiver is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.garvevik.gorilla.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.gorilla.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.gorilla.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.gorilla.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.gorilla.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.gorilla.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.gorilla.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.gorilla.Audio71787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // On leaving, an expandable playlist is saved unless a save is already in progress.
        if (playlistExpandable && !Audio71787_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the sync pass, whose loop checks isCancelled, before the cache binding it reads
        // goes away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            // Resetting serviceStarting lets the next onStart bind again.
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again; stopRefreshProgress also clears any
        // deferred spinner request.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list reads the manager's saved status again. EXPANDED starts
        // a fresh expansion and SAVED a load with a one-day limit; other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio71787_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback is stopped when the display rotation equals the one recorded in onCreate, and a
        // pause that comes with a rotation change keeps playing. The scroll position is then
        // saved, and retainingInstance is reset for the next cycle.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();

                    if (initialRotation == rotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }

        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through a user action such as the Home key stops playback, unless the instance
        // is being kept for recreation.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrackItem is saved only while a fetch is pending, and onCreate treats its
        // presence as a fetch to restart.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Final teardown stops playback unless the activity is being recreated, then cancels any
        // running info fetch and drops the service reference.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent controlIntent;
            int viewId = view.getId();

            // Play hands this activity's playlist to the service and starts its current index, or
            // 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.sourceType = 1;
                    controlIntent = new Intent(audioService.getPlayAction(), null, Audio71787.this,
                            audioService.getClass());
                    controlIntent.putExtra("com.garvevik.gorilla.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    controlIntent.putExtra("com.garvevik.gorilla.extra.PLAYER_TYPE", 1);
                    startService(controlIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getPauseAction(), null,
                            Audio71787.this, audioService.getClass());
                    startService(controlIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    controlIntent = new Intent(audioService.getStopAction(), null,
                            Audio71787.this, audioService.getClass());
                    startService(controlIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the playlist's selection and redraw the rows.
                if (isPlaylistCurrent()) {
                    controlIntent = new Intent(audioService.getRewindAction(), null,
                            Audio71787.this, audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio71787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistCurrent()) {
                    controlIntent = new Intent(audioService.getSkipAction(), null,
                            Audio71787.this, audioService.getClass());
                    startService(controlIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistTrigger.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio71787.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String name;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    name = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    name = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, with a toast naming the new mode. Example: from ALL_TRACKS a tap sets OFF
                // and shows repeat_is_off.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.RepeatMode requestedMode;
                String description;

                switch (currentMode) {
                    case ONE_TRACK:
                        requestedMode = Playlist.RepeatMode.ALL_TRACKS;
                        description = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        requestedMode = Playlist.RepeatMode.OFF;
                        description = getString(R.string.repeat_is_off);
                        break;
                    case OFF:
                        requestedMode = Playlist.RepeatMode.ONE_TRACK;
                        description = getString(R.string.repeating_current_song);
                        break;
                    default:
                        return;
                }

                setRepeatMode(requestedMode, description);
            }
        }
    }
}
