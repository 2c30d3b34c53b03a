package com.garvevik.gorilla;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (filled by its issue)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException(); }
}
