/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a new playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences under "STATUS", so the static helpers can query
 * progress from any ContextWrapper. Results go out as broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A successful LOAD or EXPAND
 * replaces the static currentPlaylist, which EXPAND and SAVE read, so those actions need a prior
 * load or setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand so it can
 * reach the loader or expander while a job runs.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio218472_PlaylistManager extends IntentService
{
	/**
	 * Shared by the service and its callers; null until a LOAD or EXPAND succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so it works without a running
	 * service; returns UNKNOWN when no status was ever written, and the stored string must be a
	 * constant name as written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio218472_PlaylistManager()
	{
		super("Audio218472_PlaylistManager");
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intercepted here because onHandleIntent would queue CANCEL behind the running job; super
		// is still called, so the CANCEL intent also reaches onHandleIntent, where it does
		// nothing.
		if ((intent != null) && ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader running during SAVING is left alone so an in-progress save is not cut off; an
		// expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation wins over any result, so a playlist that finished loading just
					// as CANCEL arrived is discarded.
					if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist; the status stays FRESH as set by loadPlaylist.
							setCurrentPlaylist(playlist); 
							broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is
						// sent so receivers can tell why no playlist came back.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);						
					}
				}
				else
				{
					// Reached for a missing or empty filename; the load is not attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
				// does not change the source mid-expand.
				Playlist playlistToExpand = currentPlaylist;
				
				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					// Each id must name a string-array resource, since all four are read with
					// getStringArray and passed together to expand.
					int filesResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", 0); 
					int titlesResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					// Catches a CANCEL that arrived before this job began, before any expander
					// exists.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it mid-expand; the source playlist's metadata is copied
							// onto it.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);				
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								playlist = expander.expand(this, files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so a built playlist is discarded if the expander
					// was cancelled.
					if ((playlistExpander != null) && (playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// Set and broadcast before the optional save, whose SAVING and SAVED or
						// ERROR_SAVING statuses then overwrite EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME");
				// A null current playlist or missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when it is fresh; otherwise returns null with the status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so age is measured from when the request started.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
				{
					// With maxAge 86,400,000, a file modified 2 hours earlier gives age 7,200,000
					// and is FRESH, one modified 30 hours earlier gives 108,000,000 and is STALE,
					// and a lastModified later than currentTime gives a negative age and is STALE.
					long age = currentTime - playlistLoader.lastModified;
					// A non-positive maxAge accepts a playlist of any age
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Wraps the playlist in a new loader held in playlistLoader, so onDestroy sees SAVING and
	 * leaves it running; success broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
