/*
 * Keeps an in-memory audio cache (an AudioCacheMap keyed by source URI, backed by a named cache
 * file) and coordinates the helper services that download files and that load, save and update
 * cache files. A request comes in through the AudioCacheApi methods or an onStartCommand action,
 * and the matching helper is started with an intent. That helper's result comes back as a local
 * broadcast to one of four inner receivers, which update currentCache and send AudioCache.*
 * broadcasts for the rest of the app. Named maps are shared through the static cacheMaps registry,
 * so the saver can find a map from just its name. savingFileName and loadingFileName stop
 * duplicate saves and loads, pendingDownloads and downloadCount decide when the foreground
 * download notification ends, and lastChangeTime and lastSaveTime decide whether a save is needed.
 * onCreate must run first, because it sets localBroadcastManager, which every broadcast method
 * uses.
 */
package com.telvazo.mp3viral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Name of the cache file that currentCache belongs to. It is empty until a file is chosen, and
   * the receivers compare each broadcast's AUDIO_CACHE_FILENAME or FILENAME extra against it to
   * tell whether a result is for the current cache.
   */
  private String currentFileName = "";
  /**
   * Name handed to the loader by startLoad; it is reset to "" when that load reports LOADED,
   * CANCELLED, FILE_NOT_FOUND or ERROR, and in onCreate and onDestroy.
   */
  private String loadingFileName;
  /**
   * Name of the save in flight, set by startSaving and cleared by the saver receiver; only results
   * carrying this exact name are acted on.
   */
  private String savingFileName;
  /**
   * A load to run once the current save reports back; each saver result starts it and clears it,
   * and startLoad clears it when it starts that same name.
   */
  private String pendingLoadFileName = "";
  /**
   * Number of startDownloadForeground calls not yet matched by finishDownload; the foreground
   * notification stays up while it is above zero.
   */
  private int downloadCount;
  /**
   * Equals the saveStartTime of the last save that reported SAVED, so it is compared against
   * lastChangeTime on the same clock.
   */
  private long lastSaveTime;
  private long saveStartTime;
  /**
   * Set by markChanged on every status change and after each load or merge.
   */
  private long lastChangeTime;
  /**
   * URIs whose download results this service counts toward downloadCount; kept null rather than
   * empty, so a null check is enough to mean "no pending downloads".
   */
  private Set<String> pendingDownloads;
  /**
   * Static so that maps outlive a single service instance and can be looked up by file name from
   * separate components, such as the saver started with only a FILENAME extra. Created lazily by
   * setCacheMap and never set back to null here.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * All four receivers are registered in onCreate and unregistered and nulled in onDestroy; the
   * null checks there stop a second registration.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  /**
   * Built once and reused, so each progress update rewrites the same notification instead of
   * creating a new one.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * The capacity of every AudioCacheMap made in this class.
   */
  static int getCacheSize() {
    return 1024;
  }

  /**
   * Each call raises downloadCount and posts the same notification id as the foreground
   * notification, so concurrent downloads share one notification. Every call must later be matched
   * by a finishDownload call, or the service never leaves the foreground.
   */
  private void startDownloadForeground(Notification notification) {
    downloadCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  private void markChanged() {
    lastChangeTime = System.currentTimeMillis();
  }

  /**
   * Uses the save's start time rather than the current time, so a status change that arrives while
   * the saver is writing still counts as unsaved. For example, a save starts at 1000, a change is
   * marked at 1005 and SAVED arrives at 1010; lastSaveTime becomes 1000, which is below 1005, so
   * saveIfChanged saves again.
   */
  private void markSaved() {
    lastSaveTime = saveStartTime;
  }

  /**
   * Used when a download finished for a cache file that is no longer current, so that
   * AudioCacheUpdater can record the URI and path in that file instead of in currentCache. The
   * call does nothing if any of the three strings is null or empty, and its result comes back to
   * AudioCacheUpdaterReceiver.
   */
  private void startUpdaterForDownload(String fileName, String fromUri, String toPath, Intent autoplayIntent) {
    if (fileName == null || fileName.isEmpty()) return;
    if (fromUri == null || fromUri.isEmpty()) return;
    if (toPath == null || toPath.isEmpty()) return;

    Intent updateIntent = new Intent("com.telvazo.mp3viral.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
    if (autoplayIntent != null) {
      // Copies every extra of the downloader's broadcast, including AUTOPLAY and AUTOPLAY_INTENT,
      // so the updater's SAVED result can still trigger autoplay. The three putExtra calls that
      // follow overwrite any copied extras with the same names.
      updateIntent.putExtras(autoplayIntent.getExtras());
    }
    updateIntent.putExtra("com.telvazo.mp3viral.extra.AUDIO_CACHE_FILENAME", fileName);
    updateIntent.putExtra("com.telvazo.mp3viral.extra.KEY", fromUri);
    updateIntent.putExtra("com.telvazo.mp3viral.extra.PATH", toPath);
    ContextCompat.startForegroundService(this, updateIntent);
  }

  /**
   * A null cache removes the entry for that name, and an empty or null name is ignored.
   * Registering a map under a name replaces any map already registered under it.
   */
  public static void setCacheMap(String fileName, AudioCacheMap cache) {
    if (fileName == null || fileName.length() <= 0) return;
    if (cacheMaps == null) {
      cacheMaps = new ConcurrentHashMap<>();
    }
    if (cacheMaps != null) {
      if (cache != null) {
        cacheMaps.put(fileName, cache);
      } else {
        cacheMaps.remove(fileName);
      }
    }
  }

  /**
   * Returns null for an empty name, before any map has been registered, or when no map exists
   * under that name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    if (fileName == null || fileName.length() <= 0) return null;
    if (cacheMaps == null) return null;
    return cacheMaps.get(fileName);
  }

  /**
   * Records the flag in the private "AudioCacheService" preferences under "notfound_" plus the
   * file name. mergeCacheFile reads this flag so it does not ask the loader for that file again.
   * apply() commits the edit in memory at once and writes it to disk in the background.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName == null || fileName.length() <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
    if (prefs == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) return;
    editor.putBoolean("notfound_" + fileName, true);
    editor.apply();
  }

  /**
   * The save intent carries only the file name, so the map is registered under that name first for
   * the saver to find. Asking to save the name already being saved does nothing. A different name
   * replaces savingFileName, so any later result for the earlier save is ignored by the saver
   * receiver.
   */
  private void startSaving(String fileName, AudioCacheMap cacheToSave) {
    if (fileName == null || fileName.length() <= 0) return;
    if (cacheToSave == null) return;
    if (fileName.equals(savingFileName)) return;
    Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    setCacheMap(fileName, cacheToSave);
    saveIntent.putExtra("com.telvazo.mp3viral.extra.FILENAME", fileName);
    savingFileName = fileName; // Try to prevent firing multiple saves at once
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, saveIntent);
  }

  /**
   * If no map is registered under filename, an empty one is created, registered and filled by an
   * asynchronous load. Otherwise the registered map is reused and given this service's listeners,
   * and when preserveLoadedData is set and it is a different object, the entries of the outgoing
   * map are merged into it. In both cases filename becomes currentFileName.
   */
  private void switchCache(String filename, boolean preserveLoadedData) {
    AudioCacheMap newCache = getCacheMap(filename);

    if (newCache == null) {
      currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
      currentCache.statusListener = statusListener;
      setCacheMap(filename, currentCache);
      startLoad(filename);
    } else {
      newCache.deleteListener = deleteListener;
      newCache.statusListener = statusListener;
      // Merging a map into itself is skipped by the identity check, so this only runs when the
      // registered map and the outgoing one are different objects.
      if (preserveLoadedData && currentCache != null && newCache != currentCache) {
        newCache.merge(currentCache);
      }
      currentCache = newCache;
    }

    currentFileName = filename;
  }

  /**
   * Handles a merge-only load. The map registered under filename takes in the current entries and
   * then becomes currentCache under currentFileName's name. After that the source file is deleted,
   * flagged as not found and removed from the registry. The method returns false, and changes
   * nothing, for an empty name, the current file's name, or a name with no registered map.
   */
  private boolean mergeAndDelete(String filename) {
    if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) return false;

    AudioCacheMap deleteCache = getCacheMap(filename);
    if (deleteCache == null) return false;

    if (deleteCache != null) {
      deleteCache.deleteListener = deleteListener;
      deleteCache.statusListener = statusListener;
      if (deleteCache != currentCache && currentCache != null) {
        deleteCache.merge(currentCache);
      }
      currentCache = deleteCache;
      setCacheMap(currentFileName, currentCache);
    }

    // getFileStreamPath resolves the name inside the app's private files directory, which is where
    // the cache files are looked up by name.
    File deleteFile = getFileStreamPath(filename);
    final String deleteFilePath = deleteFile.getAbsolutePath();
    if (deleteFile.exists()) {
      // Runs asynchronously, and its result is ignored; the registry entry and the not-found flag
      // are changed whether or not the file is actually removed.
      new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
        @Override
        public void onComplete(boolean deleted) {
        }
      }).execute(deleteFilePath);
    }
    // Flagging the file means a later mergeCacheFile call for the same name returns early instead
    // of loading it again.
    markNotFound(this, filename);
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      cacheMaps.remove(filename);
    }

    return true;
  }

  /**
   * Saves the current map under the given name, which can differ from currentFileName when a
   * SAVE_CACHE intent names another file.
   */
  private void saveCache(String filename) {
    startSaving(filename, currentCache);
  }

  /**
   * Saves only when a status change happened after the last save that ended in SAVED started.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaving(currentFileName, currentCache);
    }
  }

  /**
   * Reports a request that needed no download because the file already exists at existingPath.
   */
  private void broadcastAlreadyInCache(String fromUri, String existingPath) {
    Intent intent = new Intent();
    intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telvazo.mp3viral.extra.FROM_URI", fromUri);
    intent.putExtra("com.telvazo.mp3viral.extra.TO_PATH", existingPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Takes the part after the last '/' and only falls back to '\\' when there is no '/'. For
   * example, "a/b/song.mp3" gives "song.mp3", "x\\y.mp3" gives "y.mp3", a name with no separator
   * comes back unchanged, and null gives "".
   */
  private static String getFileName(String path) {
    if (path == null) return "";
    int pos = path.lastIndexOf('/');
    if (pos < 0) {
      pos = path.lastIndexOf( '\\');
    }
    if (pos >= 0) {
      path = path.substring(pos + 1);
    }
    return path;
  }

  /**
   * Times are in milliseconds. A change in the same millisecond as the start of the last save counts
   * as saved.
   */
  private boolean hasChangedSinceSave() { return lastChangeTime > lastSaveTime; }

  /**
   * Channel id "audio_cache" must match the channel created in onCreate for Android O and later.
   * The notification is ongoing and alerts only once, so repeated progress updates do not make a
   * sound again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * ArraySet keeps no duplicates, so adding a URI that is already pending leaves a single entry.
   */
  private void addPending(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  private void removePending(String fromUri) {
    if (pendingDownloads == null) return;
    pendingDownloads.remove(fromUri);
    // Drops the set once it is empty, which keeps the rule that pendingDownloads is either null or
    // non-empty.
    if (pendingDownloads.isEmpty()) {
      pendingDownloads = null;
    }
  }

  final boolean isPendingDownload(String fromUri) {
    // Returns false for a null URI and while no downloads are pending.
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  /**
   * Clamps the count at zero, so extra calls cannot push it negative. Only when the last counted
   * download ends does the service save changed state and call stopForeground(true), which also
   * removes the notification.
   */
  private void finishDownload() {
    downloadCount--;
    if (downloadCount <= 0) {
      downloadCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telvazo.mp3viral.extra.FROM_URI", fromUri);
    intent.putExtra("com.telvazo.mp3viral.extra.TO_PATH", toPath);
    // Every AudioCache.* broadcast here carries CATEGORY_DEFAULT, so a receiver's filter must add
    // that category to match it.
    localBroadcastManager.sendBroadcast(intent);
  }

  final void startLoad(String loadFileName) {
    if (loadFileName == null || loadFileName.length() <= 0) return;
    if (loadFileName.equals(loadingFileName)) return;
    Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    loadIntent.putExtra("com.telvazo.mp3viral.extra.FILENAME", loadFileName);
    loadingFileName = loadFileName; // Try to prevent loading the same file more than once at a time
    startService(loadIntent);
    if (loadFileName.equals(pendingLoadFileName)) {
      pendingLoadFileName = "";
    }
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telvazo.mp3viral.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telvazo.mp3viral.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Callers pass a URI as fileName, so the FILE extra holds the URI of the item that failed,
   * together with a localized message.
   */
  final void broadcastErrorFor(String fileName, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telvazo.mp3viral.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.telvazo.mp3viral.extra.FILE", fileName);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Generic error with an empty FILE extra and no ERROR_MESSAGE extra.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telvazo.mp3viral.extra.FILE", "");
    localBroadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telvazo.mp3viral.extra.FROM_URI", fromUri);
    intent.putExtra("com.telvazo.mp3viral.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Passed to every map this service creates and reattached on each cache switch. The map calls it
   * after deleting an item's file, and a failure is reported as an ERROR broadcast naming the
   * path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(String fromUri, String toPath, boolean success) {
      if (success) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };

  /**
   * Java runs field initializers in textual order, so this line must stay below deleteListener;
   * above it, the map would receive null. statusListener is declared later, so it is attached in
   * onCreate instead.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteListener);

  /**
   * Every status change marks the cache as changed, so the next saveIfChanged writes it. It is
   * then sent as a STATUS_CHANGE broadcast holding the enum constant's name, and finally forwarded
   * to externalStatusListener when that is set.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
      markChanged();
      Intent intent = new Intent();
      intent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.telvazo.mp3viral.extra.STATUS", status.name());
      intent.putExtra("com.telvazo.mp3viral.extra.FILE", fileName);
      localBroadcastManager.sendBroadcast(intent);
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(fileName, status);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder around this service, which gives bound clients access
    // to this instance's AudioCacheApi methods.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks Android to call onRebind, rather than onBind, when clients bind again
    // after all of them have unbound.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
    // Notification channels exist only on Android O and later. This one uses low importance and is
    // hidden on the lock screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
              "audio_cache",
              this.getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the shared EMPTY map with a fresh one, so the status listener
    // below is attached to a map owned by this service.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getCacheSize(), deleteListener);
    }
    currentCache.statusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telvazo.mp3viral.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.telvazo.mp3viral.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.telvazo.mp3viral.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.telvazo.mp3viral.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.telvazo.mp3viral.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telvazo.mp3viral.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.telvazo.mp3viral.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.telvazo.mp3viral.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(saverReceiver, filter);
        // The saver and loader guards start out empty, which means no save or load is in flight.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telvazo.mp3viral.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.telvazo.mp3viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.telvazo.mp3viral.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.telvazo.mp3viral.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.telvazo.mp3viral.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.telvazo.mp3viral.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.telvazo.mp3viral.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        this.localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no broadcast is handled after the maps' listeners are
    // detached below.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Any save started here runs in the saver service with the map published in cacheMaps, but its
    // result is not observed, because the saver receiver is already gone.
    saveIfChanged();
    if (currentCache != null) {
      // The map may still be held in the static registry, so its listeners are cleared to stop it
      // calling back into this destroyed instance.
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  /**
   * Dispatches on the intent's action. START and SET_ITEM only keep the service started.
   * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when FILENAME is missing or empty.
   * DOWNLOAD and DELETE forward their extras to the matching API methods. START_NOT_STICKY means
   * Android does not restart the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.telvazo.mp3viral.AudioCache.action.START")) {
    } else if (action.equals("com.telvazo.mp3viral.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      // Without ONLY_IF_CHANGED, or with it set to false, the save always starts; with it set to
      // true, the save starts only when hasChangedSinceSave is true.
      if (!intent.getBooleanExtra("com.telvazo.mp3viral.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.telvazo.mp3viral.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        fileName = currentFileName;
      }
      startLoad(fileName);
    } else if (action.equals("com.telvazo.mp3viral.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.telvazo.mp3viral.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.telvazo.mp3viral.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.telvazo.mp3viral.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.telvazo.mp3viral.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.telvazo.mp3viral.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.FROM_URI");

      // The FROM_URI extra is used as the key of the item whose downloaded file is deleted.
      deleteDownload(fromUri);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Turns FileDownloader broadcasts into cache status changes. A broadcast is handled when it
   * names the current cache file, or else when the current map already holds the URI. DOWNLOADED
   * results for other cache files are handed on to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFileName = intent.getStringExtra("com.telvazo.mp3viral.extra.AUDIO_CACHE_FILENAME");
      // False when the extra is missing, so such a broadcast is handled only if the current map
      // already holds the URI.
      boolean forCurrentCache = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

      // DOWNLOADING
      if ("com.telvazo.mp3viral.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (forCurrentCache || currentCache.contains(fromUri)) {
          String toPath = intent.getStringExtra("com.telvazo.mp3viral.extra.TO_PATH");
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
          // Also covers downloads not started through download(), so the finished, cancelled and
          // error branches below treat the URI as this service's own download.
          addPending(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.telvazo.mp3viral.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.telvazo.mp3viral.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }

      // DOWNLOADED
      if ("com.telvazo.mp3viral.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (forCurrentCache || currentCache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.telvazo.mp3viral.extra.TO_PATH");
            // A freshly downloaded file is marked deleteIfNotUsed; deleteDownload clears this flag
            // again.
            currentCache.setDeleteIfNotUsed(fromUri, true);
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            boolean shouldAutoplay = intent.getBooleanExtra("com.telvazo.mp3viral.extra.AUTOPLAY", false);
            if (shouldAutoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.telvazo.mp3viral.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Must be read before removePending, which clears the very entry that
            // isPendingDownload checks.
            boolean fromService = forCurrentCache || isPendingDownload(fromUri);
            removePending(fromUri);
            broadcastDownloaded(fromUri, toPath);
            if (fromService) {
              finishDownload();
            }
          }
          // Also runs for a broadcast with no cache file name; startUpdaterForDownload then
          // returns without doing anything.
          if (!forCurrentCache) {
            String toPath = intent.getStringExtra("com.telvazo.mp3viral.extra.TO_PATH");
            startUpdaterForDownload(audioCacheFileName, fromUri, toPath, intent);
          }
        }
        return;
      }

      // PROGRESS
      if ("com.telvazo.mp3viral.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (forCurrentCache || currentCache.contains(fromUri)) {
          long progressBytes = intent.getLongExtra("com.telvazo.mp3viral.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.telvazo.mp3viral.extra.TOTAL_BYTES", 0);
          String toPath = intent.getStringExtra("com.telvazo.mp3viral.extra.TO_PATH");
          // The notification shows only the last path segment of the target file, as given by
          // getFileName.
          String fileName = toPath != null ? getFileName(toPath) : "";
          Notification notification = getNotificationBuilder()
                  .setContentText(fileName)
                  .setProgress((int)totalBytes, (int)progressBytes, false)
                  .build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }

      // CANCELLED
      if ("com.telvazo.mp3viral.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (forCurrentCache || currentCache.contains(fromUri)) {
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
          // Only downloads counted by this service release a downloadCount slot; the status is set
          // either way.
          if (forCurrentCache || isPendingDownload(fromUri)) {
            removePending(fromUri);
            finishDownload();
          }
        }
        return;
      }

      // ERROR
      if ("com.telvazo.mp3viral.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.FROM_URI");
        if (fromUri == null || fromUri.length() <= 0) return;
        if (forCurrentCache || currentCache.contains(fromUri)) {
          currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
          String errorMessage = intent.getStringExtra("com.telvazo.mp3viral.extra.ERROR_MESSAGE");
          // A non-empty ERROR_MESSAGE is passed on without a FILE extra; otherwise the generic
          // error broadcast is sent.
          if (errorMessage != null && errorMessage.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.telvazo.mp3viral.extra.ERROR_MESSAGE", errorMessage);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }
          if (forCurrentCache || isPendingDownload(fromUri)) {
            removePending(fromUri);
            finishDownload();
          }
        }
        return;
      }
    }
  }

  /**
   * Handles loader results for two kinds of request: a normal load of the current file, started by
   * startLoad, and a merge-only load, started by mergeCacheFile with MERGE_AND_DELETE set.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // LOADED
      if ("com.telvazo.mp3viral.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.telvazo.mp3viral.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            // Only a merge that actually took place marks the cache as changed and announces the
            // load, so the merged data is saved later.
            boolean deleted = mergeAndDelete(filename);
            if (deleted) {
              markChanged();
              broadcastLoaded(filename);
            }
          } else {
            // A load result for a file that is no longer current is ignored.
            if (filename.equals(currentFileName)) {
              // switchCache takes whatever map is now registered under filename, and if it differs
              // from the outgoing map, merges in the entries added while the load was running.
              switchCache(filename, true);
              if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
              }
              // Loaded and merged data counts as unsaved, so the next saveIfChanged writes it
              // back.
              markChanged();
              broadcastLoaded(filename);
              loadingFileName = "";
            }
          }
        }
        return;
      }

      // CANCELLED
      if ("com.telvazo.mp3viral.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
        // Only the load named by loadingFileName is reported; results for other names are ignored.
        if (filename == null || !filename.equals(loadingFileName)) return;
        broadcastCancelled(filename);
        loadingFileName = "";
        return;
      }

      // FILE_NOT_FOUND
      if ("com.telvazo.mp3viral.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telvazo.mp3viral.extra.MERGE_AND_DELETE", false);
        // A missing merge source is flagged so mergeCacheFile skips it from now on; markNotFound
        // ignores a null name.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
        return;
      }

      // ERROR
      if ("com.telvazo.mp3viral.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telvazo.mp3viral.extra.MERGE_AND_DELETE", false);
        // Merge-only loads fail without any broadcast; only the active normal load reports an
        // error.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
        return;
      }
    }
  }

  /**
   * Handles results from the save started by startSaving; the name check at the start of each
   * branch ignores results for any save other than the latest one. Each branch finishes by
   * starting pendingLoadFileName when it is set.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // SAVED
      if ("com.telvazo.mp3viral.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
        if (filename == null || !filename.equals(savingFileName)) return;
        // Only SAVED advances lastSaveTime. After CANCELLED or ERROR, the changes stay unsaved, so
        // the next saveIfChanged tries again.
        markSaved();
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.telvazo.mp3viral.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.telvazo.mp3viral.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(savedIntent);
        savingFileName = ""; // No longer saving so it's ok to save again
        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
          startLoad(pendingLoadFileName);
          pendingLoadFileName = "";
        }
        return;
      }

      // CANCELLED
      if ("com.telvazo.mp3viral.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
        if (filename == null || !filename.equals(savingFileName)) return;
        broadcastCancelled(filename);
        savingFileName = ""; // No longer saving so it's ok to save again
        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
          startLoad(pendingLoadFileName);
          pendingLoadFileName = "";
        }
        return;
      }

      // ERROR
      if ("com.telvazo.mp3viral.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.telvazo.mp3viral.extra.FILENAME");
        if (filename == null || !filename.equals(savingFileName)) return;
        broadcastError();
        savingFileName = ""; // No longer saving so it's ok to save again
        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
          startLoad(pendingLoadFileName);
          pendingLoadFileName = "";
        }
        return;
      }

    }
  }

  /**
   * Handles AudioCacheUpdater results for downloads that finished while another cache file was
   * current; the KEY extra holds the URI. A downloadCount slot is released only for URIs this
   * service counts as pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.telvazo.mp3viral.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.KEY");
        if (fromUri == null || fromUri.length() <= 0) return;
        String path = intent.getStringExtra("com.telvazo.mp3viral.extra.PATH");
        boolean shouldAutoplay = intent.getBooleanExtra("com.telvazo.mp3viral.extra.AUTOPLAY", false);
        if (shouldAutoplay) {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.telvazo.mp3viral.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null) {
            try {
              autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) { }
          }
        }
        boolean fromService = isPendingDownload(fromUri);
        if (fromService) {
          removePending(fromUri);
          // DOWNLOADED is broadcast in both branches; being counted as pending only decides
          // whether a download slot is released.
          broadcastDownloaded(fromUri, path);
          finishDownload();
        } else {
          broadcastDownloaded(fromUri, path);
        }
        return;
      }
      // Cancelled and failed updates send no broadcast and only release the pending slot.
      if ("com.telvazo.mp3viral.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            removePending(fromUri);
            finishDownload();
          }
        }
        return;
      }
      if ("com.telvazo.mp3viral.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.telvazo.mp3viral.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            removePending(fromUri);
            finishDownload();
          }
        }
        return;
      }
    }
  }

  /**
   * Asks the loader to read another cache file in merge-only mode; the LOADED result is then
   * passed to mergeAndDelete. Names flagged as not found, and the current file's name, are
   * skipped. loadingFileName is not set here, so a merge never blocks, or is blocked by, a normal
   * load.
   */
  @Override
  public final void mergeCacheFile(String fileNameToMerge) {
    if (fileNameToMerge.length() <= 0) return;
    boolean notFound = false;
    if (fileNameToMerge.length() > 0) {
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        notFound = prefs.getBoolean("notfound_" + fileNameToMerge, false);
      }
    }
    if (notFound || fileNameToMerge.equals(currentFileName)) return;
    Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    loadIntent.putExtra("com.telvazo.mp3viral.extra.FILENAME", fileNameToMerge);
    loadIntent.putExtra("com.telvazo.mp3viral.extra.MERGE_AND_DELETE", true);
    startService(loadIntent);
  }

  @Override
  public final void setCacheFile(String newFileName) {
    if (newFileName.length() <= 0) return;
    if (currentCache != null) {
      if (newFileName.equals(currentFileName)) return;
      if (currentFileName == null || currentFileName.length() <= 0) {
        switchCache(newFileName, true);
        return;
      }
      setCacheMap(currentFileName, currentCache);
      saveCache(currentFileName);
    }
    // After onDestroy has cleared currentCache, this step still runs; switchCache then reuses the
    // registered map or creates a new one and starts a load.
    switchCache(newFileName, false);
  }

  @Override
  public final void purgeItems(String filename, int purgeItemCount) {
    if (currentCache != null) {
      currentCache.purgeItems(filename, purgeItemCount);
    }
  }

  @Override
  public final void setDownloadProgress(String fromUri, int downloadProgress, CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setDownloadProgress(fromUri, downloadProgress, status);
    }
  }

  @Override
  public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
    if (currentCache != null) {
      currentCache.setStatus(fromUri, status);
    }
  }

  @Override
  public final void setDeleteIfNotUsed(String fromUri, boolean deleteIfNotUsed) {
    if (currentCache != null) {
      currentCache.setDeleteIfNotUsed(fromUri, deleteIfNotUsed);
    }
  }

  /**
   * Returns true when a download was requested, is already pending, or is not needed because the
   * file already exists. It returns false when there is no map, no URI, or no network. The network
   * check comes before startDownloadForeground, so a refused request leaves downloadCount
   * unchanged. A pending URI returns true at once without sending a second request.
   */
  @Override
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPendingDownload(fromUri)) return true;
    if (currentCache == null || fromUri == null || fromUri.length() <= 0) return false;
    if (!overwrite && currentCache.isDownloaded(fromUri)) {
      String existingPath = currentCache.getPath(fromUri);
      // The item can be marked downloaded while its file is gone; in that case the code falls
      // through and downloads it again.
      if (new File(existingPath).exists()) {
        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        broadcastAlreadyInCache(fromUri, existingPath);
        return true;
      }
    }
    if (!NetworkChecker.isAvailable()) return false;
    Notification notification = this.getNotificationBuilder()
            .setContentText("")
            .build();
    startDownloadForeground(notification);
    currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
    // The cache directory is created before a target path inside it is generated; the result of
    // mkdirs is not checked.
    File dir = new File(currentCache.getDirectory());
    dir.mkdirs();
    String toPath = currentCache.createPath(fromUri);
    currentCache.setPath(fromUri, toPath);
    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
    downloadIntent.putExtra("com.telvazo.mp3viral.extra.FROM_URI", fromUri);
    downloadIntent.putExtra("com.telvazo.mp3viral.extra.TO_PATH", currentCache.getPath(fromUri));
    downloadIntent.putExtra("com.telvazo.mp3viral.extra.ACCEPT_HEADER", "audio/*");
    downloadIntent.putExtra("com.telvazo.mp3viral.extra.AUTOPLAY", autoplay);
    // Tags the request with the current cache file name. If the current file changes before the
    // download finishes, the DOWNLOADED result goes to AudioCacheUpdater for this file instead of
    // updating the new current map.
    downloadIntent.putExtra("com.telvazo.mp3viral.extra.AUDIO_CACHE_FILENAME", currentFileName);
    downloadIntent.putExtra("com.telvazo.mp3viral.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      downloadIntent.putExtra("com.telvazo.mp3viral.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    downloadIntent.putExtra("com.telvazo.mp3viral.extra.OVERWRITE", false);
    ArrayList<String> unacceptableTypes = new ArrayList<>();
    unacceptableTypes.add("text/html");
    // The downloader receives text/html as a MIME type it must not accept for this audio request.
    downloadIntent.putStringArrayListExtra("com.telvazo.mp3viral.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
    startService(downloadIntent);
    // Added only after the request is sent; an early duplicate call is caught by the
    // isPendingDownload check at the start of download.
    addPending(fromUri);
    return true;
  }

  @Override
  public final boolean downloadIfNeeded(String fromUri) {
    // Same as download without overwrite, autoplay or an autoplay intent, so an existing
    // downloaded file is reused.
    return download(fromUri, false, false, null);
  }

  @Override
  public final boolean deleteDownload(final String fileNameToDelete) {
    if (currentCache == null || fileNameToDelete == null || fileNameToDelete.length() <= 0) return false;
    if (!currentCache.isDownloaded(fileNameToDelete)) return false;
    final String toPathToDelete = currentCache.getPath(fileNameToDelete);
    if (toPathToDelete != null && toPathToDelete.length() > 0) {
      File deleteFile = new File(toPathToDelete);
      if (deleteFile.exists()) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
          @Override
          public void onComplete(boolean deleted) {
            if (deleted) {
              // The callback reads currentCache when the task completes, so it updates whichever
              // map is current at that moment.
              AudioCacheService.this.currentCache.setDeleteIfNotUsed(fileNameToDelete, false);
              AudioCacheService.this.currentCache.setStatus(fileNameToDelete, CacheItem.CacheStatus.READY);
              broadcastDeleted(fileNameToDelete, toPathToDelete);
            } else {
              broadcastErrorFor(fileNameToDelete, getString(R.string.unable_to_delete_file, toPathToDelete));
            }
          }
        }).execute(toPathToDelete);
      } else {
        currentCache.setDeleteIfNotUsed(fileNameToDelete, false);
        currentCache.setStatus(fileNameToDelete, CacheItem.CacheStatus.READY);
      }
    }
    return true;
  }

  @Override
  public final void cancelDownload(String fromUri) {
    if (currentCache == null || fromUri == null || fromUri.length() <= 0) return;
    CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
    // Only queued or running downloads can be cancelled
    if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
      // This only asks FileDownloader to cancel; the CANCELLED status is set later, when its
      // CANCELLED broadcast reaches FileDownloaderReceiver.
      Intent intent = new Intent("com.telvazo.mp3viral.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
      intent.putExtra("com.telvazo.mp3viral.extra.FROM_URI", fromUri);
      intent.putExtra("com.telvazo.mp3viral.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("com.telvazo.mp3viral.extra.AUDIO_CACHE_FILENAME", currentFileName);
      startService(intent);
    }
  }

  @Override
  public final CacheItem getItem(String fromUri) {
    // Returns CacheItem.empty() instead of null once onDestroy has cleared the map.
    return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
  }

  @Override
  public final boolean contains(String fromUri) {
    return currentCache != null && currentCache.contains(fromUri);
  }

  @Override
  public final boolean isDownloaded(String fromUri) {
    return currentCache != null && currentCache.isDownloaded(fromUri);
  }

  @Override
  public final String getPath(String fromUri) {
    return currentCache != null ? currentCache.getPath(fromUri) : "";
  }

  @Override
  public final String getUriForPath(String toPath) {
    return currentCache != null ? currentCache.getUriForPath(toPath) : "";
  }

  @Override
  public final String getCacheDirectory() {
    return currentCache != null ? currentCache.getDirectory() : "";
  }

  /**
   * Called by statusListener after the STATUS_CHANGE broadcast, whenever it is not null.
   */
  private StatusListener externalStatusListener;
}
