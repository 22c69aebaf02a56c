/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast intent whose action and extras are string keys under the
 * app package. The last loaded or expanded playlist is kept in a static field that other code can
 * read and set directly, and SAVE writes that same playlist, so a load or expansion has to come
 * first. Each step records a PlaylistStatus both in a field and in private shared preferences, so
 * the static query methods can answer from any context. A CANCEL is handled in onStartCommand on
 * the main thread, where it sets volatile flags that the worker checks after a load or expansion
 * returns.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is a simple wrapper around the playlist loading / saving infrastructure,
 * running all operations on its own thread.
 *
 * It keeps the current playlist in RAM, and prevents playlists from being
 * reloaded unnecessarily. It also allows loads and expansions to be cancelled.
 */
@SuppressWarnings("nls")
public class Audio218476_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors; within this class it is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark this loader
	 * cancelled while the worker thread is using it; each load and each save creates a new one.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL and never cleared, so from then on every load or expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Name of the shared preferences file that holds the status under the key STATUS.
	 */
	public static final String PLAYLIST_MANAGER_STATUS_PREF =
			"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, failure, stale cache, missing file or read error. Except on cancel,
	 * the stored status tells which case occurred.
	 */
	private Playlist loadPlaylist(String filename,
			long maxPlaylistCacheAgeMilliseconds) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return null;
		long age = 0;
		try {
			long startTime = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancel sets no status here, so it stays LOADING as the caller set it.
			if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (storage.isCancelled() || storage.hasFailed()) return null;
			// Age runs from the file's lastModified time to the start of the load. With the
			// default limit of 86400000 ms (one day), a file saved two days earlier has an age of
			// 172800000 and is STALE, so null is returned. A negative age, meaning a future
			// timestamp, is also stale. A limit of zero or less accepts any age.
			age = startTime - storage.lastModified;
			if (maxPlaylistCacheAgeMilliseconds > 0 &&
					(age < 0 || age > maxPlaylistCacheAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only the fresh branch builds the playlist, so a stale file is read but never
				// returned.
				playlist = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Retrieve the current status from the shared preferences.
	 * 
	 * @param context the start context
	 * @return the current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_STATUS_PREF, MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN; valueOf throws IllegalArgumentException for
		// text that is not a PlaylistStatus name, and setStatus writes only name() values.
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The failure status is set before broadcastError because the broadcast carries the status
		// field.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set here as well because an expansion with saving calls this method directly;
		// onDestroy checks for SAVING so it leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) return;
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast result
			Intent intent = new Intent();
			intent.setAction(
					"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			// Error writing to file
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first so broadcasts on this thread carry the new value. commit writes
	 * synchronously, so a status query made after this returns sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_STATUS_PREF, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcast an error, when it is impractical or impossible to send
	 * back the playlist.
	 * 
	 * @param filename the playlist file name, or null
	 * @param playlistId the playlist id, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sends the current status field, so callers must set the failure status before calling;
		// receivers use it to tell the cause apart.
		Intent intent = new Intent();
		intent.setAction("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) intent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME",
				filename);
		if (playlistId != null) intent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Return true if the stored status shows that a playlist is being
	 * expanded.
	 * 
	 * @param context the calling context
	 * @return true if the status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return true if the stored status shows that a playlist is being
	 * loaded or expanded.
	 * 
	 * @param context the calling context
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status, so it also covers a save that follows an expansion, since that save
	 * moves the status from EXPANDED to SAVING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	public Audio218476_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio218476_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a pending or running loader is marked
		// cancelled through its state field, and any active expander is cancelled.
		if ((status != PlaylistStatus.SAVING) &&
				(storage != null) && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String action = intent.getAction();
			if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports the request while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 86400000 ms, one day.
				long maxPlaylistCacheAgeMilliseconds = intent.getLongExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxPlaylistCacheAgeMilliseconds);
				// Checked only after loadPlaylist returns, because a CANCEL arriving mid-load only
				// flips flags. A cancel wins even over a playlist that loaded, which is then
				// dropped.
				if (cancelled || (storage != null && storage.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast result
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(
								"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Playlist not available
					Intent broadcast = new Intent();
					broadcast.setAction(
							"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS",
							status.name());
					broadcast.putExtra(
							"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME",
							filename);
					sendBroadcast(broadcast);
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist, so a LOAD must have succeeded first;
				// without one the result is ERROR_EXPANDING.
				Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so the cancel and error broadcasts below name the playlist that
				// was being expanded.
				String id = current.id;
				// All four extras must be string-array resource ids; the default of 0 names no
				// resource.
				int filesResId = intent.getIntExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename  = intent.getStringExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
				// Saving happens only when the flag is true and the filename is not empty. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(
								"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));
				playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander gets the id and title, then the description, source,
						// category and notes of the current playlist, so the expanded playlist
						// keeps them; the four arrays supply the track data.
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = current.description;
							expander.source = current.source;
							expander.category = current.category;
							expander.notes = current.notes;
							playlist = expander
									.expand(this, files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel from onStartCommand during expand makes the expander report cancelled,
				// and any partly built playlist is discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (playlist != null) {
					// EXPANDED is stored before the broadcast; a following save then moves the
					// status to SAVING, then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						// Broadcast result
						Intent broadcast = new Intent();
						broadcast.setAction(
								"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					// There was an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename  = intent.getStringExtra(
						"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before IntentService queues the intent, so a cancel reaches a
		// job that is still running on the worker. super still queues the intent, which is why
		// onHandleIntent has an empty CANCEL branch; stopSelf then leads to onDestroy.
		if (intent != null && "com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.CANCEL".equals(
				intent.getAction())) {
			// Cancel any running load or expansion
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
