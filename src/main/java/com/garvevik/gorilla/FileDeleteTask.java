package com.garvevik.gorilla;

import android.os.AsyncTask;

// SKELETON (issue 5 fills it)
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean status);
    }

    public FileDeleteTask(DeleteResultListener listener) {
    }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException(); }
}
