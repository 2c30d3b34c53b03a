package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (filled by its issue)
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
