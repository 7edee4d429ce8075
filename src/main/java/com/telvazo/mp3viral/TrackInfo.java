package com.telvazo.mp3viral;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
  public final String artist;
  public final String title;
  public final String album;

  public TrackInfo(String artist, String title, String album) {
    this.artist = artist;
    this.title = title;
    this.album = album;
  }
}
