/*
 * Holds a playlist's metadata and tracks, and the tasks that produce one. PlaylistLoader reads or
 * writes the whole playlist as one UTF-8 JSON object in a file of the app's files dir.
 * PlaylistExpander fills a new playlist from parallel string arrays. Both share Task's state in a
 * volatile mode field: start moves it from PENDING to RUNNING, finish moves it from RUNNING to one
 * end state, and neither moves it after that, so a reused task keeps its first outcome. Another
 * thread may read that mode or, for the expander, cancel it mid-run.
 */
package com.telvazo.mp3viral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in the app's files dir;
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {
  /**
   * Every text field starts empty, so a playlist built by the constructor alone saves these fields
   * as empty strings.
   */
  public String id = "";
  public String title = "";
  public String description = "";
  public String author = "";
  public String imageUri = "";
  public String genre = "";
  public String sourceDir = "";
  public String files = "";
  public String sourceFile = "";
  public String sourceKey = "";
  /**
   * Final, so loaders and the expander add to this list rather than replace it.
   */
  public final List<AudioItem> tracks = new ArrayList<>();

  public Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  /**
   * The state of a load, save or expansion, which another thread may cancel.
   */
  abstract static class Task {
    /**
     * Volatile so that a cancel written on one thread is seen by the loop that checks it on
     * another.
     */
    public volatile PlaylistLoader.LoaderMode mode = PlaylistLoader.LoaderMode.PENDING;

    public boolean isPending() {
      return mode == PlaylistLoader.LoaderMode.PENDING;
    }

    public boolean isRunning() {
      return mode == PlaylistLoader.LoaderMode.RUNNING;
    }

    public boolean isCancelled() {
      return mode == PlaylistLoader.LoaderMode.CANCELLED || mode == PlaylistLoader.LoaderMode.STOPPED;
    }

    public boolean hasFailed() {
      return mode == PlaylistLoader.LoaderMode.FAILED;
    }

    /**
     * Only a pending task starts, so calling start again, or after cancel, leaves the mode as it
     * is.
     */
    void start() {
      if (isPending()) mode = PlaylistLoader.LoaderMode.RUNNING;
    }

    /**
     * Only a running task takes an end state. A task cancelled mid-run therefore stays CANCELLED
     * when its work ends, and a finished one keeps its first outcome.
     */
    void finish(PlaylistLoader.LoaderMode end) {
      if (isRunning()) mode = end;
    }
  }

  public static class PlaylistLoader extends Task {
    public enum LoaderMode { PENDING, RUNNING, FINISHED, FAILED, STOPPED, CANCELLED }

    /**
     * When the playlist was saved, in milliseconds.
     */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads filename from the app's files dir. The fields id, title, tracks and timestamp, and
     * every track's path, title, description and type, must be present, or the JSONException is
     * rethrown wrapped in an IOException. The other fields fall back to empty strings through
     * optString.
     */
    public void load(Context context, String filename) throws IOException {
      start();
      File file = context.getFileStreamPath(filename);
      try {
        // Checked up front so that a missing file fails with a FileNotFoundException naming its
        // path.
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
        loaded.description = json.optString("description");
        loaded.author = json.optString("author");
        loaded.imageUri = json.optString("imageUri");
        loaded.genre = json.optString("genre");
        loaded.sourceDir = json.optString("sourceDir");
        loaded.files = json.optString("files");
        loaded.sourceFile = json.optString("sourceFile");
        loaded.sourceKey = json.optString("sourceKey");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          loaded.tracks.add(new AudioItem(track.getString("path"), track.getString("title"),
                  track.getString("description"), track.getString("type")));
        }
        // timestamp and playlist change only after every field has parsed, so a failed load leaves
        // the previous playlist and time in place.
        timestamp = json.getLong("timestamp");
        playlist = loaded;
        finish(LoaderMode.FINISHED);
      } catch (IOException | JSONException e) {
        finish(LoaderMode.FAILED);
        // Callers see one exception type: an IOException passes through as it is, and a
        // JSONException is wrapped.
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
    }

    /**
     * Needs a playlist, either given to the constructor or set by an earlier successful load. The
     * JSON keys mirror the ones load reads, so a saved file loads back to the same fields and
     * tracks.
     */
    public void save(Context context, String filename) throws IOException {
      start();
      // Set before the write, so it changes even when the write then fails.
      timestamp = System.currentTimeMillis();
      try {
        JSONArray tracks = new JSONArray();
        for (AudioItem track : playlist.tracks) {
          tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
                  .put("description", track.description).put("type", track.type));
        }
        JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                .put("description", playlist.description).put("author", playlist.author)
                .put("imageUri", playlist.imageUri).put("genre", playlist.genre)
                .put("sourceDir", playlist.sourceDir).put("files", playlist.files)
                .put("sourceFile", playlist.sourceFile).put("sourceKey", playlist.sourceKey)
                .put("tracks", tracks).put("timestamp", timestamp);
        // Files.write with no options creates or truncates the file, so the earlier save is
        // replaced whole.
        Files.write(context.getFileStreamPath(filename).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        finish(LoaderMode.FINISHED);
      } catch (IOException | JSONException e) {
        finish(LoaderMode.FAILED);
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
    }

    /**
     * Returns the held playlist, which is null for a loader made without one until load succeeds.
     * The context is not used.
     */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }
  }

  /**
   * Builds a playlist with the given id and title, the fields set on the expander and one track
   * per entry of the string arrays.
   */
  public static class PlaylistExpander extends Task {
    public String description = "";
    public String author = "";
    public String imageUri = "";
    public String genre = "";
    public String sourceDir = "";
    public String files = "";
    public String sourceFile = "";
    public String sourceKey = "";
    private final Playlist playlist;

    public PlaylistExpander(String id, String title) {
      playlist = new Playlist(id, title);
    }

    /**
     * paths sets the track count, and the other three arrays must be at least as long. Each call
     * appends to the same playlist. A cancel from another thread stops the loop before the next
     * track: after 3 of 10 tracks, only those 3 are kept and the mode stays CANCELLED.
     */
    public PlaylistExpander expand(String[] paths, String[] titles, String[] descriptions, String[] trackTypes) {
      start();
      for (int i = 0; i < paths.length && !isCancelled(); i++) {
        playlist.tracks.add(new AudioItem(paths[i], titles[i], descriptions[i], trackTypes[i]));
      }
      finish(PlaylistLoader.LoaderMode.FINISHED);
      return this;
    }

    /**
     * Copies the expander's fields onto the playlist at call time, so they must be set before
     * build, and later changes are not seen. Every call returns the same instance.
     */
    public Playlist build() {
      playlist.description = description;
      playlist.author = author;
      playlist.imageUri = imageUri;
      playlist.genre = genre;
      playlist.sourceDir = sourceDir;
      playlist.files = files;
      playlist.sourceFile = sourceFile;
      playlist.sourceKey = sourceKey;
      return playlist;
    }

    public void cancel() {
      // Overrides any mode, unlike finish, so it also marks a pending or finished task cancelled.
      mode = PlaylistLoader.LoaderMode.CANCELLED;
    }
  }
}
