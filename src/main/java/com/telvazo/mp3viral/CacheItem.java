/*
 * A mutable record for one uri, owned and locked by AudioCacheMap. A new item has an empty path
 * and NONE status.
 */
package com.telvazo.mp3viral;

/**
 * One cached uri: where its file is, how far its download got and whether it may be purged.
 */
public class CacheItem {
  /**
   * The order matters, because the player screen indexes cache_status by ordinal; saved files
   * store the names instead.
   */
  public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

  public final String uri;
  public String path = "";
  public CacheStatus status = CacheStatus.NONE;
  public int progress;
  public boolean deleteIfNotUsed;

  public CacheItem(String uri) {
    this.uri = uri;
  }

  public static CacheItem empty() {
    return new CacheItem("");
  }
}
