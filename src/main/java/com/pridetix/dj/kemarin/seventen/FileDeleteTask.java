package com.pridetix.dj.kemarin.seventen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void processFinish(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null and empty paths are skipped without counting as failures, so a call with no
            // usable paths reports success.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted.
                if (!file.delete() && file.exists()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            // doInBackground never returns null, so this only guards the unboxing.
            callback.processFinish(result != null && result);
        }
    }
}
