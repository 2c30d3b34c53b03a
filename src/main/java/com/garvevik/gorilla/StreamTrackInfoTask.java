package com.garvevik.gorilla;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound file on a server, from its URL. Gives an AudioMetadata.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    public StreamTrackInfoTask(AudioItem item, Listener listener) {
        super(item, listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }
}
