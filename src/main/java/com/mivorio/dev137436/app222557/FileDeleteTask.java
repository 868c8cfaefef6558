/*
 * Runs File.delete for one path on AsyncTask's background thread and passes whether it succeeded
 * to an optional callback on the main thread.
 */
package com.mivorio.dev137436.app222557;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so execute needs at least one. False covers both a missing
        // file and a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
