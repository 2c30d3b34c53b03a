/*
 * Tests the playlist manager Audio71787_PlaylistManager, both through the screen and through
 * intents sent to it directly. A receiver registered before each test records the manager's local
 * broadcasts in heard, and status() reads the status the manager stores. Playlist files are
 * written by hand in the JSON layout the manager loads, and their timestamp decides whether a load
 * with a max age counts as stale. cancelDuring holds the manager's worker looper so that a CANCEL
 * is queued while the work has not yet run.
 */
package com.garvevik.gorilla;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Refresh, and what the playlist manager answers to the intents the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes the manager's actions and broadcasts, X its extras; FILE is the playlist file in
     * the app's files directory.
     */
    private static final String P = "com.garvevik.gorilla.Audio71787.PlaylistManager.",
            X = "com.garvevik.gorilla.PlaylistManager.extra.", FILE = "Audio71787_playlist.json";
    /**
     * Titles the track arrays expand to, in row order.
     */
    private static final List<String> TONES = Arrays.asList("Low Tone", "Mid Tone", "High Tone");
    private final AppHost host = new AppHost();
    /** The manager's broadcasts, each as "ACTION STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // Lets broadcasts carrying the default category match; ones without any category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips P plus "broadcast." (10 characters), so a loaded list is recorded as
                // "PLAYLIST_LOADED " followed by its status.
                heard.add(intent.getAction().substring(P.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    @Test
    public void refreshExpandsTheTrackArraysAgainWithItsSpinnerUntilDone() throws Exception {
        // Saved just now, so the launch loads the file instead of expanding the arrays, leaving a
        // single "Old Tone" row.
        saveFile("Old Tone", System.currentTimeMillis());
        Audio71787 screen = host.launch().get();
        assertEquals(Arrays.asList("Old Tone"), AppHost.rows(screen));

        // The screen's private field, read by reflection.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertTrue(screen.onOptionsItemSelected(refresh));
        // Before settle the expansion has not run, and the item shows a spinner.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();

        // Once settled the spinner is gone and the rows are the expanded tones.
        assertNull(refresh.getActionView());
        assertEquals(TONES, AppHost.rows(screen));

        // A player asked for a sound of the expanded list by the list's id plays it.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra("com.garvevik.gorilla.extra.PLAYLIST_ID",
                ((Playlist) ReflectionHelpers.getField(screen, "playlist")).id).putExtra("com.garvevik.gorilla.extra.TRACK_INDEX", 2), 0, 1);
        assertEquals("High Tone", player.getCurrentItem().title);
    }

    @Test
    public void aFileOlderThanTheLimitIsStaleAndExpandedAgainUnlessAnyAgeIsAccepted() throws Exception {
        // 90000000 ms is 25 hours, past the 86400000 ms (24 h) max age the screen sends (checked
        // below), so the launch reports STALE and expands.
        long dayAndHourAgo = System.currentTimeMillis() - 90000000L;
        saveFile("Old Tone", dayAndHourAgo);
        Audio71787 screen = host.launch().get();
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        assertEquals(TONES, AppHost.rows(screen));

        saveFile("Old Tone", dayAndHourAgo);
        // A load intent made by createLoadIntent with only the file name loads the same
        // 25-hour-old file.
        send(Audio71787_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals(Arrays.asList("Old Tone"), AppHost.rows(screen));
    }

    @Test
    public void aMissingOrUnreadableFileAndASaveOfNothingAreReported() throws Exception {
        // No file written yet.
        send(manager("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // Text that is not JSON.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        send(manager("LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Saving after only failed loads.
        send(manager("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Load failures go out as PLAYLIST_NOT_LOADED, the save failure as ERROR.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "ERROR ERROR_SAVING"), heard);
    }

    @Test
    public void cancelEndsALoadOrAnExpansionUnderWay() {
        assertEquals(PlaylistStatus.CANCELLED_LOADING, cancelDuring(manager("LOAD")));
        // The expansion is started with an empty built playlist set as current.
        Audio71787_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(host.app).build());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, cancelDuring(expand()));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
    }

    @Test
    public void aSavedPlaylistReadsBackAsTheOneTheScreenBuilt() {
        // Repeat mode is kept in the preferences named after SoundBoardActivity, and the screen
        // builds its playlist with it.
        host.app.getSharedPreferences("com.garvevik.gorilla.SoundBoardActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Playlist built = ReflectionHelpers.getField(host.launch().get(), "playlist");

        // A second host loads the file the first screen saved.
        AppHost later = new AppHost();
        later.app.startService(Audio71787_PlaylistManager.createLoadIntent(later.app, FILE));
        later.settle();
        Playlist read = Audio71787_PlaylistManager.getCurrentPlaylist();

        assertNotSame(built, read);
        // A new object, equal to the built one by matches() and field by field.
        assertTrue(read.matches(built));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(describe(built), describe(read));
    }

    @Test
    public void comingBackReloadsASavedListAndExpandsAnExpandedOne() {
        ActivityController<Audio71787> controller = host.launch();
        assertEquals(PlaylistStatus.SAVED, status());
        controller.stop().restart().start();
        // Read before settle, while the restart's intent is still undelivered.
        Intent load = last();
        assertEquals(P + "action.LOAD", load.getAction());
        // The screen's max age: 86400000 ms, one day.
        assertEquals(86400000L, load.getLongExtra(X + "MAX_AGE_MILLISECS", 0));
        host.settle();

        send(expand());
        assertEquals(PlaylistStatus.EXPANDED, status());
        // After an expansion, coming back sends EXPAND instead of LOAD, and the list is saved
        // again once it runs.
        controller.stop().restart().start();
        assertEquals(P + "action.EXPAND", last().getAction());
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aScreenOpenedWhileTheManagerExpandsLoadsNothingItselfAndShowsTheSpinner() {
        // What a manager stopped in the middle of an expansion leaves behind.
        host.app.getSharedPreferences(P.substring(0, P.length() - 1), 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        Audio71787 screen = Robolectric.buildActivity(Audio71787.class).setup().get();
        // No intent was sent to the manager, yet the refresh item shows the spinner.
        assertNull(last());
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertTrue(refresh.getActionView() instanceof ProgressBar);
    }

    /** Runs work on a fresh manager whose worker is held until a CANCEL has arrived. */
    private PlaylistStatus cancelDuring(Intent work) {
        ServiceController<Audio71787_PlaylistManager> manager =
                Robolectric.buildService(Audio71787_PlaylistManager.class).create();
        // The manager's worker looper, read by reflection.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        // Paused so the work and the CANCEL both queue before any work runs.
        shadowOf(worker).pause();
        manager.withIntent(work).startCommand(0, 1);
        manager.withIntent(manager("CANCEL")).startCommand(0, 2);
        // The queued work runs only now, after the cancel has been received.
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Lets the main looper run so the broadcasts reach the receiver before status is read.
        shadowOf(Looper.getMainLooper()).idle();
        manager.destroy();
        return status();
    }

    private static String describe(Playlist playlist) {
        // Every field on one line, so a failed assertEquals shows what differs.
        StringBuilder text = new StringBuilder(playlist.id + " " + playlist.ownerClass + " "
                + playlist.repeatMode + " " + playlist.shuffleMode);
        for (AudioItem item : playlist.items) {
            text.append("|").append(item.title).append(" ").append(item.url).append(" ")
                    .append(item.description).append(" ").append(item.playerType).append(" ").append(item.isAsset());
        }
        return text.toString();
    }

    private void saveFile(String title, long timestamp) throws Exception {
        // One asset track, low_tone.ogg, with the given title and save time in milliseconds.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), ("{\"id\":\"Audio71787/playlist_0\","
                + "\"ownerClass\":\"com.garvevik.gorilla.Audio71787\",\"tracks\":[\"low_tone.ogg\"],\"titles\":[\""
                + title + "\"],\"trackTypes\":[\"asset\"],\"timestamp\":" + timestamp + "}").getBytes("UTF-8"));
    }

    private Intent manager(String action) {
        // An explicit intent to the manager class, naming FILE.
        return new Intent(P + "action." + action, null, host.app, Audio71787_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    /** An expansion of the track arrays as the screen asks for, without saving. */
    private Intent expand() {
        return manager("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio71787_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio71787_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio71787_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio71787_track_types);
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /** The last intent the app has started the manager with and the host not yet delivered. */
    private Intent last() {
        Intent last = null;
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            // String.valueOf turns a null action into "null", which never starts with P.
            last = String.valueOf(intent.getAction()).startsWith(P) ? intent : last;
        }
        // null when no manager intent was started.
        return last;
    }

    private PlaylistStatus status() {
        return Audio71787_PlaylistManager.readStatus(host.app);
    }
}
