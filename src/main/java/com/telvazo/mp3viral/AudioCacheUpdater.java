/*
 * Runs on an IntentService worker under the saving notification. It prefers the map
 * AudioCacheService already holds for the file, so unsaved changes are kept; otherwise it reads
 * the file, or starts a new empty map when there is none. The changed map is written back, and the
 * SAVED or ERROR broadcast repeats every extra of the request.
 */
package com.telvazo.mp3viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the item KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is then saved.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.showSavingNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped without a broadcast.
    if (!"com.telvazo.mp3viral.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    String fileName = intent.getStringExtra("com.telvazo.mp3viral.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.telvazo.mp3viral.extra.KEY");
    File file = getFileStreamPath(fileName);
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
      if (map == null) {
        map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
      }
      map.setPath(key, intent.getStringExtra("com.telvazo.mp3viral.extra.PATH"));
      // Marked purgeable, so once the map outgrows its capacity this download can be removed
      // together with its file.
      map.setDeleteIfNotUsed(key, true);
      // Status is set last, so a status listener already sees the path in place.
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      map.write(file);
    } catch (IOException | JSONException | IllegalArgumentException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.telvazo.mp3viral.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
