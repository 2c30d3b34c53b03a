package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the system's default ringtone (type 1), notification sound (2) or alarm sound (4):
 * copies it (an asset from AUDIO_FOLDER in the app's assets, a downloaded sound from its cached
 * file, any other from its URL) to the matching shared storage folder, registers the copy with the
 * media store and sets it as the default. Replies with the local broadcast RINGTONE_SET, or ERROR
 * when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String
            PREFIX = "com.garvevik.gorilla.SetRingtoneService.",
            ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET",
            ACTION_ERROR = PREFIX + "ERROR",
            EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE",
            CATEGORY = Intent.CATEGORY_DEFAULT;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = ACTION_ERROR;
        try {
            File file = copyToSharedStorage(item, folder, type);
            Uri uri = register(file, item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        Intent msg = new Intent(action);
        msg.addCategory(CATEGORY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    /**
     * The copy goes to the public Ringtones, Notifications or Alarms folder, under the sound's own
     * file name.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        // A sound in the audio cache is read from its downloaded file, as AudioService plays it.
        String cachedPath = AudioService.getCachedFilePath(item.url);
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url)
                : (cachedPath != null) ? new FileInputStream(cachedPath) : new URL(item.url).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Adds the file to the media store as a sound of that type, in place of any entry it had, and
     * returns the new entry's URI (null if the store refused it).
     */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
