package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (filled by its issue)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
