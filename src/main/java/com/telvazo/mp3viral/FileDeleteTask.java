/*
 * Runs a single file deletion on AsyncTask's background thread and hands the result to the
 * callback on the main thread.
 */
package com.telvazo.mp3viral;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it. A file that is already gone counts
 * as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface FileDeleteCallback {
    void onComplete(boolean deleted);
  }

  private final FileDeleteCallback callback;

  public FileDeleteTask(FileDeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    File file = new File(paths[0]);
    // delete returns false for a file that is missing, so the exists check turns that case into
    // success.
    return file.delete() || !file.exists();
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    callback.onComplete(deleted);
  }
}
