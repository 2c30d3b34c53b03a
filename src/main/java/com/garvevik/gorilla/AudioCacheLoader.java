package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new cache map, which it
 * registers under that name with AudioCacheService, then broadcasts LOADED; FILE_NOT_FOUND when
 * there is no such file, ERROR when it cannot be read. Each broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String
            EXTRA_FILENAME = "com.garvevik.gorilla.extra.FILENAME",
            EXTRA_MERGE_AND_DELETE = "com.garvevik.gorilla.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);

        String result;
        File mapFile = (file != null && file.length() > 0) ? getFileStreamPath(file) : null;
        if (mapFile == null || !mapFile.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(file, AudioCacheMap.read(mapFile));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.garvevik.gorilla.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
