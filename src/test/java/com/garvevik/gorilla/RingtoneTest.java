/*
 * Tests setting a list row's sound as ringtone, notification or alarm sound from the long-press
 * menu of Audio71787. The test plays the system's part: MediaStoreHost records media store
 * inserts, the AppOpsManager shadow decides write-settings access, and the activity shadow answers
 * activity and permission requests. A local receiver collects the RINGTONE_SET and ERROR replies.
 * A typical test long-presses a row, picks a label and answers the write-settings and storage
 * dialogs in turn. It then checks the file copied to the public directory, the new media store row
 * and the default sound URI. Remote tracks come from a JDK HttpServer bound to a free loopback
 * port.
 */
package com.garvevik.gorilla;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Reply broadcast after a sound has been set; the ERROR action beside it reports a failure.
     */
    private static final String SET = "com.garvevik.gorilla.SetRingtoneService.RINGTONE_SET";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Launches screens and settles queued work; app is the application the receivers and services
     * use.
     */
    private final AppHost host = new AppHost();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // The device: storage mounted; the app's replies are listened to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction("com.garvevik.gorilla.SetRingtoneService.ERROR");
        // Lets replies carrying the default category match; ones without any category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void longPressOffersTheSoundTypesUnderItsTitle() {
        Audio71787 screen = host.launch().get();

        AlertDialog menu = longPress(screen, 1);
        // The menu is titled with the row's title.
        assertEquals("Mid Tone", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Set as ringtone", "Set as notification sound", "Set as alarm sound"), items(menu));

        // With no phone the ringtone choice is left out of a menu built afterwards.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Set as notification sound", "Set as alarm sound"), items(longPress(screen, 1)));
    }

    @Test
    public void grantedAccessMakesTheSoundTheNotificationSound() throws Exception {
        // Registered under the media store authority, so the app's inserts land in store.rows.
        MediaStoreHost store = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // Without write-settings access, picking a type first asks to open the system screen.
        allowWriteSettings(false);
        Audio71787 screen = host.launch().get();

        pick(longPress(screen, 1), "Set as notification sound");
        // Confirming starts the system write-settings screen for this package with request code
        // 50.
        answer(screen.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult system = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.intent.getAction());
        assertEquals("package:com.garvevik.gorilla", system.intent.getDataString());
        assertEquals(50, system.requestCode);

        // Access is granted before the result returns, and the rationale flag makes the screen
        // explain before asking for storage.
        allowWriteSettings(true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        shadowOf(screen).receiveResult(system.intent, Activity.RESULT_OK, null);
        answer(screen.getString(R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
        answerStorage(screen, PackageManager.PERMISSION_GRANTED);

        // One success reply, after which the copy, the store row and the default URI are checked.
        assertEquals(Arrays.asList(SET), replies);
        // The sound is copied under its file name into the public notifications directory, byte
        // for byte the asset.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "mid_tone.ogg");
        assertArrayEquals(asset("sounds/mid_tone.ogg"), Files.readAllBytes(copy.toPath()));
        // The last insert carries the copy's path and is marked as a notification sound.
        ContentValues entry = store.rows.get(store.rows.size() - 1);
        assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The default notification sound points at the store entry, whose id is its 1-based place
        // in rows.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, store.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedAccessSetsNothing() {
        allowWriteSettings(false);
        Audio71787 screen = host.launch().get();

        pick(longPress(screen, 0), "Set as alarm sound");
        // Declining ends the flow.
        answer(screen.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
        pick(longPress(screen, 0), "Set as alarm sound");
        // Cancelling the dialog ends it too; no system screen was started by either.
        ShadowDialog.getLatestDialog().cancel();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Back from the system screen without access: the storage permission is not asked.
        pick(longPress(screen, 0), "Set as alarm sound");
        answer(screen.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The screen returned without access having been given, and no storage request followed.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        allowWriteSettings(true);
        // With access already given, the pick goes straight to the storage request, which is
        // denied.
        pick(longPress(screen, 0), "Set as alarm sound");
        answerStorage(screen, PackageManager.PERMISSION_DENIED);

        assertTrue(replies.isEmpty());
        // Nothing was set as the alarm sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsAreToldAsToasts() throws Exception {
        // A saved playlist whose second row is a live stream.
        String json = "{\"id\":\"Audio71787/playlist_0\",\"ownerClass\":\"com.garvevik.gorilla.Audio71787\","
                + "\"tracks\":[\"low_tone.ogg\",\"http://127.0.0.1:9/live\"],\"titles\":[\"Low Tone\",\"Radio\"],"
                + "\"descriptions\":[\"\",\"\"],\"trackTypes\":[\"asset\",\"live\"],\"timestamp\":"
                + System.currentTimeMillis() + "}";
        Files.write(host.app.getFileStreamPath("Audio71787_playlist.json").toPath(), json.getBytes("UTF-8"));
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio71787 screen = host.launch().get();

        pick(longPress(screen, 1), "Set as alarm sound");
        // A live-stream row is refused with a toast naming the sound type.
        assertEquals("A live stream can't be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // The menu is built while the phone is present; the phone type changes before the pick, so
        // the check is made when the item is picked.
        AlertDialog menu = longPress(screen, 0);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, "Set as ringtone");
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A grant that comes when no row is pending (the screen was made anew meanwhile).
        screen.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // An unmatched grant ends in this toast.
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(longPress(screen, 0), "Set as notification sound");
        // Read-only storage is refused with a toast naming the sound type.
        assertEquals("No writable storage to keep the notification sound on.", ShadowToast.getTextOfLatestToast());

        host.settle();
        // No refusal sent a reply.
        assertTrue(replies.isEmpty());
    }

    @Test
    public void soundFromAServerIsReadFromItsUrlOrItsDownloadedFile() throws Exception {
        MediaStoreHost store = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // An array, so the handler serves whatever body the test puts in later.
        String[] body = {"first take"};
        // Port 0 lets the system choose a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body[0].length());
            exchange.getResponseBody().write(body[0].getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        String json = "{\"id\":\"Audio71787/playlist_0\",\"ownerClass\":\"com.garvevik.gorilla.Audio71787\","
                + "\"tracks\":[\"" + base + "/alarm.mp3\",\"" + base + "/other.mp3\"],\"titles\":[\"Alarm\",\"Other\"],"
                + "\"trackTypes\":[\"remote\",\"remote\"],\"timestamp\":" + System.currentTimeMillis() + "}";
        Files.write(host.app.getFileStreamPath("Audio71787_playlist.json").toPath(), json.getBytes("UTF-8"));
        shadowOf(host.app).grantPermissions(STORAGE);
        // The playlist file was written before the launch, so the screen lists the two remote
        // sounds.
        Audio71787 screen = host.launch().get();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "alarm.mp3");

        pick(longPress(screen, 0), "Set as alarm sound");
        // The first pick copies the body fetched from the track's URL.
        assertEquals("first take", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // Downloaded, then gone from the server: the cached file is copied; a sound not downloaded fails.
        body[0] = "second take";
        screen.onContextItemSelected(new RoboMenu().add(12, 0, 0, ""));
        host.settle();
        server.stop(0);
        pick(longPress(screen, 0), "Set as alarm sound");
        // The copy holds "second take", the body served before the server stopped, so the
        // downloaded file was used.
        assertEquals("second take", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // Row 1 was never downloaded and the server is gone, so this pick ends in an ERROR reply.
        pick(longPress(screen, 1), "Set as alarm sound");

        assertEquals(Arrays.asList(SET, SET, "com.garvevik.gorilla.SetRingtoneService.ERROR"), replies);
        // The default alarm sound points at the newest store entry.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, store.rows.size()),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /** Long-presses a list row; the context menu it shows. */
    private AlertDialog longPress(Audio71787 screen, int row) {
        AppHost.rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long-press menu is a framework AlertDialog, unlike the support AlertDialog
        // confirmations read in answer().
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each menu row's label, as the adapter's item text.
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    private void pick(AlertDialog menu, String label) {
        // Clicks the row whose label matches, by its place in the menu.
        shadowOf(menu).clickOnItem(items(menu).indexOf(label));
        host.settle();
    }

    /** Checks the confirm dialog's message and presses one of its buttons. */
    private void answer(String message, int button) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.settle();
    }

    /** The system's answer to the storage permission request the screen made. */
    private void answerStorage(Audio71787 screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The screen asked for the storage permission alone.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        // Replies with the screen's own request code and permission list, as the system would.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        host.settle();
    }

    /** What the system's write-settings screen records for the app. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The system's media store, as far as the app uses it: audio entries, the id their place. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Inserted values in insert order; a deleted entry becomes null so later ids keep their
         * places.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            for (int i = 0; i < rows.size(); i++) {
                // Removes entries whose path equals the first argument; the selection text itself
                // is not read.
                if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                    rows.set(i, null);
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations answer nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private byte[] asset(String path) throws Exception {
        InputStream in = host.app.getAssets().open(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read() returns -1 at the end of the asset.
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        in.close();
        return bytes.toByteArray();
    }
}
