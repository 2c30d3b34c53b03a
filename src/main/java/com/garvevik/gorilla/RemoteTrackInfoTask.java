package com.garvevik.gorilla;

// SKELETON (issue 7 fills it)
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) { throw new UnsupportedOperationException(); }
}
