/*
 * Loads a saved cache map on the worker thread of an IntentService. It parses the JSON file, hands
 * the map to AudioCacheService under the same file name, then sends a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE flag is not read here; it is only
 * passed through to whoever receives the broadcast.
 */
package com.telvazo.mp3viral;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.nio.file.NoSuchFileException;

/**
 * Reads the map saved under FILENAME, registers it with AudioCacheService and says how that went.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
    String result = "LOADED";
    try {
      AudioCacheService.setCacheMap(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
    } catch (NoSuchFileException e) {
      // NoSuchFileException is an IOException, so its catch has to come before the general one for
      // a missing file to be told apart from other failures.
      result = "FILE_NOT_FOUND";
    } catch (IOException | JSONException | IllegalArgumentException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.telvazo.mp3viral.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.telvazo.mp3viral.extra.FILENAME", fileName);
    broadcast.putExtra("com.telvazo.mp3viral.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.telvazo.mp3viral.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
