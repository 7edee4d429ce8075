package com.telvazo.mp3viral;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
  private Audioplayer_1617337186_0d9101be6b screen;
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    Device.startServer();
  }

  private void start() throws Exception {
    screen = Device.launch();
    list = screen.findViewById(R.id.tracks);
    Device.run(() -> list.getAdapter().getItemCount() > 0);
  }

  private String row(int position, int line) {
    list.measure(1000, 1000);
    list.layout(0, 0, 1000, 1000);
    return ((TextView) list.getChildAt(position).findViewById(line)).getText().toString();
  }

  @Test
  public void showsTheBundledPlaylistOnFirstAndLaterStarts() throws Exception {
    start();
    assertEquals("Low tone", row(0, android.R.id.text1));
    Device.run(() -> screen.getFileStreamPath(Audioplayer_1617337186_0d9101be6b.PLAYLIST_FILENAME).exists());
    screen.finish();
    start();
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Playlist", row(3, android.R.id.text2));
  }
}
