/*
 * Drives AudioCacheService through its binder API and its start-intent actions. The Device helper
 * delivers started services, runs the main looper and serves tracks over HTTP. Each test first
 * switches to its own cache file, then waits on the local broadcasts recorded in setUp, so
 * assertions see only what that test caused. The private helpers wrap the usual start-then-wait
 * pairs, and Device.run polls until their condition holds or ten seconds pass.
 */
package com.telvazo.mp3viral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Action and extra keys are these prefixes plus a name, for example BROADCAST + "DOWNLOADED".
   */
  private static final String BROADCAST = "com.telvazo.mp3viral.AudioCache.broadcast.";
  private static final String EXTRA = "com.telvazo.mp3viral.extra.";
  /**
   * Served from stubs/tracks by Device's server.
   */
  private static final String LOW = Device.SERVER + "low-tone.wav";
  private List<Intent> broadcasts;
  private AudioCacheApi cache;
  private Context app;

  @Before
  public void setUp() throws Exception {
    Device.startServer();
    app = Device.app();
    AudioCacheService service = Device.service(AudioCacheService.class);
    // onBind returns a ServiceBinder, so the cast yields the same service instance that Device
    // delivers starts to.
    cache = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
    // Registered before any test step, so the list collects every listed broadcast from then on.
    // Tests clear it to start counting afresh.
    broadcasts = Device.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED");
  }

  /**
   * Scans from the end to return the newest broadcast of that name, or null when none came.
   */
  private Intent last(String name) {
    for (int i = broadcasts.size() - 1; i >= 0; i--) {
      if (broadcasts.get(i).getAction().equals(BROADCAST + name)) return broadcasts.get(i);
    }
    return null;
  }

  /**
   * Waits for LOADED or ERROR before clearing, so later waits cannot match a broadcast from the
   * switch itself.
   */
  private void setCacheFile(String name) throws Exception {
    cache.setCacheFile(name);
    Device.run(() -> last("LOADED") != null || last("ERROR") != null);
    broadcasts.clear();
  }

  private void start(String action, String extra, String value) throws Exception {
    app.startService(new Intent("com.telvazo.mp3viral.AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(EXTRA + extra, value));
  }

  private void download(String uri) throws Exception {
    cache.downloadIfNeeded(uri);
    Device.run(() -> last("DOWNLOADED") != null || last("ERROR") != null);
  }

  /**
   * Returns the STATUS extras of STATUS_CHANGE broadcasts, in the order they arrived.
   */
  private List<String> statuses() {
    List<String> statuses = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
    }
    return statuses;
  }

  /**
   * The cache file switch is asynchronous. "meanwhile" is set before the new map loads, yet it
   * must survive the load. "old" leaves the current map but is written to the previous file. The
   * wait also needs "first" on disk, since that save is what the last assert reads.
   */
  @Test
  public void setCacheFileSavesThePreviousMapAndLoadsTheNewOneKeepingNewEntries() throws Exception {
    setCacheFile("first");
    cache.setStatus("old", CacheItem.CacheStatus.ERROR);
    // Writes the map for "second" to disk before switching to it, so the load has an entry to
    // bring in.
    AudioCacheMap saved = new AudioCacheMap(10, null);
    saved.setPath("saved", "/music/saved.wav");
    saved.write(app.getFileStreamPath("second"));

    cache.setCacheFile("second");
    cache.setStatus("meanwhile", CacheItem.CacheStatus.QUEUED);
    Device.run(() -> last("LOADED") != null && app.getFileStreamPath("first").exists());

    assertEquals("/music/saved.wav", cache.getPath("saved"));
    assertTrue(cache.contains("meanwhile"));
    assertFalse(cache.contains("old"));
    assertTrue(AudioCacheMap.read(app.getFileStreamPath("first")).contains("old"));
  }

  /**
   * Counts the starts delivered to any component whose class name ends in Saver.
   */
  private long saves() {
    return Device.started.stream().filter(intent -> intent.getComponent().getClassName().endsWith("Saver")).count();
  }

  /**
   * With nothing changed, ONLY_IF_CHANGED starts no saver. A change made after the first save has
   * started must still count as unsaved, because the second ONLY_IF_CHANGED request must write it,
   * or the wait for SAVED times out.
   */
  @Test
  public void saveCacheOnlyIfChangedAndLoadCacheActions() throws Exception {
    setCacheFile("actions");
    Intent onlyIfChanged = new Intent("com.telvazo.mp3viral.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
    app.startService(onlyIfChanged);
    // One pass over the looper and the start queue is enough to deliver the request.
    Device.run(() -> true);
    assertEquals(0, saves());

    cache.setStatus("changed", CacheItem.CacheStatus.ERROR);
    start("SAVE_CACHE", "FILENAME", "");
    Device.run(() -> saves() == 1);
    Thread.sleep(2);
    cache.setStatus("while saving", CacheItem.CacheStatus.ERROR);
    Device.run(() -> last("SAVED") != null);
    assertTrue(AudioCacheMap.read(app.getFileStreamPath("actions")).contains("changed"));
    // Cleared so the next wait sees the second SAVED rather than the first.
    broadcasts.clear();
    app.startService(onlyIfChanged);
    Device.run(() -> last("SAVED") != null);
    assertTrue(AudioCacheMap.read(app.getFileStreamPath("actions")).contains("while saving"));

    start("LOAD_CACHE", "FILENAME", "actions");
    Device.run(() -> last("LOADED") != null);
    assertEquals("actions", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
  }

  /**
   * A download runs in the foreground and, when done, fires the given PendingIntent, here a play
   * intent built by AudioService.createPlayIntent. A second request for a cached URI broadcasts
   * ALREADY_IN_CACHE instead. With no active network, download returns false.
   */
  @Test
  public void downloadsWithStatusesNotificationAndAutoplay() throws Exception {
    setCacheFile("download");
    Intent play = AudioService.createPlayIntent(app, LOW, "download");
    cache.download(LOW, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
    Device.run(() -> last("DOWNLOADED") != null);

    assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
    assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/low-tone.wav").toPath()),
            Files.readAllBytes(new File(cache.getPath(LOW)).toPath()));
    assertEquals(cache.getPath(LOW), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    assertEquals(R.id.audio_download_notification,
            shadowOf(Device.service(AudioCacheService.class)).getLastForegroundNotificationId());
    assertTrue(shadowOf(Device.service(AudioCacheService.class)).isForegroundStopped());
    assertTrue(Device.started.stream().anyMatch(intent -> AudioService.ACTION_PLAY.equals(intent.getAction())));

    cache.download(LOW, false, false, null);
    Device.run(() -> last("ALREADY_IN_CACHE") != null);
    assertEquals(LOW, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
    // Clears the shadow's active network, so the device reports no connection.
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(cache.download(Device.SERVER + "high-tone.wav", false, false, null));
    assertTrue(shadowOf(Device.service(AudioCacheService.class)).isForegroundStopped());
  }

  /**
   * Two failures must each end as ERROR, with a message naming the file and no file left at the
   * cache path. One is a 404 for missing.wav; the other is a reply served as text/html for
   * page.html.
   */
  @Test
  public void refusesAMissingFileAndAnHtmlReply() throws Exception {
    setCacheFile("errors");
    for (String name : new String[] {"missing.wav", "page.html"}) {
      // Written into the server's extra directory, which it serves ahead of stubs/tracks, with a
      // text/html type.
      Files.write(new File(Device.extraFiles, "page.html").toPath(), "<html></html>".getBytes());
      broadcasts.clear();
      download(Device.SERVER + name);
      assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(name));
      assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(Device.SERVER + name).status);
      assertFalse(new File(cache.getPath(Device.SERVER + name)).exists());
    }
  }

  /**
   * slow.wav keeps streaming for over ten seconds, so the download is still DOWNLOADING when
   * cancelDownload runs.
   */
  @Test
  public void cancelsARunningDownload() throws Exception {
    setCacheFile("cancel");
    String slow = Device.SERVER + "slow.wav";
    cache.downloadIfNeeded(slow);
    Device.run(() -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
    cache.cancelDownload(slow);
    Device.run(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
    assertFalse(cache.isDownloaded(slow));
  }

  /**
   * Deleting needs no network. The device is set offline before the DELETE action, yet both the
   * file and its downloaded state go.
   */
  @Test
  public void deleteActionRemovesTheDownload() throws Exception {
    setCacheFile("delete");
    download(LOW);
    String path = cache.getPath(LOW);
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    start("DELETE", "FROM_URI", LOW);
    Device.run(() -> last("DELETED") != null);
    assertFalse(new File(path).exists());
    assertFalse(cache.isDownloaded(LOW));
  }

  /**
   * Merging brings the other file's entries into the current map, deletes that file and sets the
   * notfound_ flag for its name in the AudioCacheService preferences.
   */
  @Test
  public void mergeCacheFileJoinsItsEntriesThenDeletesAndFlagsIt() throws Exception {
    setCacheFile("current");
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setPath("merged", "/music/merged.wav");
    other.write(app.getFileStreamPath("other"));

    cache.mergeCacheFile("other");
    Device.run(() -> last("LOADED") != null && !app.getFileStreamPath("other").exists());
    assertEquals("/music/merged.wav", cache.getPath("merged"));
    assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
  }

  /**
   * A download keeps the cache file it was started under. Switching to "later" mid-download leaves
   * LOW out of the current map, and the result lands in "earlier" on disk.
   */
  @Test
  public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
    setCacheFile("earlier");
    cache.downloadIfNeeded(LOW);
    cache.setCacheFile("later");
    Device.run(() -> last("DOWNLOADED") != null);
    assertFalse(cache.contains(LOW));
    AudioCacheMap earlier = AudioCacheMap.read(app.getFileStreamPath("earlier"));
    assertTrue(earlier.isDownloaded(LOW));
  }

  /**
   * Three empty files are registered as downloaded and deletable, and purgeItems("a", 1) must keep
   * the named a and delete b along with its file. Replacing c with a non-empty directory then
   * makes its deletion fail with an "Unable to delete" error.
   */
  @Test
  public void purgeRemovesLeastRecentlyUsedDownloadsButNotTheNamedOne() throws Exception {
    setCacheFile("purge");
    File dir = new File(cache.getCacheDirectory());
    dir.mkdirs();
    for (String name : new String[] {"a", "b", "c"}) {
      File file = new File(dir, name);
      file.createNewFile();
      // The path goes straight into the service's static map for "purge".
      AudioCacheService.getCacheMap("purge").setPath(name, file.getPath());
      cache.setStatus(name, CacheItem.CacheStatus.DOWNLOADED);
      cache.setDeleteIfNotUsed(name, true);
    }
    cache.purgeItems("a", 1);
    Device.run(() -> last("DELETED") != null);
    assertTrue(cache.contains("a"));
    assertFalse(cache.contains("b"));
    assertFalse(new File(dir, "b").exists());

    new File(dir, "c").delete();
    new File(dir, "c/full").mkdirs();
    cache.purgeItems("a", 1);
    Device.run(() -> last("ERROR") != null);
    assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Unable to delete"));

    // With a first argument of 1, adding a second deletable entry drops the first one.
    AudioCacheMap small = new AudioCacheMap(1, null);
    small.setDeleteIfNotUsed("first", true);
    small.setDeleteIfNotUsed("second", true);
    assertFalse(small.contains("first"));
  }

  /**
   * Downloads land under the cache directory and are marked deleteIfNotUsed. An unknown URI still
   * yields an item, with status NONE. Setting DOWNLOADING progress clears the downloaded state.
   */
  @Test
  public void queriesAndSettersWorkOnTheCurrentMap() throws Exception {
    setCacheFile("queries");
    download(LOW);
    String path = cache.getPath(LOW);
    assertTrue(path.startsWith(cache.getCacheDirectory()));
    assertEquals(LOW, cache.getUriForPath(path));
    assertTrue(cache.getItem(LOW).deleteIfNotUsed);
    assertTrue(cache.isDownloaded(LOW));
    assertFalse(cache.contains("unknown"));
    assertEquals(CacheItem.CacheStatus.NONE, cache.getItem("unknown").status);

    cache.setDownloadProgress(LOW, 50, CacheItem.CacheStatus.DOWNLOADING);
    assertEquals(50, cache.getItem(LOW).progress);
    assertFalse(cache.isDownloaded(LOW));
    cache.setDeleteIfNotUsed(LOW, false);
    assertFalse(cache.getItem(LOW).deleteIfNotUsed);
  }
}
