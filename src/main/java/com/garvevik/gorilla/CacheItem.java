package com.garvevik.gorilla;

/**
 * One entry of the audio cache: whether its file is cached (flagged), the file's name, the
 * item's status and its playback progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean flagged;
    public String filename;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A new entry that is not cached and has no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
