/*
 * Runs the player screen. onCreate registers one local receiver for the playlist manager's and the
 * cache's broadcasts, starts and binds AudioCacheService, and asks the playlist manager to load
 * the saved playlist; when that load is reported as failed, the bundled tracks are expanded
 * instead. Each row shows a track's title and cache status and is refreshed on every cache
 * broadcast. A tap plays, cancels or downloads a track, or loads a playlist item's tracks through
 * ResultLoader. A long press reads the track's tags, and the nested classes carry the results back
 * through the activity's fields into dialog 2.
 */
package com.telvazo.mp3viral;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: the tracks of the playlist, each with its cache status,
 * and a status line.
 */
public class Audioplayer_1617337186_0d9101be6b extends Activity {
  static final String CACHE_FILENAME = "audio_cache.json";
  static final String PLAYLIST_FILENAME = "playlist.json";
  private static final String CACHE_BROADCAST = "com.telvazo.mp3viral.AudioCache.broadcast.";

  /**
   * Set by PlaylistResultListener.onError, shown when a playlist load yields no tracks, and
   * cleared before each load.
   */
  String errorText = "";
  /**
   * These track info fields are filled by ShowTrackInfo or ShowEmptyTrackInfo just before dialog 2
   * is shown, and onCreateDialog reads them when it builds that dialog.
   */
  String trackPath = "";
  String artist = "";
  String title = "";
  String album = "";
  String extra = "";
  String trackTitle = "";
  /**
   * Set true only after the fields above hold one track's info; resetTrackInfo clears it.
   */
  boolean infoReady;

  /**
   * Null until the service connects and again after it disconnects; every use checks for that.
   */
  private AudioCacheApi cache;
  /**
   * The rows shown, replaced as a whole by showTracks.
   */
  private final List<AudioItem> tracks = new ArrayList<>();
  private TextView status;

  private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Android's two-line list item: text1 gets the title and text2 gets the status from
      // describe.
      return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
              .inflate(android.R.layout.simple_list_item_2, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      AudioItem item = tracks.get(position);
      ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
      ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(describe(item));
      // The listeners are set on every bind because a recycled view must act on the item it now
      // shows.
      holder.itemView.setOnClickListener(v -> onTrackClick(item));
      holder.itemView.setOnLongClickListener(v -> {
        showTrackInfo(item);
        return true;
      });
    }

