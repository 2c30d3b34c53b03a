/*
 * Tests the audio cache through its service intents, the screen's context menu and the cache files
 * on disk, against a local HTTP server. Each test gets a fresh AppHost, so it starts as a new
 * process. The server sends 20000-byte bodies: audio/mpeg, or text/html for .html paths, with a
 * 500 ms pause for /slow paths. Every local broadcast of the listed download and cache actions is
 * recorded in heard. The helpers start an intent or pick a menu item and then settle the host, so
 * each assertion sees the state once all services, loopers and async tasks are idle.
 */
package com.garvevik.gorilla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Extra holding the sound's URL, both on the requests sent and on the broadcasts checked.
     */
    private static final String FROM_URI = "com.garvevik.gorilla.extra.FROM_URI";
    /**
     * JUnit makes a new test instance per test, so each test builds its own host and reset
     * singletons.
     */
    private final AppHost host = new AppHost();
    /**
     * Matching broadcasts in order of arrival; names() and last() search it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private HttpServer server;
    private String tone, slow, page;

    @Before
    public void serve() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source the player opens reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Port 0 lets the system choose a free port, read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every body is 20000 zero bytes, the file length the first test checks.
            byte[] body = new byte[20000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The headers go out before the pause, so a /slow download is already under way
                // while its body is held back.
                out.flush();
                if (path.startsWith("/slow")) {
                    Thread.sleep(500);
                }
                out.write(body);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        tone = base + "tone.mp3";
        slow = base + "slow.mp3";
        page = base + "page.html";

        IntentFilter filter = new IntentFilter();
        // Short names such as FileDownloader.broadcast.PROGRESS get the package prefix to form the
        // full actions.
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction("com.garvevik.gorilla." + action);
        }
        // An intent filter matches only when it lists every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void serviceIntentsDownloadRefuseDeleteSaveAndLoad() throws Exception {
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The first download of tone must land at the cache map's directory and file name, with
        // the full 20000 bytes.
        send("DOWNLOAD", tone);
        String path = cache.getItemFilePath(tone);
        assertEquals(new File(cache.cacheMap.getDirectory(), cache.cacheMap.createFileName(tone)).getPath(), path);
        assertEquals(20000, new File(path).length());
        assertTrue(cache.isItemCached(tone));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(tone).status);
        List<String> names = names();
        int downloading = names.indexOf("FileDownloader.DOWNLOADING"), progress = names.indexOf("FileDownloader.PROGRESS");
        // indexOf gives -1 for a missing name, so this checks that all three were heard, in order
        // DOWNLOADING, PROGRESS, DOWNLOADED.
        assertTrue(0 <= downloading && downloading < progress && progress < names.indexOf("FileDownloader.DOWNLOADED"));
        assertEquals(tone, last("AudioCache.DOWNLOADED").getStringExtra(FROM_URI));
        assertEquals(path, last("AudioCache.DOWNLOADED").getStringExtra("com.garvevik.gorilla.extra.TO_PATH"));

        // A second request for a cached URL should reply ALREADY_IN_CACHE instead of downloading
        // again.
        send("DOWNLOAD", tone);
        assertEquals(tone, last("AudioCache.ALREADY_IN_CACHE").getStringExtra(FROM_URI));

        // The .html page is served as text, and its download must end in ERROR with no file left
        // behind.
        send("DOWNLOAD", page);
        assertNotNull(last("FileDownloader.ERROR"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getItemFilePath(page)).exists());

        send("DELETE", tone);
        assertFalse(new File(path).exists());
        assertEquals(tone, last("AudioCache.DELETED").getStringExtra(FROM_URI));
        assertFalse(cache.isItemCached(tone));
        // After the delete, tone is still tracked, now with status READY.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(tone).status);

        // After SAVE_CACHE writes the file, a second AppHost clears the static cacheMaps.
        // LOAD_CACHE then has only the saved file to read.
        send("SAVE_CACHE", null);
        AppHost next = new AppHost();
        next.launch();
        next.app.startService(new Intent("com.garvevik.gorilla.AudioCache.action.LOAD_CACHE", null, next.app, AudioCacheService.class));
        next.settle();
        AudioCacheService loaded = next.service(AudioCacheService.class);
        // The service must be a new instance, so its statuses can only have come from the file.
        assertNotSame(cache, loaded);
        assertEquals(CacheItem.CacheStatus.READY, loaded.getItem(tone).status);
        assertEquals(CacheItem.CacheStatus.ERROR, loaded.getItem(page).status);
    }

    @Test
    public void screenSwitchesToSharedFileAndMergesItsOwnIn() throws Exception {
        // org.json accepts the single quotes. This file is under the screen's own name, not the
        // shared name.
        writeCache("Audio71787_cache.dat", "{'" + tone + "': {'flagged': true, 'filename': 'a.mp3', 'status': 'DOWNLOADED'}}");
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // On launch, the service is expected to switch to the shared audio_cache.dat and take in
        // the old file's entry. The old file must then be deleted and marked not found.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertEquals("a.mp3", cache.getItemFileName(tone));
        assertFalse(host.app.getFileStreamPath("Audio71787_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio71787_cache.dat"));
    }

    @Test
    public void contextItemsDownloadPlayCancelAndDelete() throws Exception {
        Audio71787 screen = launch(tone, slow).get();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Items are chosen by group and row. As the assertions after each show, group 12
        // downloads, 19 deletes, 11 plays and 13 cancels. The row is the list position: 0 for
        // tone, 1 for slow.
        select(screen, 12, 0);
        String path = cache.getItemFilePath(tone);
        assertTrue(cache.isItemCached(tone) && new File(path).exists());

        select(screen, 19, 0);
        assertFalse(cache.isItemCached(tone) || new File(path).exists());

        // The player's data source must equal tone's cache path, not its URL.
        select(screen, 11, 0);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(DataSource.toDataSource(path), shadowOf(mediaPlayer).getDataSource());

        // This starts slow's download without settling, so the cancel in the next select arrives
        // while the server still holds the body back.
        screen.onContextItemSelected(new RoboMenu().add(12, 1, 0, ""));
        select(screen, 13, 1);
        // A cancelled download must leave no partial file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getItemFilePath(slow)).exists());
    }

    @Test
    public void downloadOrDeleteEndingUnderAnotherFileIsRecordedInItsOwn() throws Exception {
        Audio71787 screen = launch(tone).get();
        AudioCacheService cache = host.service(AudioCacheService.class);

        // The current file changes before settling, so the download finishes while other.dat is
        // current.
        screen.onContextItemSelected(new RoboMenu().add(12, 0, 0, ""));
        cache.setCurrentFile("other.dat", false);
        host.settle();
        // The finished download is saved by the updater, yet the current map, other.dat, does not
        // track tone.
        assertTrue(names().contains("AudioCacheUpdater.SAVED"));
        assertEquals(tone, last("AudioCache.DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(cache.isItemTracked(tone));

        // With null registered for audio_cache.dat, switching back is expected to show what the
        // updater wrote.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache.setCurrentFile("audio_cache.dat", false);
        host.settle();
        assertTrue(cache.isItemCached(tone));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(tone).status);

        // A delete ending under another file, too.
        screen.onContextItemSelected(new RoboMenu().add(19, 0, 0, ""));
        // Same check for a delete that finishes while other.dat is current.
        cache.setCurrentFile("other.dat", false);
        host.settle();
        cache.setCurrentFile("audio_cache.dat", false);
        assertFalse(cache.isItemCached(tone));
    }

    @Test
    public void syncPassSettlesEntriesWithTheirFilesAndRedraws() throws Exception {
        // kept.mp3 exists and gone.mp3 does not. On load, tone's DOWNLOADED entry is expected to
        // be dropped while slow's stays.
        File kept = new File(AudioCacheMap.EMPTY.getDirectory(), "kept.mp3");
        kept.getParentFile().mkdirs();
        kept.createNewFile();
        writeCache("audio_cache.dat", "{'" + tone + "': {'flagged': true, 'filename': 'gone.mp3', 'status': 'DOWNLOADED'},"
                + "'" + slow + "': {'flagged': false, 'filename': 'kept.mp3', 'status': 'DOWNLOADED'}}");
        ActivityController<Audio71787> controller = launch(tone, slow);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isItemCached(tone));
        assertTrue(cache.isItemCached(slow));

        // The restart and idle happen before the observer is registered, so only changes from the
        // later sync set redrawn.
        controller.stop().start();
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] redrawn = {false};
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        redrawn[0] = true;
                    }
                });
        // Removing the file after the restart leaves the sync pass to drop slow and notify the
        // adapter.
        kept.delete();
        host.settle();
        assertFalse(cache.isItemCached(slow));
        assertTrue(redrawn[0]);
    }

    @Test
    public void offlineOrCachedRequestsDoNothingAndTheNextDownloadEndsClean() throws Exception {
        host.launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The second send meets an already cached item, so tone stays cached at the same path.
        send("DOWNLOAD", tone);
        send("DOWNLOAD", tone);
        String path = cache.getItemFilePath(tone);

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, both calls must return false and start no service. That is
        // checked before settling, so nothing can consume the start first.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(slow));
        assertFalse(cache.deleteItem(tone));
        assertNull(shadowOf(host.app).getNextStartedService());
        host.settle();
        assertTrue(cache.isItemCached(tone) && new File(path).exists());
        assertFalse(cache.isItemTracked(slow));

        // Back online a while later: the download ends with the notification gone and the cache file saved.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Advancing the main clock a second runs anything posted with a delay before the next
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        send("DOWNLOAD", slow);
        // Once slow's download ends, the service must have left the foreground, and its entry must
        // be flagged in the saved file.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()), "UTF-8"))
                .getJSONObject(slow).getBoolean("flagged"));
    }

    /** Writes the playlist file with these remote sounds, then opens the screen. */
    private ActivityController<Audio71787> launch(String... urls) throws Exception {
        // Titles and descriptions reuse the URLs, so each row shows its own URL.
        JSONArray tracks = new JSONArray(Arrays.asList(urls));
        JSONArray types = new JSONArray();
        for (String url : urls) {
            types.put("remote");
        }
        // The screen's playlist file, read when the activity launches; every track is typed
        // remote.
        JSONObject json = new JSONObject().put("id", "Audio71787/playlist_0")
                .put("ownerClass", "com.garvevik.gorilla.Audio71787").put("tracks", tracks).put("titles", tracks)
                .put("descriptions", tracks).put("trackTypes", types).put("timestamp", System.currentTimeMillis());
        Files.write(host.app.getFileStreamPath("Audio71787_playlist.json").toPath(), json.toString().getBytes("UTF-8"));
        return host.launch();
    }

    private void writeCache(String name, String json) throws Exception {
        Files.write(host.app.getFileStreamPath(name).toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Settling after the pick lets the whole chain of services and broadcasts finish before the
     * caller asserts.
     */
    private void select(Audio71787 screen, int group, int row) {
        screen.onContextItemSelected(new RoboMenu().add(group, row, 0, ""));
        host.settle();
    }

    /**
     * uri may be null, as for SAVE_CACHE, which takes no URL.
     */
    private void send(String action, String uri) {
        host.app.startService(new Intent("com.garvevik.gorilla.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(FROM_URI, uri));
        host.settle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            names.add(intent.getAction().replace("com.garvevik.gorilla.", "").replace("broadcast.", ""));
        }
        return names;
    }

    /**
     * lastIndexOf gives -1 for a name never heard, and heard.get(-1) then throws, so a missing
     * broadcast fails the test.
     */
    private Intent last(String name) {
        return heard.get(names().lastIndexOf(name));
    }
}
