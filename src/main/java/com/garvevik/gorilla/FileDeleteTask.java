package com.garvevik.gorilla;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background, then tells the listener whether every
 * one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean status);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean status = true;
        for (String path : paths) {
            File file = new File(path);
            status &= (file.delete() || !file.exists());
        }
        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        listener.onResult(status);
    }
}
