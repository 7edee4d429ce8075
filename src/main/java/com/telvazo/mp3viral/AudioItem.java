/*
 * An immutable description of one list row; path holds the track's uri, which the player screen
 * also uses as the cache key.
 */
package com.telvazo.mp3viral;

/**
 * One track of a playlist: its uri, title, description and type, "audio" or "playlist".
 */
public class AudioItem {
  public final String path;
  public final String title;
  public final String description;
  public final String type;

  public AudioItem(String path, String title, String description, String type) {
    this.path = path;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /**
   * Any other type, or none, counts as a track.
   */
  public boolean isPlaylist() {
    return "playlist".equals(type);
  }
}
