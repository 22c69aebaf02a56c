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
 * IntentService runs each queued intent in turn on one worker thread, while onStartCommand and
 * onDestroy run on the main thread. Status is mirrored to shared preferences so activities can
 * poll it.
 */
public class Audio223453_PlaylistManager extends IntentService 
{	
	/**
	 * Static so activities in the same process can read it through getCurrentPlaylist. It outlives
	 * any one service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the main thread reads and cancels these while the worker thread replaces
	 * them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in this class, so once cancelled, this instance treats every later
	 * load or expand as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio223453_PlaylistManager() 
	{
		super("Audio223453_PlaylistManager");
	}
	
	/// Get the currently-loaded or expanded playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/// Load a playlist from the specified file. If the playlist is older than maxAgeMillis then
	/// don't load it, but set the status to STALE. Unless the status is FRESH, null is
	/// returned.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled open returns null without changing status, so status stays whatever
				// the caller last set; a failed one is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long lastModified = loader.lastModified;
					// Age is measured from before open. With maxAgeMillis 86400000 (one day), a
					// file modified 25 hours earlier has age 90000000 and is STALE. A negative age
					// (modified after startTime) is also STALE. maxAgeMillis <= 0 turns the check
					// off.
					long age = startTime - lastModified;
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/// Get the status of the playlist manager for this context. Get the status from the
	/// com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager shared preference file, so that
	/// other contexts, e.g., activities, can know what's happening with the manager,
	/// especially whether it is loading a playlist.
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/// Set the current playlist to a loaded or expanded playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/// Save a playlist to the specified file. If saving fails, then broadcast
	/// an ERROR status message.
	/// Once the playlist is saved, broadcast the info.
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					// Report the saved playlist to a receiver.
					{
						Intent playlistSaved = new Intent();
						playlistSaved.setAction("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.broadcast.PLAYLIST_SAVED");
						playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
						playlistSaved.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(playlistSaved);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/// Set the status of the playlist manager. Set it in the status field, plus
	/// also store it in the com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager
	/// shared preferences file. That shared preference file is used
	// by other contexts (activities) to know what the playlist manager is doing.
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// Store status in Preferences so other contexts can get it.
		SharedPreferences sp = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				spe.commit();
			}
		}
	}
	
	/// Broadcast an ERROR status, with the file name and playlist id if given.
	private void broadcastError(String fileName, String id)
	{
		Intent playlistError = new Intent();
		playlistError.setAction("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.broadcast.ERROR");
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so callers set the error status before calling
		// this.
		playlistError.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
			playlistError.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", fileName);
		if (id != null)
			playlistError.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", id);
		this.sendBroadcast(playlistError);
	}
	
	/// Return whether the indicated context has EXPANDING status
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/// Return whether the indicated context has EXPANDING or LOADING status
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/// Return whether the indicated context has EXPANDING or SAVING status
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}	
	
	@Override
	public void onDestroy() 
	{
		// While SAVING, the loader is not cancelled here, so a save already underway is not
		// interrupted by destroy.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel expansion if it hasn't finished.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/// Handle intents asking for a playlist to be loaded, expanded or saved.
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Load.
			if ("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Don't broadcast if cancelled.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{							
						// Broadcast that the playlist is loaded.
						if (playlist != null)
						{
							Intent playlistLoaded = new Intent();
							playlistLoaded.setAction("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, before the
							// broadcast, so receivers can fetch it.
							currentPlaylist = playlist;
							playlistLoaded.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(playlistLoaded);
						}
					}
					else
					{
						Intent playlistLoadError = new Intent();
						playlistLoadError.setAction("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistLoadError.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is NOT_FOUND, STALE or ERROR_LOADING.
						playlistLoadError.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", status.name());
						playlistLoadError.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(playlistLoadError);
					}
				}
			}
			
			// Expand the currently-loaded playlist.
			else if ("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist, so a LOAD must have succeeded earlier in
				// this process.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null)
				{
					String loadedPlaylistId = loadedPlaylist.id;
					// All four resource-id extras are needed. The 0 default is not a valid
					// resource id, and getStringArray would throw Resources.NotFoundException.
					int resIdFiles = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDescrips = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdTypes = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistFileName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
					// A missing file name is null, not "", so this can still be true. savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(savePlaylistFileName)) &&
						intent.getBooleanExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					
					// Don't broadcast if cancelled.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							expander = new com.quamefen.dangdutkoplofullalbum.Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null)
							{
								String[] fileList = res.getStringArray(resIdFiles);
								String[] titleList = res.getStringArray(resIdTitles);
								String[] descList = res.getStringArray(resIdDescrips);
								String[] typeList = res.getStringArray(resIdTypes);
								expander.description = loadedPlaylist.description;
								expander.copyright = loadedPlaylist.copyright;
								expander.author = loadedPlaylist.author;
								expander.image = loadedPlaylist.image;
								expandedPlaylist = expander.expand(this, fileList, titleList, descList, typeList).build();
							}
						}						
					}
					
					// Don't broadcast if cancelled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast that the playlist is expanded.
						if (expandedPlaylist != null)
						{
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so receivers read the expanded version.
							currentPlaylist = expandedPlaylist;
							playlistExpanded.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(playlistExpanded);
						}
						
						// If an instruction to save the expanded playlist, then do so.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, savePlaylistFileName);
						}
						
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else		// Playlist not loaded
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
						
			// Save the currently-loaded playlist.
			else if ("com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds. If it is null, ERROR_SAVING is set and an
				// error is broadcast.
				savePlaylist(currentPlaylist, fileName);
			}
			else
			{
				// Ignore actions we don't recognize.
			}
		}
	}

	/// Process a Cancel Intent differently from other intents, so it happens
	/// immediately, without waiting for other intents to process. Cancelling
	/// must happen asynchronously of other intents so that the extant expansion or
	/// load will be interrupted.
	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// Handled here on the main thread, not queued, so the flags are set while a load or expand
		// is still running on the worker thread.
		if (intent != null && "com.quamefen.dangdutkoplofullalbum.Audio223453.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it as an
		// unknown action.
		return super.onStartCommand(intent, flags, startId);
	}
}
