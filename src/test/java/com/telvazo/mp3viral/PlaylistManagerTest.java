/*
 * Runs one set of tests against two IntentService playlist managers whose static members carry
 * different names. Each parameter row gives the class name, then the names of its load-intent
 * builder, current-playlist getter and setter, status reader, loading check, preferences-name
 * constant and the Playlist field that expanding copies. call and constant reach those members by
 * reflection, action builds intents aimed at the manager, and result starts one and returns the
 * first recorded broadcast of the wanted kind. Before each test the current playlist is cleared
 * and the five broadcast actions are recorded. Because result returns the first match, tests clear
 * the record before awaiting a kind already seen.
 */
package com.telvazo.mp3viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The same jobs for both playlist managers, each through its own intents and static members.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * The name pattern labels each run with the manager's class name, the first entry of its row.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static List<Object[]> managers() {
    return Arrays.asList(
            new Object[] {"Audioplayer_1617337186_0d9101be6b_PlaylistManager", "buildLoadIntent",
                    "getSharedPlaylist", "setSharedPlaylist", "readStatus", "isLoadingOrExpanding",
                    "MANAGER_PREF_FILENAME", "author"},
            new Object[] {"Audioplayer_1617179380_1cf83fb418_PlaylistManager", "createLoadIntent",
                    "getCurrentPlaylist", "setCurrentPlaylist", "getStatus", "isLoading",
                    "PLAYER_PREFS_NAME", "sourceDir"});
  }

  private final Class<? extends IntentService> manager;
  private final String loadIntent, current, setCurrent, status, isLoading, prefs, copiedField;
  private List<Intent> broadcasts;
  private Context app;

  public PlaylistManagerTest(String manager, String loadIntent, String current, String setCurrent,
                             String status, String isLoading, String prefs, String copiedField) throws Exception {
    // asSubclass throws ClassCastException if the named class is not an IntentService.
    this.manager = Class.forName("com.telvazo.mp3viral." + manager).asSubclass(IntentService.class);
    this.loadIntent = loadIntent;
    this.current = current;
    this.setCurrent = setCurrent;
    this.status = status;
    this.isLoading = isLoading;
    this.prefs = prefs;
    this.copiedField = copiedField;
  }

  /**
   * Invokes the first declared method with this name as a static method, with a null receiver;
   * setAccessible lets private methods be called too. Overloads are not told apart, and a name
   * that is not found throws NoSuchMethodException.
   */
  private Object call(String name, Object... args) throws Exception {
    for (Method method : manager.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private String constant(String name) {
    return ReflectionHelpers.getStaticField(manager, name);
  }

  @Before
  public void setUp() throws Exception {
    app = Device.app();
    // The cast keeps null as the single argument; without it the varargs array itself would be
    // null and the method would be invoked with no arguments.
    call(setCurrent, (Playlist) null);
    broadcasts = Device.record(constant("BROADCAST_PLAYLIST_LOADED"), constant("BROADCAST_PLAYLIST_NOT_LOADED"),
            constant("BROADCAST_PLAYLIST_SAVED"), constant("BROADCAST_PLAYLIST_EXPANDED"), constant("BROADCAST_ERROR"));
  }

  private Intent result(Intent intent, String broadcast) throws Exception {
    app.startService(intent);
    // Starts the service, waits until a broadcast with the wanted action is recorded, then returns
    // the first such broadcast.
    Device.run(() -> broadcasts.stream().anyMatch(b -> b.getAction().equals(constant("BROADCAST_" + broadcast))));
    return broadcasts.stream().filter(b -> b.getAction().equals(constant("BROADCAST_" + broadcast))).findFirst().get();
  }

  private Intent action(String action) {
    // The intent has no data URI, and its component is the manager class, so it reaches that
    // service.
    return new Intent(constant("ACTION_" + action), null, app, manager);
  }

  private Playlist saved(String filename) throws Exception {
    Playlist playlist = new Playlist("saved-id", "Saved");
    playlist.tracks.add(new AudioItem("http://host/a.wav", "A", "first", "audio"));
    new Playlist.PlaylistLoader(playlist).save(app, filename);
    return playlist;
  }

  private Intent expandIntent() {
    // The extras carry the resource ids of the four arrays, not their contents.
    return action("EXPAND").putExtra(constant("EXTRA_FILES_RES_ID"), R.array.track_files)
            .putExtra(constant("EXTRA_TITLES_RES_ID"), R.array.track_titles)
            .putExtra(constant("EXTRA_DESCRIPTIONS_RES_ID"), R.array.track_descriptions)
            .putExtra(constant("EXTRA_TRACK_TYPES_RES_ID"), R.array.track_types);
  }

  private String statusOf(Intent broadcast) {
    return broadcast.getStringExtra(constant("EXTRA_STATUS"));
  }

  @Test
  public void loadsASavedPlaylist() throws Exception {
    saved("list.json");
    Intent loaded = result((Intent) call(loadIntent, app, "list.json"), "PLAYLIST_LOADED");
    assertEquals("list.json", loaded.getStringExtra(constant("EXTRA_FILENAME")));
    assertEquals("saved-id", loaded.getStringExtra(constant("EXTRA_PLAYLIST_ID")));
    Playlist playlist = (Playlist) call(current);
    assertEquals("first", playlist.tracks.get(0).description);
    // A successful load leaves the persisted status at FRESH.
    assertEquals(PlaylistStatus.FRESH, call(status, app));
  }

  @Test
  public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
    assertEquals("NOT_FOUND", statusOf(result((Intent) call(loadIntent, app, "none.json"), "PLAYLIST_NOT_LOADED")));
    saved("old.json");
    // With a 20 ms pause before the load and a 5 ms maximum age, the file is always too old, so
    // the load reports STALE.
    Thread.sleep(20);
    // Clears the NOT_FOUND broadcast so that result picks up the new PLAYLIST_NOT_LOADED one.
    broadcasts.clear();
    Intent stale = ((Intent) call(loadIntent, app, "old.json")).putExtra(constant("EXTRA_MAX_AGE_MILLISECS"), 5L);
    assertEquals("STALE", statusOf(result(stale, "PLAYLIST_NOT_LOADED")));
    // An empty filename is reported through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
    assertEquals("ERROR_LOADING", statusOf(result((Intent) call(loadIntent, app, ""), "ERROR")));
    // A lone brace cannot be parsed, so this file fails as a loading error rather than as a
    // missing one.
    Files.write(app.getFileStreamPath("broken.json").toPath(), "{".getBytes());
    broadcasts.clear();
    assertEquals("ERROR_LOADING", statusOf(result((Intent) call(loadIntent, app, "broken.json"), "PLAYLIST_NOT_LOADED")));
  }

  @Test
  public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
    // setUp cleared the current playlist, so there is nothing to expand and the manager reports an
    // error.
    assertEquals("ERROR_EXPANDING", statusOf(result(expandIntent(), "ERROR")));
    Playlist base = new Playlist("base", "Base");
    // Both fields hold the same value, so the check at the end works whichever field this manager
    // copies.
    base.author = "author";
    base.sourceDir = "author";
    call(setCurrent, base);
    broadcasts.clear();
    Intent expand = expandIntent().putExtra(constant("EXTRA_SAVE_AFTER_EXPANDING"), true)
            .putExtra(constant("EXTRA_FILENAME"), "expanded.json");
    assertEquals("base", result(expand, "PLAYLIST_EXPANDED").getStringExtra(constant("EXTRA_PLAYLIST_ID")));
    // The save comes after the expand broadcast, so the test waits for the file separately.
    Device.run(() -> app.getFileStreamPath("expanded.json").exists());
    Playlist expanded = (Playlist) call(current);
    // The four resource arrays give four tracks, and AudioService's playlist holds the same
    // number.
    assertEquals(4, expanded.tracks.size());
    assertEquals(4, AudioService.getPlaylist().tracks.size());
    assertEquals("playlist", expanded.tracks.get(3).type);
    assertEquals("author", ReflectionHelpers.getField(expanded, copiedField));
  }

  @Test
  public void savesTheCurrentPlaylist() throws Exception {
    Intent save = action("SAVE").putExtra(constant("EXTRA_FILENAME"), "copy.json");
    // Saving with no current playlist fails; the same intent is sent again once a playlist is set.
    assertEquals("ERROR_SAVING", statusOf(result(save, "ERROR")));
    call(setCurrent, new Playlist("copy", "Copy"));
    result(save, "PLAYLIST_SAVED");
    // A fresh loader reads the file back, so the check does not depend on the manager's own state.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "copy.json");
    assertEquals("Copy", loader.getPlaylist(app).title);
  }

  @Test
  public void cancelStopsLoadingAndExpanding() throws Exception {
    saved("list.json");
    // Building the service directly lets onHandleIntent run on this one instance, on the test
    // thread.
    IntentService service = Robolectric.buildService(manager).create().get();
    // The cancel is delivered before any work is handled on this instance.
    service.onStartCommand(action("CANCEL"), 0, 1);
    Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    // The load handled after the cancel ends as CANCELLED_LOADING and leaves the current playlist
    // null.
    handle.invoke(service, call(loadIntent, app, "list.json"));
    assertEquals(PlaylistStatus.CANCELLED_LOADING, call(status, app));
    assertNull(call(current));
    call(setCurrent, new Playlist("base", "Base"));
    // Waits until earlier steps have recorded a broadcast, then clears the record, so the count at
    // the end covers only the expand.
    Device.run(() -> !broadcasts.isEmpty());
    broadcasts.clear();
    // No second cancel is sent; the earlier one must also stop this expand.
    handle.invoke(service, expandIntent());
    Device.run(() -> broadcasts.stream().anyMatch(b -> "CANCELLED_EXPANDING".equals(statusOf(b))));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(status, app));
    assertEquals(1, broadcasts.size());
  }

  @Test
  public void statusReadersReportThePersistedStatus() throws Exception {
    saved("list.json");
    result((Intent) call(loadIntent, app, "list.json"), "PLAYLIST_LOADED");
    // The AudioService instance is passed in as the Context for the status read.
    assertFalse((Boolean) call(isLoading, Device.service(AudioService.class)));
    // Writes EXPANDING straight into the manager's preferences under STATUS; every reader must
    // report it, and the loading check counts expanding as busy.
    app.getSharedPreferences(constant(prefs), 0).edit().putString("STATUS", "EXPANDING").commit();
    assertTrue((Boolean) call(isLoading, app));
    assertTrue((Boolean) call("isSavingOrExpanding", app));
    assertTrue((Boolean) call("isExpanding", app));
  }
}
