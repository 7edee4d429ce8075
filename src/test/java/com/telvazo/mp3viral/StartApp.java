/*
 * Launches the player screen, waits until the track list has rows, then prints the screen title,
 * each laid-out row's two text lines separated by a bar, and the status line to standard output.
 */
package com.telvazo.mp3viral;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, in Robolectric, and prints what the player screen shows. Run it
 * as the README says, with the track server of stubs/ running. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Audioplayer_1617337186_0d9101be6b screen = Device.launch();
    RecyclerView list = screen.findViewById(R.id.tracks);
    Device.run(() -> list.getAdapter().getItemCount() > 0);
    // This area decides how many rows become children; rows that fall beyond it are never printed.
    list.measure(1000, 2000);
    list.layout(0, 0, 1000, 2000);
    System.out.println("== " + screen.getTitle() + " ==");
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText() + "  |  "
              + ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText());
    }
    System.out.println("status: " + ((TextView) screen.findViewById(R.id.status)).getText());
  }
}
