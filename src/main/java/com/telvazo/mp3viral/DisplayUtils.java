/*
 * Two static helpers that read the screen's size from a Context's resources.
 */
package com.telvazo.mp3viral;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {
  private DisplayUtils() {
  }

  static boolean isLargeScreen(Context context) {
    // Any size at or above large counts, extra-large included.
    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The width in pixels of the screen held upright, that is its shorter side.
   */
  static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Example: 1080 by 1920 gives 1080 in either orientation.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }
}
