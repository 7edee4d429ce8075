/*
 * Keeps the application context in a static field so code that has no Context of its own, such as
 * AudioCacheMap.getDirectory, can still reach the app's storage.
 */
package com.telvazo.mp3viral;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one, such as
 * NetworkChecker and AudioCacheMap. Android creates it before any activity or service.
 */
public class AudioApplication extends Application {
  /**
   * Null until onCreate runs.
   */
  private static Context context;

  static Context getContext() {
    return context;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
  }
}