    @Override
    public int getItemCount() {
      return tracks.size();
    }
  };

  private final ServiceConnection connection = new ServiceConnection() {
    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder hands out the service itself as AudioCacheApi. The cache file is named before
      // the first refresh.
      cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
      cache.setCacheFile(CACHE_FILENAME);
      updateDisplay();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Cache broadcasts other than ERROR, that is STATUS_CHANGE, DOWNLOADED, DELETED and LOADED,
      // only refresh the rows.
      String action = intent.getAction();
      if (Audioplayer_1617337186_0d9101be6b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
        expandBundledPlaylist();
      } else if (Audioplayer_1617337186_0d9101be6b_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
              || Audioplayer_1617337186_0d9101be6b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
        // The title comes from AudioService's copy of the playlist, and the tracks come from the
        // manager's shared copy.
        setTitle(AudioService.getPlaylist().title);
        showTracks(Audioplayer_1617337186_0d9101be6b_PlaylistManager.getSharedPlaylist().tracks);
      } else if ((CACHE_BROADCAST + "ERROR").equals(action)) {
        String message = intent.getStringExtra("com.telvazo.mp3viral.extra.ERROR_MESSAGE");
        // An ERROR without a message leaves the status line as it was.
        if (message != null) status.setText(message);
      } else {
        updateDisplay();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player);
    status = findViewById(R.id.status);
    RecyclerView list = findViewById(R.id.tracks);
    list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    list.setAdapter(adapter);

    // The receiver is registered before any service is started, so no broadcast they send is
    // missed.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Audioplayer_1617337186_0d9101be6b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
    filter.addAction(Audioplayer_1617337186_0d9101be6b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
    filter.addAction(Audioplayer_1617337186_0d9101be6b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
      filter.addAction(CACHE_BROADCAST + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

    // Started as well as bound, so the service keeps running after the activity unbinds.
    startService(new Intent("com.telvazo.mp3viral.AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
    startService(Audioplayer_1617337186_0d9101be6b_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
  }

  @Override
  protected void onDestroy() {
    // Undoes onCreate's registration and binding; the started cache service goes on running.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    unbindService(connection);
    super.onDestroy();
  }

  /**
   * First start, or a missing or stale file: the bundled tracks are expanded into the base
   * playlist and saved, so the next start loads them.
   */
  private void expandBundledPlaylist() {
    Audioplayer_1617337186_0d9101be6b_PlaylistManager.setSharedPlaylist(
            new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
    // The four resource arrays are passed by id. SAVE_AFTER_EXPANDING together with FILENAME asks
    // for the result to be written to the same file that onCreate loads.
    startService(new Intent(Audioplayer_1617337186_0d9101be6b_PlaylistManager.ACTION_EXPAND, null, this,
            Audioplayer_1617337186_0d9101be6b_PlaylistManager.class)
            .putExtra(Audioplayer_1617337186_0d9101be6b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
            .putExtra(Audioplayer_1617337186_0d9101be6b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
            .putExtra(Audioplayer_1617337186_0d9101be6b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
            .putExtra(Audioplayer_1617337186_0d9101be6b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
            .putExtra(Audioplayer_1617337186_0d9101be6b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
            .putExtra(Audioplayer_1617337186_0d9101be6b_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
  }

  private void showTracks(List<AudioItem> items) {
    tracks.clear();
    tracks.addAll(items);
    updateDisplay();
  }

  /**
   * The row's second line: the track's cache status, or that it is a playlist.
   */
  private String describe(AudioItem item) {
    if (item.isPlaylist()) return getString(R.string.playlist);
    if (cache == null) return "";
    // Example: a READY track whose file exists shows the DOWNLOADED entry, while a QUEUED one
    // shows its stored status.
    CacheItem.CacheStatus state = cache.isDownloaded(item.path)
            ? CacheItem.CacheStatus.DOWNLOADED : cache.getItem(item.path).status;
    // cache_status must hold one string per CacheStatus in enum order, since the ordinal indexes
    // it.
    return getResources().getStringArray(R.array.cache_status)[state.ordinal()];
  }

  private void onTrackClick(AudioItem item) {
    if (item.isPlaylist()) {
      errorText = "";
      // errorText is cleared first, so a load that fails without code -3 or -1 shows a blank
      // status line.
      new ResultLoader(this, new PlaylistResultListener(this, item)).execute(item.path);
    } else if (cache != null) {
      // isDownloaded is checked before this status, so a finished download plays instead of being
      // fetched again.
      CacheItem.CacheStatus state = cache.getItem(item.path).status;
      Intent play = AudioService.createPlayIntent(this, item.path, CACHE_FILENAME);
      if (cache.isDownloaded(item.path)) {
        startService(play);
      } else if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
        // A second tap on a queued or running download cancels it.
        cache.cancelDownload(item.path);
      } else {
        boolean autoplay = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(SettingsActivity.KEY_AUTOPLAY, false);
        // The request code is the uri's hash, so each track gets its own pending play intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras on a repeat request.
        cache.download(item.path, false, autoplay, PendingIntent.getService(this, item.path.hashCode(), play,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
      }
    }
  }

  /**
   * Dialog 3 while the tags of a downloaded track are read off the main thread; then ShowTrackInfo
   * with them, or ShowTrackInfoError when they can't be read. A track not downloaded goes straight
   * to ShowEmptyTrackInfo.
   */
  private void showTrackInfo(AudioItem item) {
    showDialog(3);
    Handler handler = new Handler(Looper.getMainLooper());
    if (cache == null || !cache.isDownloaded(item.path)) {
      // Posted rather than run at once, so the progress dialog is removed on a later pass of the
      // main loop, just as on the threaded path.
      handler.post(new ShowEmptyTrackInfo(this, item));
      return;
    }
    // Read on the main thread before the worker starts, so the worker never touches cache.
    String path = cache.getPath(item.path);
    TrackInfoCallback callback = new ShowTrackInfo(this, item);
    new Thread(() -> {
      // extractMetadata returns null for a tag the file lacks, and such a null is passed on as it
      // is.
      try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
        retriever.setDataSource(path);
        TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        handler.post(() -> callback.onTrackInfo(info));
      } catch (IOException | RuntimeException e) {
        // Both outcomes are posted to the main thread because dialogs and views may only be
        // touched there.
        handler.post(new ShowTrackInfoError(this));
      }
    }).start();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Shown while a track's tags are read; whichever of the three result handlers runs removes it.
    if (id == 3) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.reading_track_info));
      return dialog;
    }
    if (id == 2) {
      // Copied so the delete button acts on the track shown, even if trackPath changes later.
      final String uri = trackPath;
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
              .setTitle(trackTitle)
              .setMessage(getString(R.string.track_info, artist, title, album, extra, trackPath))
              .setNegativeButton(android.R.string.ok, null);
      if (cache != null && cache.isDownloaded(uri)) {
        // Offered only if the track was downloaded when the dialog was built.
        builder.setPositiveButton(R.string.delete_download, (d, which) -> cache.deleteDownload(uri));
      }
      Dialog dialog = builder.create();
      // Made anew for each track
      dialog.setOnDismissListener(d -> removeDialog(2));
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(R.string.settings);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the settings item is ever added, so any selection opens settings.
    startActivity(new Intent(this, SettingsActivity.class));
    return true;
  }

  /**
   * An empty result shows the saved error text; otherwise the status line is cleared and the
   * result's tracks replace the list.
   */
  void handlePlaylistResult(AudioItem item, PlaylistResult result) {
    if (result.tracks.isEmpty()) {
      status.setText(errorText);
    } else {
      clearStatus();
      showTracks(result.tracks);
    }
  }

  /**
   * Empties every track info field so nothing from the previous track carries into dialog 2.
   */
  void resetTrackInfo() {
    infoReady = false;
    trackPath = "";
    artist = "";
    title = "";
    album = "";
    extra = "";
    trackTitle = "";
  }

  void updateDisplay() {
    adapter.notifyDataSetChanged();
  }

  void clearStatus() {
    status.setText("");
  }

  /**
   * Passes ResultLoader's outcome to the activity. Errors only record their text, and
   * handlePlaylistResult decides whether to show it.
   */
  static final class PlaylistResultListener implements ResultLoader.LoadListener {
    final Audioplayer_1617337186_0d9101be6b owner;

    final AudioItem item;


    PlaylistResultListener(Audioplayer_1617337186_0d9101be6b owner,
        AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
      owner.handlePlaylistResult(item, result);
    }

    @Override
    public final void onError(String errorText, int code) {
      // Only codes -3 and -1 keep the text. Any other code leaves errorText unchanged.
      if (code == -3
          || code == -1) {
        owner.errorText = errorText;
      }
    }
  }

  /**
   * Main-thread handler for the tags read from a downloaded track.
   */
  static final class ShowTrackInfo implements TrackInfoCallback {
    final Audioplayer_1617337186_0d9101be6b owner;

    final AudioItem item;


    ShowTrackInfo(Audioplayer_1617337186_0d9101be6b owner,
        AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // The order matters: the progress dialog goes first, then the fields are refilled, and
      // showDialog(2) comes last so onCreateDialog builds from this track's values.
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.trackPath = item.path;
      // A null info still leads to dialog 2, but with artist, title and album set to empty
      // strings.
      if (info != null) {
        owner.artist = info.artist;
        owner.title = info.title;
        owner.album = info.album;
      } else {
        owner.artist = "";
        owner.title = "";
        owner.album = "";
      }
      owner.extra = "";
      owner.trackTitle = item.title;
      owner.updateDisplay();
      owner.infoReady = true;
      owner.clearStatus();
      owner.showDialog(2);
    }
  }

  /**
   * Used when the track is not downloaded or no cache is bound, so there are no tags to read.
   */
  static final class ShowEmptyTrackInfo implements Runnable {
    final Audioplayer_1617337186_0d9101be6b owner;
    final AudioItem item;

    ShowEmptyTrackInfo(Audioplayer_1617337186_0d9101be6b owner,
        AudioItem item) {
      this.owner = owner;
      this.item = item;
    }

    /**
     * Same result as a null TrackInfo in ShowTrackInfo: blank artist, title and album, then
     * dialog 2.
     */
    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.clearStatus();
      owner.trackPath = item.path;
      owner.artist = "";
      owner.title = "";
      owner.album = "";
      owner.extra = "";
      owner.trackTitle = item.title;
      owner.updateDisplay();
      owner.infoReady = true;
      owner.showDialog(2);
    }

  }

  /**
   * Leaves the track info fields and dialog 2 untouched; it only closes the progress dialog and
   * shows a toast.
   */
  static final class ShowTrackInfoError implements Runnable {
    final Audioplayer_1617337186_0d9101be6b owner;

    ShowTrackInfoError(Audioplayer_1617337186_0d9101be6b owner) {
      this.owner = owner;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info,
          Toast.LENGTH_LONG).show();
    }
  }
}
