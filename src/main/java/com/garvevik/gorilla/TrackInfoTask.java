package com.garvevik.gorilla;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a sound's details in the background and reports them, with the item they belong to, on
 * the main thread: onInfoLoaded with what doInBackground returned, onInfoFailed when it returned
 * null. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onInfoLoaded(AudioItem item, Object result);

        void onInfoFailed(AudioItem item, String badContent);
    }

    final AudioItem item;
    final Listener listener;
    /**
     * What was read but could not be understood, if anything; handed to onInfoFailed.
     */
    String badContent;

    TrackInfoTask(AudioItem item, Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            listener.onInfoLoaded(item, result);
        } else {
            listener.onInfoFailed(item, badContent);
        }
    }

    /**
     * Artist, album and year from a retriever whose data source is set.
     */
    static AudioMetadata readMetadata(MediaMetadataRetriever retriever) {
        AudioMetadata metadata = new AudioMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
