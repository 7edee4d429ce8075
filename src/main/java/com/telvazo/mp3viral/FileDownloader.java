/*
 * Each download checks the response code and the content type, then streams into a .part file.
 * Along the way it broadcasts DOWNLOADING and PROGRESS, and it ends with DOWNLOADED, CANCELLED or
 * ERROR. The worker consults cancelTimes between chunks; cancel intents fill that map on the main
 * thread.
 */
package com.telvazo.mp3viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on the worker thread, and
 * reports each step as a local broadcast that carries the extras it was given. CANCEL is handled
 * in onStartCommand so that it reaches a download already running.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.telvazo.mp3viral.FileDownloader.action.CANCEL";
  private static final String EXTRA = "com.telvazo.mp3viral.extra.";
  /**
   * When each uri was last cancelled: a download requested at or before that time stops.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // A cancel without a TIMESTAMP takes the current time, which stops every request for that
      // uri made up to this moment.
      cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
              intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled(Intent intent) {
    Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
    // Example: a request stamped 1000 and a cancel at 1500 stops it; a new request stamped 2000
    // runs, since 1500 is earlier. A request without a TIMESTAMP counts as 0, so any recorded
    // cancel for its uri stops it.
    return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }

  private void broadcast(Intent intent, String name) {
    Intent broadcast = new Intent("com.telvazo.mp3viral.FileDownloader.broadcast." + name);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request is copied, including the progress counts added later, so
    // receivers can tell which download a broadcast belongs to.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Cancel intents are queued here too by the super call in onStartCommand; their work is
    // already done.
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    // Written beside the target and renamed at the end, so no partial file stands at TO_PATH.
    File part = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part");
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
      // Any code other than 200 ends in ERROR, with the code in the message.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(getString(R.string.download_failed, fromUri, "HTTP " + connection.getResponseCode()));
      }
      // Keeps the media type without its parameters; for example, "audio/mpeg; charset=x" gives
      // "audio/mpeg".
      String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null && unacceptable.contains(type)) {
        throw new IOException(getString(R.string.unacceptable_type, fromUri, type));
      }
      long total = connection.getContentLengthLong();
      broadcast(intent, "DOWNLOADING");
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[8192];
        long done = 0;
        // Cancellation is checked after each read, so a chunk read after a cancel is not written.
        for (int n; (n = in.read(buffer)) > 0 && !isCancelled(intent); ) {
          out.write(buffer, 0, n);
          done += n;
          // The same intent gains the running counts, so each later broadcast, DOWNLOADED and
          // ERROR included, carries the last values.
          intent.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
          broadcast(intent, "PROGRESS");
        }
      }
      // Checked again because the loop also ends at the end of the stream; a cancel that arrives
      // at the very end still discards the file.
      if (isCancelled(intent)) {
        part.delete();
        broadcast(intent, "CANCELLED");
      } else if (part.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH")))) {
        broadcast(intent, "DOWNLOADED");
      } else {
        throw new IOException(getString(R.string.download_failed, fromUri, part.getPath()));
      }
    } catch (IOException e) {
      // Any partial file is removed; the message falls back to the exception's string when the
      // exception has no message.
      part.delete();
      intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
      broadcast(intent, "ERROR");
    }
  }
}
