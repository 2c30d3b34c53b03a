/*
 * Drives a row's Info command from its context menu to the info dialog, for a shipped sound, a
 * remote file and a live stream, and also covers cancelling and recreating the screen. Tags are
 * registered with Robolectric's metadata retriever shadow before the app asks for them. A local
 * HTTP server answers the stream's status requests with a page that the test swaps between
 * selections. info() reads every field of the latest dialog into one pipe-joined string and then
 * closes it with OK, so each check starts from a fresh dialog.
 */
package com.garvevik.gorilla;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    private HttpServer server;
    /**
     * The server's handler thread reads this while the test thread sets it.
     */
    private volatile String statusPage;
    /**
     * Counts hits on the status page, so the test can show that an unreadable page is not fetched
     * again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @After
    public void stopServer() {
        // Only the stream test starts a server; stop(0) does not wait for open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetSoundShowsItsTagsAndDescription() throws Exception {
        tag("low_tone.ogg", METADATA_KEY_ARTIST, "Tone Maker");
        tag("low_tone.ogg", METADATA_KEY_ALBUM, "Beeps");
        tag("low_tone.ogg", METADATA_KEY_YEAR, "2019");
        ActivityController<Audio71787> controller = host.launch();

        controller.get().onContextItemSelected(item(0));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Read before settling, while the background work has not yet run.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage());
        host.settle();

        assertFalse(progress.isShowing());
        assertEquals("Track info", text(ShadowDialog.getLatestDialog(), android.support.v7.appcompat.R.id.alertTitle));
        // Fields in order: title, artist, album, year, stream text and description; the stream
        // text is empty because that view is hidden for an asset sound.
        assertEquals("Low Tone|Tone Maker|Beeps|2019||A low beep.", info());

        // Turned while the progress shows: the new screen fetches the info again.
        controller.get().onContextItemSelected(item(0));
        controller.recreate();
        host.settle();
        assertEquals("Low Tone|Tone Maker|Beeps|2019||A low beep.", info());
    }

    @Test
    public void remoteFileShowsTheTagsReadFromItsUrl() throws Exception {
        // The URL only serves as the key for the shadow's tags; no server is started for it.
        String url = "http://127.0.0.1:9/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_YEAR, "1999");
        Audio71787 screen = launchWithPlaylist(url, "remote", "");

        select(screen, 0);

        // No album and no description were given, and a remote file shows no stream text.
        assertEquals("Song|Singer||1999||", info());
    }

    @Test
    public void liveStreamShowsServerStatusAndRemembersAnUnreadablePage() throws Exception {
        // The status page is set after launch and before the select, because the handler reads it
        // again on each request.
        Audio71787 screen = launchWithPlaylist(startServer() + "/stream", "live", "Radio.");
        statusPage = "<html><body>3,1,9,50,2,128,Song X, live</body></html>";

        select(screen, 0);
        // The page's fields map to lines in this order: 3 listeners, 9 peak, 50 max, 2 unique, 128
        // kbps; the rest after the sixth comma, "Song X, live", keeps its own comma and is added
        // below the title after a blank line.
        assertEquals("Song\n\nSong X, live||||Online\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
                + "Max listeners: 50\nBitrate: 128 kbps|Radio.", info());

        // A body without the comma list leaves the dialog with no stream text and no song added to
        // the title.
        statusPage = "<html><body>Server busy</body></html>";
        select(screen, 0);
        assertEquals("Song|||||Radio.", info());
        select(screen, 0);
        assertEquals("Song|||||Radio.", info());
        // One good fetch plus one unreadable fetch; the third selection made no request.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheTaskAndRecreatingKeepsTheInfo() throws Exception {
        ActivityController<Audio71787> controller = host.launch();
        controller.get().onContextItemSelected(item(0));
        // Kept before the cancel, so the test can check that very task afterwards.
        TrackInfoTask task = controller.get().trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress, so no info dialog appeared after the cancel.
        assertEquals(progress, ShadowDialog.getLatestDialog());

        tag("mid_tone.ogg", METADATA_KEY_ARTIST, "Tone Maker");
        select(controller.get(), 1);
        // select already settled, so the info dialog is showing when the screen is recreated, and
        // it must come back with the same fields.
        controller.recreate();
        host.settle();

        assertEquals("Mid Tone|Tone Maker||||A middle beep.", info());
    }

    /** Host setup: a tag the media host reads from a sound the app ships. */
    private void tag(String sound, int key, String value) throws Exception {
        // Known by its place in the app's package, as the app opens it anew.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // Only the start offset makes up the key, so closing this descriptor leaves the
        // registration in place.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("sounds/" + sound)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), key, value);
        }
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = statusPage.getBytes("UTF-8");
            // The body length is known, so the reply is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The app's playlist file with one sound, written before the app starts; then the start. */
    private Audio71787 launchWithPlaylist(String url, String type, String description) throws Exception {
        // Same shape as the file the app saves, with one entry in each of the track, title,
        // description and type arrays.
        JSONObject json = new JSONObject().put("id", "Audio71787/playlist_0")
                .put("ownerClass", Audio71787.class.getName())
                .put("tracks", new JSONArray().put(url)).put("titles", new JSONArray().put("Song"))
                .put("descriptions", new JSONArray().put(description)).put("trackTypes", new JSONArray().put(type))
                .put("timestamp", System.currentTimeMillis());
        // Mode 0 is private mode and replaces any earlier file.
        try (FileOutputStream out = host.app.openFileOutput("Audio71787_playlist.json", 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        return host.launch().get();
    }

    /**
     * The item's id carries the row index.
     */
    private static RoboMenuItem item(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        return item;
    }

    /** The row's "Info" from its context menu, then the background work done. */
    private void select(Audio71787 screen, int row) {
        screen.onContextItemSelected(item(row));
        host.settle();
    }

    /** The info dialog's title, artist, album, year, stream and description ("" when hidden); then OK. */
    private static String info() {
        // The cast fails if the latest dialog is still the progress.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder(text(dialog, R.id.title_text));
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            shown.append('|').append(text(dialog, id));
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dismissal queued by the click before the check below.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        return shown.toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views count as empty, so each missing field still keeps its slot between pipes.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
