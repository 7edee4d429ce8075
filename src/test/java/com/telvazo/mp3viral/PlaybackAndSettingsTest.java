/*
 * Runs the app's launcher activity against Device's services and track server. The tests check how
 * a tap on a track row downloads or plays it, how the autoplay preference governs playback after a
 * download, and how the settings screen shows and keeps that preference. ShadowMediaPlayer reports
 * every created player into players, so tests tell playback from download by whether that list is
 * empty.
 */
package com.telvazo.mp3viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackAndSettingsTest {
  private static final String LOW = Device.SERVER + "low-tone.wav";
  /**
   * Filled by the create listener in setUp with each MediaPlayer the app makes.
   */
  private final List<MediaPlayer> players = new ArrayList<>();
  private Audioplayer_1617337186_0d9101be6b screen;
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    Device.startServer();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /**
   * Waits for the track list to fill, then lays it out at 1000×1000 so its rows exist as children
   * for getChildAt.
   */
  private void start() throws Exception {
    screen = Device.launch();
    list = screen.findViewById(R.id.tracks);
    Device.run(() -> list.getAdapter().getItemCount() > 0);
    list.measure(1000, 1000);
    list.layout(0, 0, 1000, 1000);
  }

  /**
   * Taps a row and waits until that track's file is downloaded.
   */
  private void tapAndWait(int position, String file) throws Exception {
    list.getChildAt(position).performClick();
    Device.run(() -> Device.service(AudioCacheService.class).isDownloaded(Device.SERVER + file));
  }

  private void setAutoplay(boolean autoplay) {
    // Uses commit rather than apply, so the value is stored before the next step reads it.
    PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("autoplay", autoplay).commit();
  }

  /**
   * The first tap on a track not yet downloaded only downloads it and creates no player. The
   * second tap plays it. Media info of 500 ms means a one-second idle reaches the end, after which
   * AudioService stops itself.
   */
  @Test
  public void aTapOnADownloadedTrackPlaysItUntilTheEnd() throws Exception {
    setAutoplay(false);
    start();
    tapAndWait(0, "low-tone.wav");
    assertTrue(players.isEmpty());
    String path = Device.service(AudioCacheService.class).getPath(LOW);
    // Registers the downloaded file with the shadow player, so a data source at that path is
    // accepted with a 500 ms duration.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(500, 0));
    list.getChildAt(0).performClick();
    Device.run(() -> !players.isEmpty());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    assertFalse(shadowOf(Device.service(AudioService.class)).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(shadowOf(Device.service(AudioService.class)).isStoppedBySelf());
  }

  /**
   * With autoplay off, a finished download starts no ACTION_PLAY. With it on, the next row's
   * download starts a player by itself.
   */
  @Test
  public void aFinishedDownloadPlaysOnlyWithAutoplayOn() throws Exception {
    setAutoplay(false);
    start();
    tapAndWait(0, "low-tone.wav");
    assertTrue(Device.started.stream().noneMatch(intent -> AudioService.ACTION_PLAY.equals(intent.getAction())));
    setAutoplay(true);
    // Answers for any data source, since the second track's cached path is not known in advance.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    tapAndWait(1, "middle-tone.wav");
    Device.run(() -> !players.isEmpty());
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
  }

  /**
   * Lays out the settings list so its preference rows exist as children.
   */
  private RecyclerView preferences(ActivityController<SettingsActivity> settings) {
    RecyclerView preferences = ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
            .findFragmentById(android.R.id.content)).getListView();
    preferences.measure(1000, 1000);
    preferences.layout(0, 0, 1000, 1000);
    return preferences;
  }

  /**
   * Menu item 0 opens settings. The first preference's title may span more than one line, a click
   * checks autoplay, and the value survives a recreate of the activity.
   */
  @Test
  public void theMenuOpensSettingsWithAWrappingCheckboxWhoseValueIsKept() throws Exception {
    start();
    shadowOf(screen).clickMenuItem(0);
    Intent intent = shadowOf(screen).getNextStartedActivity();
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    RecyclerView preferences = preferences(settings);
    TextView title = preferences.getChildAt(0).findViewById(android.R.id.title);
    assertNotEquals(1, title.getMaxLines());
    preferences.getChildAt(0).performClick();
    assertTrue(PreferenceManager.getDefaultSharedPreferences(Device.app()).getBoolean("autoplay", false));

    settings.recreate();
    preferences = preferences(settings);
    assertTrue(((CheckBox) preferences.getChildAt(0).findViewById(android.R.id.checkbox)).isChecked());
  }

  /**
   * After launch, the playlist AudioService holds and the activity's title both read "Sample
   * tracks".
   */
  @Test
  public void theTitleNamesThePlaylistHandedToAudioService() throws Exception {
    start();
    assertEquals("Sample tracks", AudioService.getPlaylist().title);
    assertEquals("Sample tracks", screen.getTitle());
  }
}
