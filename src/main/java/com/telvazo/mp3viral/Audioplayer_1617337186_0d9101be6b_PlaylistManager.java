/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the step from
 * the action string of each queued intent, and reports each outcome as a local broadcast carrying
 * the filename, playlist id or status name. A playlist that has been loaded or expanded is kept in
 * a static field, so a later EXPAND or SAVE intent works on it even after the service instance is
 * gone. Every status change goes through setStatus, which writes the enum name to shared
 * preferences; the static helpers read that stored value, not the field. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets flags that the worker checks after loading or
 * expanding.
 */
package com.telvazo.mp3viral;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1617337186_0d9101be6b_PlaylistManager extends IntentService {
    /**
     * These actions select the branch taken in onHandleIntent; CANCEL is acted on in
     * onStartCommand before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.action.CANCEL";
    /**
     * EXTRA_STATUS and EXTRA_PLAYLIST_ID are only written into outgoing broadcasts, the other
     * extras are read from request intents, and EXTRA_FILENAME is also echoed back in broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.telvazo.mp3viral.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telvazo.mp3viral.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.telvazo.mp3viral.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telvazo.mp3viral.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telvazo.mp3viral.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telvazo.mp3viral.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telvazo.mp3viral.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.telvazo.mp3viral.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.telvazo.mp3viral.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * All of these go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.broadcast.ERROR";
    /**
     * Shared-preferences file that holds the persisted status under the key "STATUS".
     */
    public static final String MANAGER_PREF_FILENAME = "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load or a save, whichever ran last; onDestroy looks at mStatus to
     * tell the two apart.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its intent
     * queue is empty.
     */
    private static Playlist mSharedPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * same instance reports cancellation.
     */
    private volatile boolean mCancelled;

    public Audioplayer_1617337186_0d9101be6b_PlaylistManager() {
        // The string names the worker thread.
        super("Audioplayer_1617337186_0d9101be6b_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the expiry check in loadPlaylist, whereas a LOAD intent without
     * this extra falls back to one day (86400000 ms).
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617337186_0d9101be6b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, and mStatus
     * tells which; a cancelled or failed load that throws nothing leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        mLoader = new Playlist.PlaylistLoader();

        if (null != mLoader) {
            try {
                // Taken before load so the time spent loading is not counted in the age.
                long now = System.currentTimeMillis();

                mLoader.load(this, filename);

                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // Example: a timestamp 2000 ms before now with a max age of 1000 gives age
                    // 2000, so the playlist is STALE; a timestamp later than now gives a negative
                    // age and is also STALE.
                    long age = now - mLoader.timestamp;

                    // A max age of 0 or below skips this check entirely.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // Expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it can receive a playlist that is later reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static String getActionPrefix() {
        return "com.telvazo.mp3viral.Audioplayer_1617337186_0d9101be6b.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent and every broadcast helper use it, and onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, mLoader holds the save, so it is left alone; only a loader doing a load is
        // marked cancelled.
        if (mStatus != PlaylistStatus.SAVING
                && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
        }

        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename is reported as ERROR_LOADING with no load attempted.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after loading and wins even when a playlist came
                    // back, which is then neither shared nor broadcast.
                    if (mCancelled
                            || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist != null) {
                            // Playlist loaded
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getSharedPlaylist see the new playlist.
                                mSharedPlaylist = playlist;
                                intent2.putExtra(EXTRA_FILENAME, filename);
                                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intent2);
                            }
                        } else {
                            // Playlist not loaded
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status name lets receivers tell STALE, NOT_FOUND and
                            // ERROR_LOADING apart, or see LOADING for a failure that threw
                            // nothing.
                            intent2.putExtra(EXTRA_STATUS, mStatus.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs an earlier LOAD or setSharedPlaylist; otherwise it ends in
                // ERROR_EXPANDING with no id.
                final Playlist playlist = mSharedPlaylist;

                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId =
                            playlist != null ? playlist.id : null;
                    // The four array IDs default to 0, so callers must supply a valid string-array
                    // resource for each.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, so with
                    // the flag set savePlaylist is called with null and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource is read, and this path returns at once.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist != null ? playlist.id : null);
                        return;

                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the source playlist's id and title; the
                            // lines below copy the rest of its metadata.
                            mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (null != mExpander) {
                                // Obtain XML resources for expansion
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                mExpander.description = playlist.description;
                                mExpander.author = playlist.author;
                                mExpander.imageUri = playlist.imageUri;
                                mExpander.genre = playlist.genre;
                                expandedPlaylist = mExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expansion, so a cancel that arrives during expand discards the
                    // result.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist, so a later SAVE writes the expanded
                            // one.
                            mSharedPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and
                        // then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared right now; if there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = mSharedPlaylist;
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can set the cancel flags
        // while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;

            if (mLoader != null) {
                mLoader.mode = Playlist.PlaylistLoader.LoaderMode.CANCELLED;
            }

            if (mExpander != null) {
                mExpander.cancel();
            }

            // Asks the service to stop, which brings onDestroy, where any pending or running
            // loader or expander is cancelled again.
            stopSelf();
        }

        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The stored value must be a PlaylistStatus constant name, because valueOf throws on
     * anything else. Renaming a constant makes previously persisted statuses unreadable.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        // Stays UNKNOWN when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                MANAGER_PREF_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit writes synchronously, so the stored status already matches mStatus when setStatus
     * returns.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
                MANAGER_PREF_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Any failure, including a null playlist or an empty filename, ends in ERROR_SAVING plus an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as in the SAVE branch because the save-after-expanding path arrives
            // with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replaces mLoader; the SAVING status keeps onDestroy from marking this loader
            // cancelled.
            mLoader = new Playlist.PlaylistLoader(playlist);

            if (null != mLoader) {
                try {
                    mLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent2 = new Intent();
        intent2.setAction(BROADCAST_PLAYLIST_SAVED);
        intent2.addCategory(Intent.CATEGORY_DEFAULT);
        intent2.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent2);
    }

    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        saveStatusPref("STATUS", mStatus);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the current status name; the filename and playlist id are added only when
        // they are non-null.
        intent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they need only a ContextWrapper, and they return
     * the last status written, which may come from an earlier process run.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The same static field that LOAD and EXPAND fill in; setting it from outside lets EXPAND or
     * SAVE work on a playlist that did not come from a load.
     */
    static Playlist getSharedPlaylist() {
        return mSharedPlaylist;
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        mSharedPlaylist = sharedPlaylist;
    }
}
