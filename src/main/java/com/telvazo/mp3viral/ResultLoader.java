/*
 * Downloads an .m3u file from the URL given as the first argument, in the background. Each
 * non-comment line becomes an audio track whose URI is resolved against the playlist's URL and
 * whose title comes from the #EXTINF line just above it. Error code and text are set in fields on
 * the worker thread and read in onPostExecute, which the task runs only after doInBackground
 * returns.
 */
package com.telvazo.mp3viral;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tracks of an .m3u playlist off the main thread. On the main thread it reports a
 * failure first, with code -1 when the file could not be read or -3 when it lists no track, then
 * the result.
 */
public class ResultLoader extends AsyncTask<String, Void, PlaylistResult> {
  public interface LoadListener {
    void onResult(PlaylistResult result);

    void onError(String errorText, int code);
  }

  private final Context context;
  private final LoadListener listener;
  private String errorText;
  private int errorCode;

  public ResultLoader(Context context, LoadListener listener) {
    // Keeps the application context, so the running task holds no reference to the caller's
    // Activity.
    this.context = context.getApplicationContext();
    this.listener = listener;
  }

  @Override
  protected PlaylistResult doInBackground(String... paths) {
    PlaylistResult result = new PlaylistResult();
    try {
      URL base = new URL(paths[0]);
      try (BufferedReader in = new BufferedReader(new InputStreamReader(base.openStream(), StandardCharsets.UTF_8))) {
        String title = null;
        for (String line; (line = in.readLine()) != null; ) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            // Takes the text after the first comma, so "#EXTINF:123,Song" gives "Song". The title
            // names only the next track line.
            title = line.substring(line.indexOf(',') + 1);
          } else if (!line.isEmpty() && !line.startsWith("#")) {
            String uri = new URL(base, line).toString();
            // Without a title the last path segment is used, which is b.mp3 in that example.
            result.tracks.add(new AudioItem(uri, title != null ? title : Uri.parse(uri).getLastPathSegment(), "", "audio"));
            title = null;
          }
        }
      }
      if (result.tracks.isEmpty()) {
        errorCode = -3;
        errorText = context.getString(R.string.playlist_empty, paths[0]);
      }
    } catch (IOException e) {
      // MalformedURLException is an IOException too, so a bad first URL also yields -1. Tracks
      // read before a failure stay in the result.
      errorCode = -1;
      errorText = context.getString(R.string.unable_to_read_playlist, paths[0]);
    }
    return result;
  }

  @Override
  protected void onPostExecute(PlaylistResult result) {
    // errorCode stays 0 unless a failure set it, so a successful read skips onError.
    if (errorCode != 0) {
      listener.onError(errorText, errorCode);
    }
    listener.onResult(result);
  }
}
