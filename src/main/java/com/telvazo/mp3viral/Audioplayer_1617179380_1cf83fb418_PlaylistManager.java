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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's status
 * is stored in shared preferences so getStatus() can read it from outside the service.
 */
public class Audioplayer_1617179380_1cf83fb418_PlaylistManager extends IntentService {
	private static final String PLAYER_PREFS_NAME = "com.example.mp3viral.Audioplayer_1617179380_1cf83fb418.PlaylistManager";
	private static final String PREFIX_ACTION = PLAYER_PREFS_NAME + '.';
	private static final String BROADCAST_PREFIX = PREFIX_ACTION + "broadcast.";
	private static final String EXTRA_PREFIX = "com.example.mp3viral.PlaylistManager.extra.";
	static final String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
	static final String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
	static final String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
	static final String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String KEY_STATUS = "STATUS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Static, so it outlives each service instance. It is replaced only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand() writes these on the main thread while onHandleIntent()
	 * reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Loads the specified playlist into memory.
	 * @param filename	The playlist file name
	 * @param maxAgeMillis The maximum allowable age of the playlist before its treated as stale
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is opened, so the age is now minus
				// timestamp. With maxAgeMillis 86400000 and a file 25 hours old, the age is
				// 90000000, which is too old, so the status becomes STALE.
				long modified = System.currentTimeMillis();

				loader.load(this, filename);
				
				// Has the user asked to terminate?
				if (loader.isCancelled() || loader.hasFailed()) {
					// Just abort
					return null;
				}

				// Is this playlist stale?
				modified -= loader.timestamp;
				// A maxAgeMillis of 0 or less turns the age check off. A negative age means a file
				// dated in the future, which also counts as stale.
				if (maxAgeMillis > 0 && (modified < 0 || modified > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// FRESH is set only after getPlaylist() returns. The IO failures below leave NOT_FOUND or
				// ERROR_LOADING, and the caller gets null.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Creates an intent to load the specified playlist.
	 * @param context The context to use
	 * @param filename The playlist file name
	 * @return The intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD,
				null, context, Audioplayer_1617179380_1cf83fb418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns off the staleness check. Without this extra, onHandleIntent() uses a
		// default of one day (86400000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the last stored playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Returns true if the playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here, and also as saving in isSavingOrExpanding().
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return PREFIX_ACTION;
	}

	public Audioplayer_1617179380_1cf83fb418_PlaylistManager() {
		super("Audioplayer_1617179380_1cf83fb418_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// Stop a running loader unless it is saving
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isRunning() || loader.isPending())) {
			// SAVING is left out so that a save already running when the service is destroyed is
			// not stopped partway.
			loader.mode = Playlist.PlaylistLoader.LoaderMode.STOPPED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Get the maximum age before we treat the cached playlist as stale
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			
			// A null or empty filename fails at once without touching the loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after the load returns, so a cancel that arrives during the load
				// discards its result.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// The playlist could not be loaded; the status set by
					// loadPlaylist() tells the receiver why
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Notify which condition happened
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					// Notify which playlist was involved
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

				} else {
					if (playlist != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, so receivers that call getCurrentPlaylist()
						// see the new playlist.
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null, old = currentPlaylist;
			// Expansion needs a playlist that is already loaded. Without one it fails with no
			// filename or id.
			if (old == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = old.id;
			
			// Each id defaults to 0 when the extra is missing. Resources.getStringArray() throws
			// for an id that doesn't exist, so callers must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename gets past the empty-string check. savePlaylist() then reports
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				// The user cancelled the operation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (old != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(old.id, old.title);
					if (expander != null) {
						// Expand the local resources
						String[] files = res.getStringArray(filesResId);
					    String[] titles = res.getStringArray(titlesResId);
					    String[] descriptions = res.getStringArray(descriptionsResId);
					    String[] trackTypes = res.getStringArray(trackTypesResId);
					    
					    // Perform the expansion
					    expander.sourceDir = old.sourceDir;
					    // Source fields are copied from the old playlist so the expanded one keeps
					    // the same origin.
					    expander.files = old.files;
					    expander.sourceFile = old.sourceFile;
					    expander.sourceKey = old.sourceKey;
					    playlist = expander.expand(files, titles, descriptions, trackTypes)
					    	.build();
					}
				}				
			}
			
			// Cancellation wins even if expand() returned a playlist.
			if (expander != null && expander.isCancelled()) {
				// The user cancelled the operation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlist);
				
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(expandedIntent);
				
				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save, so onDestroy() sees SAVING and leaves it
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. This lets CANCEL stop work already
		// in progress on the worker. super still queues the intent, and onHandleIntent() ignores
		// it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Tell the loader to stop processing playlists
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoaderMode.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Stores the playlist status
	 * @param status The status to store
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Callers set the status before broadcasting, because broadcastError() and the NOT_LOADED
		// intent read the status field.
		putStatus(KEY_STATUS, status);
	}

	/**
	 * Stores the current status string.
	 * @param key	The key to use
	 * @param status The status to set
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYER_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so getStatus() elsewhere sees the new value as
				// soon as this returns.
				editor.commit();					
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
}
