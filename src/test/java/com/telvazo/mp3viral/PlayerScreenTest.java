/*
 * Drives the player screen end to end under Robolectric, against the track server that Device
 * starts before each test. A test either launches the screen as it is or first saves a playlist of
 * server files with startWith. It then acts on rows of the track list and checks the row text, the
 * status line, the track info dialog or a toast. The helpers share the screen and list fields, so
 * start must run before row, text, status, download or trackInfo. row lays the list out again on
 * every call so that freshly bound rows can be read.
 */
package com.telvazo.mp3viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
  private Audioplayer_1617337186_0d9101be6b screen;
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    Device.startServer();
  }

  /**
   * Waits for at least one adapter item, so the helpers that follow never read an empty list.
   */
  private void start() throws Exception {
    screen = Device.launch();
    list = screen.findViewById(R.id.tracks);
    Device.run(() -> list.getAdapter().getItemCount() > 0);
  }

  /**
   * Starts the app on a saved playlist of the given track files, as a later start does.
   */
  private void startWith(String... files) throws Exception {
    // Each item's URL is the server address plus the file name, and the file name also serves as
    // its title; files ending in .m3u get the type playlist and all others audio.
    Playlist playlist = new Playlist("test", "Test");
    for (String file : files) {
      playlist.tracks.add(new AudioItem(Device.SERVER + file, file, "", file.endsWith(".m3u") ? "playlist" : "audio"));
    }
    // Saving under the screen's own playlist filename makes the launch read this list instead of
    // the bundled one.
    new Playlist.PlaylistLoader(playlist).save(Device.app(), Audioplayer_1617337186_0d9101be6b.PLAYLIST_FILENAME);
    start();
  }

  private View row(int position) {
    // Measuring and laying out again makes the RecyclerView bind rows for the current adapter
    // data; getChildAt counts only laid-out children, so a position matches an adapter position
    // only while the rows from the top fit in this area.
    list.measure(1000, 1000);
    list.layout(0, 0, 1000, 1000);
    return list.getChildAt(position);
  }

  private String text(int position, int line) {
    return ((TextView) row(position).findViewById(line)).getText().toString();
  }

  private String status() {
    return ((TextView) screen.findViewById(R.id.status)).getText().toString();
  }

  private String download(int position, String file) throws Exception {
    row(position).performClick();
    // Waits on the row's second line rather than on the service; the path comes from
    // AudioCacheService, keyed by the full server URL.
    Device.run(() -> text(position, android.R.id.text2).equals("Downloaded"));
    return Device.service(AudioCacheService.class).getPath(Device.SERVER + file);
  }

  private AlertDialog trackInfo(int position) throws Exception {
    // Clearing the flag first keeps the wait from passing on a flag left by an earlier dialog.
    screen.infoReady = false;
    row(position).performLongClick();
    // Either outcome ends the wait; on the toast path the returned dialog is whichever was shown
    // last, possibly an earlier one.
    Device.run(() -> screen.infoReady || ShadowToast.getTextOfLatestToast() != null);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void showsTheBundledPlaylistOnFirstAndLaterStarts() throws Exception {
    start();
    assertEquals("Low tone", text(0, android.R.id.text1));
    // Waits until the bundled playlist has been written, so the second start reads the saved file.
    Device.run(() -> screen.getFileStreamPath(Audioplayer_1617337186_0d9101be6b.PLAYLIST_FILENAME).exists());
    screen.finish();
    start();
    // The bundled list has four rows, and the fourth is a playlist entry rather than a track.
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Playlist", text(3, android.R.id.text2));
  }

  @Test
  public void aPlaylistItemOpensItsTracksOrShowsItsError() throws Exception {
    // The file holds only the header line, so it can be read but names no track; missing.m3u is
    // never written, so the first row cannot be read at all.
    Files.write(new File(Device.extraFiles, "empty.m3u").toPath(), "#EXTM3U\n".getBytes());
    startWith("missing.m3u", "empty.m3u", "tones.m3u");
    row(0).performClick();
    Device.run(() -> status().startsWith("Unable to read the playlist"));
    row(1).performClick();
    Device.run(() -> status().endsWith("lists no track"));
    row(2).performClick();
    // Opening tones.m3u replaces the list with its two tracks and clears the status line.
    Device.run(() -> list.getAdapter().getItemCount() == 2);
    assertEquals("High tone", text(1, android.R.id.text1));
    assertEquals("", status());
  }

  @Test
  public void aTapDownloadsATrackAndAnotherCancelsItsDownload() throws Exception {
    startWith("low-tone.wav", "slow.wav");
    assertTrue(new File(download(0, "low-tone.wav")).exists());
    // The first tap starts the download; while the row reads Downloading, a second tap on the same
    // row cancels it instead of starting again.
    row(1).performClick();
    Device.run(() -> text(1, android.R.id.text2).equals("Downloading"));
    row(1).performClick();
    Device.run(() -> text(1, android.R.id.text2).equals("Cancelled"));
  }

  @Test
  public void trackInfoOfDownloadedAndNotDownloadedTracks() throws Exception {
    start();
    String path = download(0, "low-tone.wav");
    // Metadata is registered for the downloaded file's local path, so the info dialog reads it
    // from that copy.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
    AlertDialog dialog = trackInfo(0);
    assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Artist: Tone maker"));
    // Fields that have no metadata must not be printed as "null".
    assertFalse(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("null"));
    // The positive button shows only for a downloaded track; the last test uses it to delete the
    // download.
    assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    dialog.dismiss();

    dialog = trackInfo(1);
    // For a track that is not downloaded, the screen records its title and its server URL as the
    // path.
    assertEquals("Middle tone", screen.trackTitle);
    assertEquals(Device.SERVER + "middle-tone.wav", screen.trackPath);
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    dialog.dismiss();

    // Registers an exception for the same path, so the retriever fails and the screen shows a
    // toast instead of a dialog.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
    trackInfo(0);
    assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theInfoDialogDeletesTheDownload() throws Exception {
    start();
    String path = download(2, "high-tone.wav");
    trackInfo(2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Deleting both removes the file and clears the row's second line.
    Device.run(() -> !new File(path).exists() && text(2, android.R.id.text2).isEmpty());
  }

  @Test
  @Config(qualifiers = "w1280dp-h800dp-large")
  public void aLargeScreenGetsMoreColumns() throws Exception {
    start();
    // The span count can still change after the first layout, so the test waits until it exceeds 2
    // before recording it.
    Device.run(() -> ((GridLayoutManager) list.getLayoutManager()).getSpanCount() > 2);
    int columns = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    ViewGroup parent = (ViewGroup) list.getParent();
    // Removing and adding the list again detaches and reattaches it; the span count must survive
    // this.
    parent.removeView(list);
    parent.addView(list);
    // The condition holds at once, so this call runs only for what Device.run does before it
    // checks.
    Device.run(() -> true);
    assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
  }
}
