/*
 * Runs File.delete for the first path on AsyncTask's background thread and passes the boolean
 * result to the listener from onPostExecute.
 */
package com.Mp3.AlGazaliSamudraCintaDHFull;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener, on the main thread, whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. delete gives false when the file is missing, when it cannot be
        // removed, or when it is a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override protected void onPostExecute(Boolean deleted) {
        // The listener must be non-null; this runs on the main thread.
        listener.onDeleted(deleted);
    }
}
