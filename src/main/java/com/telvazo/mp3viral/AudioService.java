/*
 * A started, unbound service that plays one file at a time with MediaPlayer. Each PLAY intent
 * replaces the current player, but only if the named cache map holds the uri as downloaded. The
 * service stops itself when a command leaves no player and when a track completes, and onDestroy
 * releases the player. The static playlist is shared with the player screen, which reads its
 * title.
 */
package com.telvazo.mp3viral;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays downloaded tracks. The playlist managers hand it the playlist they loaded or expanded.
 */
public class AudioService extends Service {
  static final String ACTION_PLAY = "com.telvazo.mp3viral.AudioService.action.PLAY";
  private static final String EXTRA_FROM_URI = "com.telvazo.mp3viral.extra.FROM_URI";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telvazo.mp3viral.extra.AUDIO_CACHE_FILENAME";
  /**
   * Volatile, so a playlist stored on one thread is seen by readers on another.
   */
  private static volatile Playlist playlist;
  private MediaPlayer player;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }

  static Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Plays the file that the cache saved under cacheFileName holds for the track's uri.
   */
  static Intent createPlayIntent(Context context, String fromUri, String cacheFileName) {
    return new Intent(ACTION_PLAY, null, context, AudioService.class)
            .putExtra(EXTRA_FROM_URI, fromUri)
            .putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
      AudioCacheMap cache = AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      if (cache != null && cache.isDownloaded(fromUri)) {
        play(cache.getPath(fromUri));
      }
    }
    // This covers a null intent, another action, an uncached track and a failed play, none of
    // which leave a player behind.
    if (player == null) {
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  private void play(String path) {
    release();
    player = new MediaPlayer();
    player.setOnCompletionListener(mp -> stopSelf());
    try {
      player.setDataSource(path);
      player.prepare();
      player.start();
    } catch (IOException | RuntimeException e) {
      // Any failure frees the player, so the check in onStartCommand then stops the service.
      release();
    }
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onDestroy() {
    release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
