package com.garvevik.gorilla;

// SKELETON (issue 7 fills it)
public class AssetTrackInfoTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {
    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(android.content.res.AssetFileDescriptor... params) { throw new UnsupportedOperationException(); }
}
