package com.garvevik.gorilla;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the app's
 * files folder, then broadcasts SAVED, or ERROR when there is no such map or the file cannot be
 * written. Each broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.garvevik.gorilla.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it must show itself in the foreground (Android 8+).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        showInForeground(this);
    }

    /**
     * Puts a cache service that was started with startForegroundService in the foreground.
     */
    static void showInForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA_FILENAME);

        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        if (map != null) {
            try {
                map.write(getFileStreamPath(file));
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent("com.garvevik.gorilla.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
