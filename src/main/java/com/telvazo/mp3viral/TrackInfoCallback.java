/*
 * Callback through which a caller receives a track's TrackInfo.
 */
package com.telvazo.mp3viral;

public interface TrackInfoCallback {
  void onTrackInfo(TrackInfo info);
}
