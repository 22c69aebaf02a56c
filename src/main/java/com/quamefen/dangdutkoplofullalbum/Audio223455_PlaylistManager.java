package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio223455_PlaylistManager extends IntentService {

    /**
     * Static so it outlives any one service instance: LOAD and a successful EXPAND write it,
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio223455_PlaylistManager() {
        super("Audio223455_PlaylistManager");
    }

    /**
     * Gets the playlist that the service most recently loaded or expanded.
     *
     * @return The playlist that the service most recently loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. If the loader
     * is cancelled, the status stays as the caller left it; if it fails, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
		    	this.loader.load(this, filename);
		    	if (this.loader.isCancelled() == false && this.loader.hasFailed() == false) {
		    		long age = now - this.loader.lastModified;
		    		// maxAgeMillis <= 0 turns off the age check. A negative age (saved time in the
		    		// future) counts as stale. The default 86400000 is 24 × 60 × 60 × 1000, one
		    		// day, so a file saved 25 hours ago is STALE.
		    		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						p = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
		    	this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
    }

    /**
     * Gets the playlist manager's current status.
     *
     * @param context The activity or service context.
     * @return The playlist manager's current status.
     */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	// Reads the persisted status, so other components can query it without binding to the
    	// service. It is UNKNOWN if nothing was ever stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	// This preferences name and the "STATUS" key must match those in setStatus.
    	SharedPreferences prefs = context.getSharedPreferences("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
		   // The stored string must be a PlaylistStatus constant name, or valueOf throws
		   // IllegalArgumentException.
		   status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

    	return status;
    }

    /**
     * Sets the playlist that the service should consider the most recently
     * loaded playlist.
     *
     * @param p The playlist that the service should consider the most recently
     * loaded playlist.
     */
	static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename counts as a save error. The outcome is
     * PLAYLIST_SAVED with status SAVED, or ERROR with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean errorSaving = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Stored in this.loader so that CANCEL can reach it. onDestroy leaves it alone while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);

	    	if (this.loader != null) {
		    	try {
					this.loader.save(this, filename);
			    	this.setStatus(PlaylistStatus.SAVED);

					// notify any parties listening for this broadcast that a playlist has been saved
					Intent intent = new Intent();
					intent.setAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(intent);
				}
		    	catch (IOException e) {
		    		errorSaving = true;
		    		e.printStackTrace();
		    	}
	    	}
		}
		else {
    		errorSaving = true;
		}

		if (errorSaving) {
	    	this.setStatus(PlaylistStatus.ERROR_SAVING);

	    	this.broadcastError(filename, null);
		}
    }

	/**
	 * Keeps the field and the persisted copy in step. commit() writes synchronously, so a receiver
	 * of the following broadcast that calls getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so callers must call setStatus before
	 * this method.
	 */
	private void broadcastError(String filename, String playlistId) {
    	// notify any parties listening for this broadcast of the error and the current status
		Intent intent = new Intent();
		intent.setAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(intent);
	}

	/**
	 * Convenience method making it easier to check whether the playlist
	 * manager is currently expanding the playlist.
	 *
	 * @param context The activity or service context.
	 * @return Whether the playlist manager is currently expanding the
	 * playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio223455_PlaylistManager.getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method making it easier to check whether the playlist
	 * manager is currently loading or expanding the playlist.
	 *
	 * @param context The activity or service context.
	 * @return Whether the playlist manager is currently loading or
	 * expanding the playlist.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio223455_PlaylistManager.getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method making it easier to check whether the playlist
	 * manager is currently saving or expanding the playlist.
	 *
	 * @param context The activity or service context.
	 * @return Whether the playlist manager is currently saving or
	 * expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio223455_PlaylistManager.getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Initializes the playlist manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Stops the loader or expander if appropriate when the playlist manager
	 * is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Skipped while SAVING, so destroying the service does not mark a write in progress as
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
			// cancel the loader
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the intent passed to this playlist manager.
	 * <p>
	 * The LOAD action expects a FILENAME extra and an optional
	 * MAX_AGE_MILLISECS extra (one day by default). A saved playlist older
	 * than the maximum age is not loaded and the status is set to STALE.
	 * Broadcasts PLAYLIST_LOADED if the playlist is loaded, PLAYLIST_NOT_LOADED
	 * with the current status otherwise, or ERROR if the file name is missing
	 * or the load was cancelled.
	 * <p>
	 * The EXPAND action expands the current playlist with the string arrays
	 * named by the FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
	 * TRACK_TYPES_RES_ID extras, which must be in corresponding order.
	 * Broadcasts PLAYLIST_EXPANDED on success or ERROR otherwise. If the
	 * intent has a non-empty FILENAME and SAVE_AFTER_EXPANDING is true, the
	 * expanded playlist is then saved.
	 * <p>
	 * The SAVE action saves the current playlist to the file named by the
	 * FILENAME extra. Broadcasts PLAYLIST_SAVED on success or ERROR otherwise.
	 * <p>
	 * The CANCEL action is handled in {@link #onStartCommand(Intent, int, int)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.LOAD".equals(action)) {
		    	// Set before reading, so isLoadingOrExpanding reports true for the whole load.
		    	this.setStatus(PlaylistStatus.LOADING);

		    	// get required file name
				String filename = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");

				// get optional maximum age of the saved version of the
				// playlist before it is considered stale
				long maxAgeMillis = intent.getLongExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist p = this.loadPlaylist(filename, maxAgeMillis);
				    // Any of the three cancel flags turns the result into CANCELLED_LOADING, even
				    // if a playlist was built.
				    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
				    		(this.expander == null || !this.expander.isCancelled())) {
						// if we loaded the playlist rather than skipping it (p == null)
						// broadcast the load to any listeners
						if (p != null) {
							if (p != null) {
						    	// notify any parties listening for this broadcast that a playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio223455_PlaylistManager.setCurrentPlaylist(p);
								broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else {
					    	// notify any parties listening for this broadcast that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
							// nothing was loaded.
							broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
				    }
				    else {
				    	this.setStatus(PlaylistStatus.CANCELLED_LOADING);

				    	this.broadcastError(filename, null);
				    }
				}
				else {
			    	this.setStatus(PlaylistStatus.ERROR_LOADING);

			    	this.broadcastError(filename, null);
				}
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.EXPAND".equals(action)) {
		    	this.setStatus(PlaylistStatus.EXPANDING);

		    	boolean errorExpanding = false;

		    	// EXPAND works on the current playlist. With none loaded, the result is
		    	// ERROR_EXPANDING.
		    	Playlist p = currentPlaylist;
		    	String playlistId = null;
		    	if (p != null) {
			    	// Captured before p is replaced or cleared, so later error broadcasts can
			    	// still name the playlist.
			    	playlistId = p.id;
				    // All four extras are required. The default 0 is not a valid resource id, and
				    // getStringArray throws Resources.NotFoundException for it.
				    int filesResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
				    int titlesResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
				    int descriptionsResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    int trackTypesResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");

					// An empty FILENAME turns off saving. A null one is passed to savePlaylist,
					// which reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (!this.cancelled) {
				    	if (p != null) {
				            Resources res = this.getResources();
				            if (res != null) {
						    	// The expander takes over the id, name and metadata, so the
						    	// expanded playlist keeps them.
						    	this.expander = new Playlist.PlaylistExpander(p.id, p.title);
						    	if (this.expander != null) {
							    	// The four arrays are matched by index, so the resources must
							    	// list entries in the same order.
							    	String[] files = res.getStringArray(filesResId);
							    	String[] titles = res.getStringArray(titlesResId);
							    	String[] descriptions = res.getStringArray(descriptionsResId);
							    	String[] trackTypes = res.getStringArray(trackTypesResId);
						    		this.expander.description = p.description;
						    		this.expander.language = p.language;
						    		this.expander.category = p.category;
						    		this.expander.version = p.version;

						    		p = this.expander.expand(this, files, titles, descriptions, trackTypes).build();
						    	}
						    	else {
						    		p = null;
						    	}
				            }
				            else {
				            	p = null;
				            }
				    	}
					}
					else {
				    	// Set before broadcastError, because the broadcast carries the current
				    	// status.
				    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				    	this.broadcastError(null, p.id);

						p = null;
						return;
					}

				    // A CANCEL that arrives during expand() ends here: no EXPANDED broadcast, and
				    // the current playlist stays unchanged.
				    if (this.expander != null && this.expander.isCancelled()) {
				    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				    	this.broadcastError(null, playlistId);
				    }
				    else {
						if (p != null) {
					    	this.setStatus(PlaylistStatus.EXPANDED);

							if (p != null) {
						    	// notify any parties listening for this broadcast that a playlist has been expanded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio223455_PlaylistManager.setCurrentPlaylist(p);
								broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", p.id);
								this.sendBroadcast(broadcastIntent);
							}

							// Saving happens after the EXPANDED broadcast, so the status then
							// moves on to SAVING and SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(p, filename);
							}
						}
						else {
					    	errorExpanding = true;
						}
				    }
		    	}
		    	else {
			    	errorExpanding = true;
		    	}

				if (errorExpanding) {
			    	this.setStatus(PlaylistStatus.ERROR_EXPANDING);

			    	this.broadcastError(null, playlistId);
				}
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid. This call covers
				// the case where they are not.
				this.setStatus(PlaylistStatus.SAVING);

				this.savePlaylist(Audio223455_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Responds to requests to start the playlist manager. A CANCEL action
	 * marks the manager as cancelled, stops the loader or expander if
	 * present and stops the service.
	 *
	 * @param intent the Intent supplied to {@link android.content.Context#startService
	 * 	Context.startService(Intent)}, as given.
	 * @param flags additional data about this start request.
	 * @param startId a unique integer representing this specific request to
	 * 	start.
	 * @return The value returned by the superclass.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so CANCEL can reach work
    	// already running instead of waiting behind it.
    	if (intent != null && "com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
    		// Never cleared here, so every later LOAD or EXPAND handled by this instance reports
    		// cancellation.
    		this.cancelled = true;

    		if (this.loader != null) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}

    		if (this.expander != null) {
    			this.expander.cancel();
    		}

    		this.stopSelf();
    	}

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent,flags,startId);
    }
}
