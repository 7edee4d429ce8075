/*
 * Reports whether the active network is connected, and returns false when there is no
 * ConnectivityManager or no active network.
 */
package com.telvazo.mp3viral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {
  private NetworkChecker() {
  }

  static boolean isAvailable() {
    ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
    return info != null && info.isConnected();
  }
}
