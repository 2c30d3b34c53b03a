package com.garvevik.gorilla;

// SKELETON (issue 7 fills it)
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    public StreamTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) { throw new UnsupportedOperationException(); }
}
