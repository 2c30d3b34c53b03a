/*
 * Takes commands as start intents in onStartCommand and turns each into calls on the current
 * Playlist and one MediaPlayer. play(index) throws away the previous player, builds and prepares a
 * new one, and onCompletion asks the playlist for the next sound. The state field is only changed
 * through setState, which broadcasts every change. The static playlists map is shared by all
 * instances, so a PLAY intent can switch to any playlist registered with addPlaylist by its id.
 * Bound clients set the playlist and auto-play, and read the state through the getters.
 */
package com.garvevik.gorilla;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the sounds of the playlist set on it with a MediaPlayer: asset sounds from the playlist's
 * assets folder, other sounds from their URL. It is driven by the intents named by the get*Action
 * methods and tells of what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    /**
     * The get*Action methods return these actions. Broadcast actions are BROADCAST_PREFIX plus a
     * name, e.g. "com.garvevik.gorilla.broadcast.STATE_CHANGED".
     */
    private static final String
            ACTION_PLAY = "com.garvevik.gorilla.audio.action.PLAY",
            ACTION_PAUSE = "com.garvevik.gorilla.audio.action.PAUSE",
            ACTION_STOP = "com.garvevik.gorilla.audio.action.STOP",
            ACTION_REWIND = "com.garvevik.gorilla.audio.action.REWIND",
            ACTION_SKIP = "com.garvevik.gorilla.audio.action.SKIP",
            EXTRA_TRACK_INDEX = "com.garvevik.gorilla.extra.TRACK_INDEX",
            EXTRA_PLAYLIST_ID = "com.garvevik.gorilla.extra.PLAYLIST_ID",
            BROADCAST_PREFIX = "com.garvevik.gorilla.broadcast.";

    private enum State {STOPPED, PLAYING, PAUSED}

    /**
     * Playlists known by id, for PLAY intents that name one.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<String, Playlist>();

    /**
     * This class only reads it, and sends it as the PLAYER_TYPE extra of each STATE_CHANGED
     * broadcast.
     */
    public int sourceType;

    private Playlist playlist;
    private boolean autoPlay;
    /**
     * Used when there is no playlist; setRepeatMode also copies it onto the playlist, and
     * getRepeatMode prefers the playlist's own value.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null while no sound is loaded, which is what getPosition and releasePlayer check.
     */
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private State state = State.STOPPED;
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlists without an id are ignored; a second playlist with the same id replaces the first.
     */
    public static void addPlaylist(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    public static void removePlaylist(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            playlists.remove(playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Switches playlist only when the id differs from the current one and is registered;
            // an unknown id keeps the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))
                    && playlists.containsKey(playlistId)) {
                playlist = playlists.get(playlistId);
            }
            if (playlist != null) {
                // With no TRACK_INDEX the current index is used. If paused on that index with the
                // same track, playback resumes where it stopped; any other case reloads. Example:
                // paused on index 2, PLAY without an index resumes, while PLAY with index 3 calls
                // play(3).
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                if (state == State.PAUSED && index == playlist.getCurrentIndex()
                        && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
                    mediaPlayer.start();
                    setState(State.PLAYING);
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            // Pause is only honoured while playing; other states ignore it.
            if (state == State.PLAYING) {
                mediaPlayer.pause();
                setState(State.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getRewindAction().equals(action)) {
            // previous() and advance() report whether the index moved; false leaves playback as it
            // is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getSkipAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system will not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * A null item from getItem returns with nothing changed. TRACK_CHANGED is sent before the new
     * player is prepared, so listeners learn of the new track even when it then fails to play.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        broadcast("TRACK_CHANGED");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset sounds are found under the playlist's folder, e.g. folder "sounds" with
                // url "a.mp3" opens "sounds/a.mp3"; with no folder the url is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player has taken the descriptor's data by now, so it is closed at once.
                fd.close();
            } else {
                // A downloaded sound plays from its file in the screen's cache.
                String cachedPath = getCachedFilePath(item.url);
                mediaPlayer.setDataSource((cachedPath != null) ? cachedPath : item.url);
            }
            // prepare() is synchronous: start() only runs once the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            setState(State.PLAYING);
        } catch (IOException | RuntimeException e) {
            // Any failure to open, set or prepare the source ends in STOPPED with an ERROR
            // broadcast naming the item's title.
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    /**
     * The file a downloaded sound lies in, from the screen's audio cache; null when not downloaded.
     */
    static String getCachedFilePath(String url) {
        // Uses the map registered under "audio_cache.dat" with AudioCacheService; null when that
        // map is not loaded, and isCached needs the entry to be flagged.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        return (cache != null && cache.isCached(url)) ? cache.getFilePath(url) : null;
    }

    private void stopPlayback() {
        // Only leaving a non-stopped state broadcasts, so repeated STOP intents send nothing.
        if (state != State.STOPPED) {
            releasePlayer();
            setState(State.STOPPED);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The TRACK_END trigger lets the playlist choose what follows; false ends playback.
        if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        AudioItem item = currentItem;
        releasePlayer();
        setState(State.STOPPED);
        broadcastError(getString(R.string.error_unable_to_play, (item != null) ? item.title : ""));
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it as well.
        return true;
    }

    /**
     * Broadcasts even when the state is unchanged, e.g. PLAYING after PLAYING when one sound
     * replaces another.
     */
    private void setState(State newState) {
        state = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra("com.garvevik.gorilla.extra.STATE", newState.name());
        intent.putExtra("com.garvevik.gorilla.extra.PLAYER_TYPE", sourceType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String name) {
        broadcastManager.sendBroadcast(broadcastIntent(name));
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra("com.garvevik.gorilla.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Setting a playlist does not register it in the static map. It only starts playback when
     * auto-play is on and nothing is playing; otherwise the current sound goes on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && autoPlay && state == State.STOPPED) {
            play(playlist.getCurrentIndex());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Whether a playlist set from now on starts playing its current sound at once.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * Milliseconds into the current sound, or -1 when none is loaded.
     */
    public int getPosition() {
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * Playing a sound that comes over the network.
     */
    public boolean isStreaming() {
        // Only assets count as local, so a downloaded sound played from its cached file still
        // counts as streaming.
        return state == State.PLAYING && currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTitle() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getTrackIndex() {
        // -1 when there is no playlist.
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    /**
     * Stops and forgets the current sound.
     */
    public void reset() {
        // Clearing the item makes hasTrack false and getTitle return the no_track string.
        stopPlayback();
        currentItem = null;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist it reports SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
