/*
 * Holds a growable track list that ResultLoader fills while parsing, keeping what was read even if
 * parsing stops part way.
 */
package com.telvazo.mp3viral;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks that ResultLoader read from a playlist file.
 */
public class PlaylistResult {
  public final List<AudioItem> tracks = new ArrayList<>();
}
