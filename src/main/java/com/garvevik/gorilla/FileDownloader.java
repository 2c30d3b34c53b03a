package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (filled by its issue)
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
