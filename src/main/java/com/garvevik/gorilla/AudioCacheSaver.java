package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (filled by its issue)
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
