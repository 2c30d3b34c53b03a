package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name with AudioCacheService if there is one, else the file's content) and
 * writes that file, then broadcasts SAVED, or ERROR when it cannot be read or written. Each
 * broadcast carries the request's extras on, KEY and PATH among them.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it must show itself in the foreground (Android 8+).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.garvevik.gorilla.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.gorilla.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.gorilla.extra.PATH");

        String result = "ERROR";
        try {
            File mapFile = getFileStreamPath(file);
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                map = mapFile.exists() ? AudioCacheMap.read(mapFile)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(mapFile);
            result = "SAVED";
        } catch (IOException e) {
            // reported as ERROR
        }

        Intent broadcast = new Intent("com.garvevik.gorilla.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
