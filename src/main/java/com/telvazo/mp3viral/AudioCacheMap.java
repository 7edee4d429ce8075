/*
 * Items are created on first use by item(), which may trigger a purge, while plain reads go
 * through getItem and never add anything. Most methods lock on the map itself. Status changes go
 * to statusListener and the outcomes of purges go to deleteListener, both called outside the lock.
 * write and read walk the items in iteration order, so the recency order survives a save and a
 * load.
 */
package com.telvazo.mp3viral;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Maps each uri to its CacheItem, least recently used first, and is saved as a JSON array of its
 * items. Beyond its capacity, items marked deleteIfNotUsed are purged together with their files.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String fromUri, String toPath, boolean success);
  }

  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  AudioCacheApi.StatusListener statusListener;
  DeleteListener deleteListener;
  private final int capacity;
  /**
   * Access order is on, so get and put move a key to the end, while containsKey leaves the order
   * alone.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /**
   * Example: with capacity 3 and three items held, adding a fourth asks purgeItems to drop one.
   * The new item has deleteIfNotUsed false, so it is never the one removed. If no item is marked,
   * the map simply stays above capacity.
   */
  private CacheItem item(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem(uri);
      items.put(uri, item);
      if (items.size() > capacity) {
        purgeItems("", items.size() - capacity);
      }
    }
    return item;
  }

  public synchronized boolean contains(String uri) {
    return items.containsKey(uri);
  }

  /**
   * An unknown uri gets a fresh empty item that is not added, so callers can read its NONE status
   * and empty path without growing the map.
   */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item : CacheItem.empty();
  }

  public CacheItem.CacheStatus getStatus(String uri) {
    return getItem(uri).status;
  }

  /**
   * The lock covers only the write; the listener is called after the lock is released.
   */
  public void setStatus(String uri, CacheItem.CacheStatus status) {
    synchronized (this) {
      item(uri).status = status;
    }
    if (statusListener != null) {
      statusListener.onStatusChanged(uri, status);
    }
  }

  /**
   * Progress is stored first so a status listener already sees it.
   */
  public void setDownloadProgress(String uri, int progress, CacheItem.CacheStatus status) {
    synchronized (this) {
      item(uri).progress = progress;
    }
    setStatus(uri, status);
  }

  public synchronized void setDeleteIfNotUsed(String uri, boolean deleteIfNotUsed) {
    item(uri).deleteIfNotUsed = deleteIfNotUsed;
  }

  /**
   * True while the item's file is there and no download of it is under way or has failed.
   */
  public boolean isDownloaded(String uri) {
    CacheItem item = getItem(uri);
    return (item.status == CacheItem.CacheStatus.DOWNLOADED || item.status == CacheItem.CacheStatus.READY)
            && !item.path.isEmpty() && new File(item.path).exists();
  }

  public String getPath(String uri) {
    return getItem(uri).path;
  }

  public synchronized void setPath(String uri, String path) {
    item(uri).path = path;
  }

  /**
   * A path in the cache directory named after the uri's last segment, numbered when a file or
   * another item already has that name.
   */
  public String createPath(String uri) {
    String name = Uri.parse(uri).getLastPathSegment();
    if (name == null || name.isEmpty()) name = "audio";
    String directory = getDirectory();
    File file = new File(directory, name);
    // Example: for .../song.mp3, if song.mp3 exists the loop tries 1_song.mp3, then 2_song.mp3,
    // until neither a file nor an item's path matches.
    for (int i = 1; file.exists() || !getUriForPath(file.getPath()).isEmpty(); i++) {
      file = new File(directory, i + "_" + name);
    }
    return file.getPath();
  }

  public String getDirectory() {
    return AudioApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
  }

  /**
   * A linear scan over all items; the empty string means no item has that path.
   */
  public synchronized String getUriForPath(String path) {
    for (CacheItem item : items.values()) {
      if (item.path.equals(path)) return item.uri;
    }
    return "";
  }

  /**
   * Adds the other map's items; where both hold a uri, the other's item wins.
   */
  public synchronized void merge(AudioCacheMap other) {
    synchronized (other) {
      // putAll counts as access, so the merged items become the most recently used. No purge runs
      // here, even if the capacity is exceeded.
      items.putAll(other.items);
    }
  }

  /**
   * Removes up to purgeItemCount of the least recently used items marked deleteIfNotUsed, except
   * the one whose file has the given name, and deletes their files.
   */
  public synchronized void purgeItems(String filename, int purgeItemCount) {
    // Only the file name is compared, so an item with that name in any directory is spared; an
    // empty filename spares none.
    String keep = new File(filename).getName();
    Iterator<CacheItem> it = items.values().iterator();
    while (purgeItemCount > 0 && it.hasNext()) {
      final CacheItem item = it.next();
      if (item.deleteIfNotUsed && (keep.isEmpty() || !new File(item.path).getName().equals(keep))) {
        // Removing through the iterator keeps the loop valid. The file is deleted off the calling
        // thread, and deleteListener hears the outcome later.
        it.remove();
        purgeItemCount--;
        new FileDeleteTask(deleted -> {
          if (deleteListener != null) deleteListener.onDeleted(item.uri, item.path, deleted);
        }).execute(item.path);
      }
    }
  }

  /**
   * Each item becomes an object holding its uri, path, status name, progress and deleteIfNotUsed,
   * in recency order.
   */
  synchronized void write(File file) throws IOException, JSONException {
    JSONArray array = new JSONArray();
    for (CacheItem item : items.values()) {
      array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
              .put("status", item.status.name()).put("progress", item.progress)
              .put("deleteIfNotUsed", item.deleteIfNotUsed));
    }
    Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Items go straight into the map without passing through item(), so a file holding more items
   * than the capacity is loaded whole, with no purge and no listeners. A missing key raises
   * JSONException, and an unknown status name raises IllegalArgumentException.
   */
  static AudioCacheMap read(File file) throws IOException, JSONException {
    JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
    for (int i = 0; i < array.length(); i++) {
      JSONObject json = array.getJSONObject(i);
      CacheItem item = new CacheItem(json.getString("uri"));
      item.path = json.getString("path");
      item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
      item.progress = json.getInt("progress");
      item.deleteIfNotUsed = json.getBoolean("deleteIfNotUsed");
      map.items.put(item.uri, item);
    }
    return map;
  }
}
