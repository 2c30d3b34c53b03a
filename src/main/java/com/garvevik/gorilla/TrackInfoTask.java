package com.garvevik.gorilla;

import android.os.AsyncTask;

// SKELETON (issue 7 fills it)
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    public interface Listener {
        void onInfoLoaded(AudioItem item, Object result);

        void onInfoFailed(AudioItem item, String badContent);
    }

    final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }
}
