package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach an operation that is already running.
 */
public class Audio223454_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's background thread.
	 */
	public Audio223454_PlaylistManager() {
		super("Audio223454_PlaylistManager");
	}

	/**
	 * Name of the preferences file where writeStatus stores the last status under the key
	 * "STATUS". readStatus reads it from other components.
	 */
	static final String preferencesName = "com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager";

	//region action, extra and broadcast names
	private static final String prefix = "com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager";

	/**
	 * Load a playlist from a file into internal memory
	 */
	static final String ACTION_LOAD = prefix + ".action.LOAD";

	/**
	 * Expand the loaded playlist, optionally saving it afterwards
	 */
	static final String ACTION_EXPAND = prefix + ".action.EXPAND";

	/**
	 * Save the playlist in memory to the file system
	 */
	static final String ACTION_SAVE = prefix + ".action.SAVE";

	/**
	 * Cancel the load, expand or save action
	 */
	static final String ACTION_CANCEL = prefix + ".action.CANCEL";

	/**
	 * The file name to load from or save to.
	 */
	private static final String extra_prefix = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra";
	static final String EXTRA_FILENAME = extra_prefix + ".FILENAME";

	/**
	 * Name of the current status, added to error and not-loaded broadcasts so that receivers can identify the cause.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = extra_prefix + ".STATUS";

	/**
	 * Maximum age of the saved playlist file; an older file is reported as stale. Zero or less disables the check.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix + ".MAX_AGE_MILLISECS";

	/**
	 * Id of the playlist concerned, added to expand and error broadcasts
	 */
	static final String EXTRA_PLAYLIST_ID = extra_prefix + ".PLAYLIST_ID";

	/**
	 * On expand, the string array resource with the file names of the items to expand the playlist with
	 */
	static final String EXTRA_FILES_RES_ID = extra_prefix + ".FILES_RES_ID";

	/**
	 * On expand, the string array resource with the titles
	 */
	static final String EXTRA_TITLES_RES_ID = extra_prefix + ".TITLES_RES_ID";

	/**
	 * On expand, the string array resource with the descriptions
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + ".DESCRIPTIONS_RES_ID";

	/**
	 * On expand, the string array resource with the track types
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix + ".TRACK_TYPES_RES_ID";

	/**
	 * On expand, whether to save the expanded playlist to EXTRA_FILENAME afterwards. It is ignored
	 * when the file name is empty.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + ".SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions sent by this service.
	 */
	private static final String bcField_prefix = prefix + ".broadcast";

	// sent after a successful LOAD
	static final String BCF_PLAYLIST_LOADED = bcField_prefix + ".PLAYLIST_LOADED";

	// happens only after EXPAND
	static final String BCF_PLAYLIST_EXPANDED = bcField_prefix + ".PLAYLIST_EXPANDED";

	// sent after SAVE, or after EXPAND when saving afterwards was requested
	static final String BCF_PLAYLIST_SAVED = bcField_prefix + ".PLAYLIST_SAVED";

	// happens only after LOAD
	static final String BCF_PLAYLIST_NOT_LOADED = bcField_prefix + ".PLAYLIST_NOT_LOADED";

	/**
	 * Sent when an action fails or is cancelled. It carries the status name and, where known, the
	 * file name or playlist id.
	 */
	static final String BCF_PLAYLIST_ERROR = bcField_prefix + ".ERROR";
	//endregion

	/**
	 * The playlist currently held in memory.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile so that a cancel action arriving on another thread can stop the running operations.
	 */
	/*EXPANDING       */ private volatile Playlist.PlaylistExpander expander;
	/*LOAD, SAVE */ private volatile Playlist.PlaylistLoader fileStore;

	// last status; it is also stored in the shared preferences
	/*ALL             */ private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set when a cancel action arrives; checked after loading and before expanding.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The new PlaylistLoader is kept in a field so that a cancel or onDestroy can reach it. Returns
	 * null when the load was cancelled, failed, stale, missing or unreadable. When cancelled or
	 * failed, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long loadIfOlderThanMillisecs) {
		Playlist loaded = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Age is measured from before the read starts. With a max age of 86,400,000 ms, a
				// file saved 25 hours earlier is STALE. So is one whose save time is later than
				// now.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (fileStore.isCancelled()) {
					// stopped while loading: nothing to return
				} else if (fileStore.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				} else if (loadIfOlderThanMillisecs > 0 && (now - fileStore.lastModified < 0 || now - fileStore.lastModified > loadIfOlderThanMillisecs)) {
					// the file is older than allowed, or its time lies in the future
					writeStatus(PlaylistStatus.STALE);
				} else {
					loaded = fileStore.getPlaylist(this);
					writeStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is its subclass.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// Falls back to UNKNOWN when nothing has been stored yet. valueOf throws if the stored
		// name no longer matches an enum constant, so renaming a constant breaks values already
		// saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The field is static, so the playlist outlives the service instance and is shared with other
	 * callers in the process.
	 */
	static void setPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null or empty file name gives ERROR_SAVING. A null name is left out of the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);

			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					// SAVED is stored before the broadcast, so receivers that read the stored
					// status see it.
					writeStatus(PlaylistStatus.SAVED);

					//region broadcast the saved file name
					Intent savedBroadcastIntent = new Intent();
					savedBroadcastIntent.setAction(BCF_PLAYLIST_SAVED);
					savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(savedBroadcastIntent);
					//endregion

				} catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes to the {@link #status} variable and to the shared preferences of this service
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so the stored status is in place before the static is...
		// checks in other components read it.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(preferencesName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(BCF_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call writeStatus first so that this name reflects the cause.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		sendBroadcast(intent);
	}

	/**
	 * Whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isRunning() || fileStore.isPending())
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
				final long loadIfOlderThanMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, loadIfOlderThanMillisecs);

					// Cancellation takes precedence over the result: CANCELLED_LOADING is reported
					// and a loaded playlist is discarded.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCF_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getPlaylist get the new one.
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCF_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// the status has been set in loadPlaylist()
						broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);

				Playlist pl = currentPlaylist;
				String playlist_id;
				if (pl == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlist_id = pl.id;

					// A missing extra defaults to 0, which is not a valid resource id;
					// getStringArray then throws, so all four ids are required.
					int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this check. savePlaylist then reports
					// ERROR_SAVING.
					boolean willSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded_pl = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(files_id),
										titles = res.getStringArray(titles_id),
										descriptions = res.getStringArray(descriptions_id),
										types = res.getStringArray(types_id);

								// carry the playlist's settings over to the expander
								Playlist.PlaylistExpander expanderB = expander;
								// The expanded playlist keeps the sort order, shuffle mode, repeat
								// mode and position of the loaded one.
								expanderB.sortOrder = pl.sortOrder;
								expanderB.shuffleMode = pl.shuffleMode;
								expanderB.repeatMode = pl.repeatMode;
								expanderB.currentPosition = pl.currentPosition;

								expanded_pl = expanderB.expand(this, files, titles, descriptions, types).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is never announced even
					// if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (expanded_pl != null) {
						writeStatus(PlaylistStatus.EXPANDED);

						// announce the expanded playlist
						if (expanded_pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCF_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded_pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_pl.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
						if (willSave) {
							savePlaylist(expanded_pl, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is written again inside savePlaylist when the arguments are valid.
				writeStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset. Any intent already queued on this instance then reports
				// a cancellation.
				cancelled = true;

				//region cancel the running operations
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				//endregion

				stopSelf();
			}
		}
		// The cancel intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
