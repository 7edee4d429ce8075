/*
 * Saves the in-memory map that AudioCacheService holds under FILENAME to the app file of that
 * name, running as a foreground IntentService. It reports SAVED or ERROR through a local broadcast
 * that carries the file name. When no map is registered under that name, the result is also ERROR.
 */
package com.telvazo.mp3viral;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Services started with startForegroundService must soon show a notification of their own.
   */
  static void showSavingNotification(Service service) {
    // The saver and the updater use the same notification id, so one notification stands for
    // whichever of them is running.
    service.startForeground(R.id.audio_cache_save_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Called in onCreate so it happens once per service instance, before the first intent is
    // handled.
    showSavingNotification(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String result = "ERROR";
    try {
      if (map != null) {
        map.write(getFileStreamPath(fileName));
        result = "SAVED";
      }
    } catch (IOException | JSONException e) {
      e.printStackTrace();
    }
    Intent broadcast = new Intent("com.telvazo.mp3viral.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.telvazo.mp3viral.extra.FILENAME", fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
