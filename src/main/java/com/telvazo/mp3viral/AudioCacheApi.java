/*
 * Operations a bound client calls on AudioCacheService, each keyed by a track's uri or by a cache
 * file name. The player screen calls setCacheFile with its file name as soon as the binder
 * arrives, before it reads any status.
 */
package com.telvazo.mp3viral;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService call through its binder.
 */
public interface AudioCacheApi {
  /**
   * AudioCacheMap.setStatus calls this after every status change, once the map's lock is released.
   */
  interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
  }

  void mergeCacheFile(String fileNameToMerge);

  void setCacheFile(String newFileName);

  void purgeItems(String filename, int purgeItemCount);

  void setDownloadProgress(String fromUri, int downloadProgress, CacheItem.CacheStatus status);

  void setStatus(String fromUri, CacheItem.CacheStatus status);

  void setDeleteIfNotUsed(String fromUri, boolean deleteIfNotUsed);

  boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

  boolean downloadIfNeeded(String fromUri);

  boolean deleteDownload(String fileNameToDelete);

  void cancelDownload(String fromUri);

  CacheItem getItem(String fromUri);

  boolean contains(String fromUri);

  boolean isDownloaded(String fromUri);

  String getPath(String fromUri);

  String getUriForPath(String toPath);

  String getCacheDirectory();
}
