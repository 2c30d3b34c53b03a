package com.garvevik.gorilla;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries by key (the item's URL), oldest first. Downloaded files live in one
 * directory on external storage, and an entry holds its file's name there. When the map grows past
 * its size, the oldest entry is dropped and its file deleted. The map is read and written as a JSON
 * object keyed by the entries' keys.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean status);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    AudioCacheApi.CacheStatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int size, DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The entry itself, or an empty one when the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).flagged;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The status listener hears of the change, outside the map's lock.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(key);
            changed = (item.status != status);
            item.status = status;
        }
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        track(key).flagged = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Where downloads go: the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garvevik.gorilla/files/audio").getPath();
    }

    /**
     * A file name for the sound at uri: the hash of the whole uri, then its last path segment kept
     * to safe characters, so that two sounds of one name in different places do not meet.
     */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public synchronized void setFileName(String key, String name) {
        track(key).filename = name;
    }

    public synchronized String getFileName(String key) {
        String name = getItem(key).filename;
        return (name != null) ? name : "";
    }

    /**
     * The entry's file in the download directory, or "" when it has no file name.
     */
    public String getFilePath(String key) {
        String name = getFileName(key);
        return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Copies every entry of other into this map, in place of an entry of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = track(entry.getKey());
                item.flagged = from.flagged;
                item.filename = from.filename;
                item.status = from.status;
                item.progress = from.progress;
            }
        }
    }

    /**
     * Reads a map written by write.
     */
    static AudioCacheMap read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = map.track(key);
                item.flagged = entry.optBoolean("flagged");
                item.filename = entry.optString("filename", null);
                item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
                item.progress = entry.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("flagged", item.flagged)
                            .put("filename", item.filename).put("status", item.status.name())
                            .put("progress", item.progress));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        OutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The key's entry, made if new; past the map's size the oldest entry is dropped, and a file
     * it had is deleted and reported to the delete callback. Called holding the map's lock.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);

            Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
            while (items.size() > size && oldest.hasNext()) {
                Map.Entry<String, CacheItem> dropped = oldest.next();
                if (dropped.getValue() == item) {
                    break;
                }
                oldest.remove();

                String name = dropped.getValue().filename;
                File file = (name != null && name.length() > 0) ? new File(getDirectory(), name) : null;
                if (dropped.getValue().flagged && file != null && file.exists()) {
                    boolean ok = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(dropped.getKey(), file.getPath(), ok);
                    }
                }
            }
        }
        return item;
    }
}
