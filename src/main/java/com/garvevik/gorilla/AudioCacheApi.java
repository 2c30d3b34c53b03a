package com.garvevik.gorilla;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the state of each cached item, by key (its URL), and
 * downloading or deleting an item's file.
 */
public interface AudioCacheApi {
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String key);

    boolean isItemTracked(String key);

    boolean isItemCached(String key);

    String getItemFilePath(String key);

    String getItemFileName(String key);

    String getCurrentFilePath();

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int max);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    boolean downloadFile(String url);

    boolean deleteItem(String uri);

    boolean download(String uri, boolean shouldOverwrite, boolean autoplay, PendingIntent autoplayIntent);
}
