/*
 * Holds a track's artist, title and album as strings that are never null, so callers can show or
 * compare them without null checks.
 */
package com.telvazo.mp3viral;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
  public final String artist;
  public final String title;
  public final String album;

  /** A missing tag, which MediaMetadataRetriever reads as null, is kept as empty. */
  public TrackInfo(String artist, String title, String album) {
    this.artist = artist != null ? artist : "";
    this.title = title != null ? title : "";
    this.album = album != null ? album : "";
  }
}
