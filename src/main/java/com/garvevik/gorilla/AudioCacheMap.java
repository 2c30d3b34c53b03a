package com.garvevik.gorilla;

// SKELETON (issue 5 fills it)
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean status);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheApi.CacheStatusListener statusListener;

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public CacheItem getItem(String key) { throw new UnsupportedOperationException(); }
    public boolean isTracked(String key) { throw new UnsupportedOperationException(); }
    public boolean isCached(String key) { throw new UnsupportedOperationException(); }
    public CacheItem.CacheStatus getStatus(String key) { throw new UnsupportedOperationException(); }
    public void setStatus(String key, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    public void setCached(String key, boolean cached) { throw new UnsupportedOperationException(); }
    public void setProgress(String key, int progress) { throw new UnsupportedOperationException(); }
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    public String getDirectory() { throw new UnsupportedOperationException(); }
    public String createFileName(String uri) { throw new UnsupportedOperationException(); }
    public void setFileName(String key, String name) { throw new UnsupportedOperationException(); }
    public String getFileName(String key) { throw new UnsupportedOperationException(); }
    public String getFilePath(String key) { throw new UnsupportedOperationException(); }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
}
