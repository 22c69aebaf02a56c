/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expand branch or savePlaylist. Each step records its progress through
 * setStatus, which keeps a volatile field and also writes the status name to shared preferences,
 * so other components can query it through the static getStatus helpers. A finished playlist is
 * held in a static field shared across service instances. A CANCEL intent is handled on the main
 * thread in onStartCommand, which flags the running loader or expander while the worker thread is
 * busy.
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

public class Audio218470_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance for as long as the process lives; it is
	 * replaced only after a successful load or expand, before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds whichever loader was created last, by either loadPlaylist or savePlaylist; volatile
     * for the same cross-thread cancellation as the expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent, and nothing in this class clears it; LOAD and EXPAND check it
     * after their work to choose the cancelled outcome.
     */
    private volatile boolean cancelled;
    
    
    
	/**
	 * Mirrors the last value passed to setStatus; error and not-loaded broadcasts send its name so
	 * receivers can tell why an operation failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	
    public Audio218470_PlaylistManager() {
        super("Audio218470_PlaylistManager");
    }

   
    @Override
    public void onCreate() {
        super.onCreate();
    }
    

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still blocked in a load or expand. Without this it would wait in the queue
     * behind that work. The loader is stopped by writing its state directly, and stopSelf then
     * leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
    		String action = intent.getAction();
    		if(Audio218470_PlaylistManager.action.CANCEL.equals(action)) {
    			cancelled = true;
    			if(loader != null) 		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) 	expander.cancel();

    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Leaves a running save alone so the file is not cut short, but always cancels an expansion
     * that is running or pending.
     */
    @Override
    public void onDestroy() {

    	//  If saving the playlist, try to let it finish.
    	if(status != PlaylistStatus.SAVING) {

    		//  Tell loader to stop
    		if(loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}

    	// tell the expander to stop
    	if(expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}        

		super.onDestroy();
    } 
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio218470_PlaylistManager.action.LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio218470_PlaylistManager.extra.FILENAME);                
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms; a value of 0 or less turns
                // off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(Audio218470_PlaylistManager.extra.MAX_AGE_MILLISECS, 24*60*60*1000); // 24 hours

                boolean broadcastError = false;
                Playlist playlist = null;
                
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if(filename == null || "".equals(filename)) {
                	broadcastError = true;
                	setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);                   

                    // A load counts as cancelled if any of three signals is set: the service flag,
                    // the loader's state or the expander's state.
                    if(!cancelled && (loader == null || !loader.isCancelled())
            				&& (expander == null || !expander.isCancelled())) { 
                    	if(playlist != null) {
                    		if (playlist != null) {
                    			Intent broadcastIntent = new Intent();
                    			broadcastIntent.setAction(Audio218470_PlaylistManager.broadcast.PLAYLIST_LOADED);
                    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    			// Assigned before sending so a receiver calling getCurrentPlaylist
                    			// sees the new list; the status stays FRESH from loadPlaylist.
                    			currentPlaylist = playlist;
                    			broadcastIntent.putExtra(Audio218470_PlaylistManager.extra.FILENAME, filename);
                    			sendBroadcast(broadcastIntent);	        				
                    		}
                    	} else {
                    		// A null result that was not cancelled means STALE, NOT_FOUND or
                    		// ERROR_LOADING, and the broadcast carries that status name.
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(Audio218470_PlaylistManager.broadcast.PLAYLIST_NOT_LOADED);
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		broadcastIntent.putExtra(Audio218470_PlaylistManager.extra.STATUS, status.name());
                    		broadcastIntent.putExtra(Audio218470_PlaylistManager.extra.FILENAME, filename);
                    		sendBroadcast(broadcastIntent);
                    	}
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError = true;
                    }
                }
                if(broadcastError) broadcastError(filename, null);
            } else if (Audio218470_PlaylistManager.action.EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	boolean broadcastError = false;

            	// Expansion works from the current playlist, so a LOAD must have succeeded earlier
            	// or setCurrentPlaylist must have been called.
            	Playlist inList = getCurrentPlaylist();
            	Playlist outList = null;
            	String inLocation = null;
                if(inList != null) {
                	inLocation = inList.id;
                	// All four resource ids must be supplied; with the default 0,
                	// Resources.getStringArray throws Resources.NotFoundException.
                	final int fileNamesResID  = intent.getIntExtra(Audio218470_PlaylistManager.extra.FILES_RES_ID, 0);
                	final int fileTitlesResID  = intent.getIntExtra(Audio218470_PlaylistManager.extra.TITLES_RES_ID, 0);
                	final int fileDescrResID  = intent.getIntExtra(Audio218470_PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);
                	final int fileTrackTypesResID  = intent.getIntExtra(Audio218470_PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);
                	final String saveAfterExpandingLocation = intent.getStringExtra(Audio218470_PlaylistManager.extra.FILENAME);

                	boolean saveAfterExpanding = false;
                	// An empty location turns saving off whatever the boolean extra says.
                	if(!"".equals(saveAfterExpandingLocation)) {                    	
                		saveAfterExpanding = intent.getBooleanExtra(Audio218470_PlaylistManager.extra.SAVE_AFTER_EXPANDING,false);
                	}                    

                	// A CANCEL that arrived before expansion started returns early with an error
                	// broadcast carrying the playlist id and no filename.
                	if(cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, inList.id);
                		return;
                	} else if (inList != null) {
                		final Resources res = getResources();
                		if(res != null) {

                			// Stored in the field before expand runs so a CANCEL or onDestroy on
                			// the main thread can stop it partway through; the source list's
                			// metadata is copied onto it next.
                			expander = new Playlist.PlaylistExpander(inList.id, inList.title);
                			if(expander != null) {
                				final String[] fileNames = res.getStringArray(fileNamesResID);
                				final String[] fileTitles = res.getStringArray(fileTitlesResID);
                				final String[] fileDescr = res.getStringArray(fileDescrResID);
                				final String[] fileTrackTypes = res.getStringArray(fileTrackTypesResID);
                				
                				expander.description = inList.description;
                				expander.info = inList.info;
                				expander.creator = inList.creator;
                				expander.image = inList.image;
                				
                				outList = expander.expand(this, fileNames, fileTitles, fileDescr, fileTrackTypes).build();
                			}
                		}
                	}
            	        
                	// Cancellation is checked before the result, so a cancelled expansion reports
                	// CANCELLED_EXPANDING even if it returned a list.
                	if((expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError = true;
                	} else if (outList != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		if (outList != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(Audio218470_PlaylistManager.broadcast.PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = outList;
                			broadcastIntent.putExtra(Audio218470_PlaylistManager.extra.PLAYLIST_ID, outList.id);
                			sendBroadcast(broadcastIntent);	        				
                		}

                		// Saving happens after the EXPANDED broadcast, so receivers get that first
                		// and then either PLAYLIST_SAVED or an error.
                		if(saveAfterExpanding) savePlaylist(outList, saveAfterExpandingLocation);
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError = true;
                	}
                } else {
                	// With no current playlist the expand step has nothing to work on and fails as
                	// ERROR_EXPANDING.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError = true;
                }
                if(broadcastError) broadcastError(null, inLocation);
            } else if (Audio218470_PlaylistManager.action.SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(Audio218470_PlaylistManager.extra.FILENAME);
                // Saves whatever playlist is current; a null playlist or empty filename becomes an
                // ERROR_SAVING broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if(Audio218470_PlaylistManager.action.CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sets SAVING again because the expand path calls this directly, and onDestroy checks that
     * status to let the write finish. Success starts true and turns false only on bad arguments or
     * an IOException. The loader field is replaced by one that wraps the list, so a CANCEL during
     * the save targets this loader.
     */
    private void savePlaylist(Playlist inList, String filename) {
    	boolean success = true;
    	if(inList != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

    		loader = new Playlist.PlaylistLoader(inList);
    		if(loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    			} catch (IOException e) {
    				e.printStackTrace();
    				success = false;
    			}
    		}
    	} else {
    		success = false;
    	}

    	if(success) {
    		Intent broadcast = new Intent();
    		broadcast.setAction(Audio218470_PlaylistManager.broadcast.PLAYLIST_SAVED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		broadcast.putExtra(Audio218470_PlaylistManager.extra.FILENAME, filename);
    		sendBroadcast(broadcast);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns a playlist only when it loaded without cancellation or failure and is fresh enough;
     * every other outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {

        	try {
        		// Captured before the load, so the age is measured from when the load started.
        		final long now = System.currentTimeMillis();
        		
        		loader.load(this, filename);
        		// A cancelled load returns null and leaves status at LOADING; a failed one is
        		// ERROR_LOADING.
        		if (!loader.isCancelled() && !loader.hasFailed()) {

        			final long loadedAge = now - loader.lastModified;
        			// If the max age is not zero, check the age of the loaded playlist
        			// and set the fresh value accordingly.
        			if(maxAgeMillis > 0 && (loadedAge < 0 || loadedAge > maxAgeMillis)) {
        				setStatus(PlaylistStatus.STALE);
        				
        			} else {
        				playlist =  loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
        		} else if (loader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }

    /**
     * Uses commit(), which writes synchronously, so the stored status is already up to date when
     * the broadcast that follows is received.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences(Audio218470_PlaylistManager.sharedPref.ROOT, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(Audio218470_PlaylistManager.sharedPref.STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}    	
    }
    
    /**
     * Sends the current status field, so callers set the failure status first; the filename and
     * playlist id are attached only when not null.
     */
    private void broadcastError(String filename, String playlistId) {    		
    	Intent broadcast = new Intent();
    	broadcast.setAction(Audio218470_PlaylistManager.broadcast.ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(Audio218470_PlaylistManager.extra.STATUS, status.name());
    	if(filename != null) broadcast.putExtra(Audio218470_PlaylistManager.extra.FILENAME, filename);
    	if(playlistId != null) broadcast.putExtra(Audio218470_PlaylistManager.extra.PLAYLIST_ID, playlistId);
    	sendBroadcast(broadcast);

    }
    
    
    /**
     * Returns UNKNOWN until some instance has called setStatus, and reads the value from
     * preferences so it can be called without a service instance.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Audio218470_PlaylistManager.sharedPref.ROOT, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(Audio218470_PlaylistManager.sharedPref.STATUS)) {
        	ret = PlaylistStatus.valueOf(prefs.getString(Audio218470_PlaylistManager.sharedPref.STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Counts EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return  status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
    }
    /**
     * Counts EXPANDING as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return  status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    
    
    /**
     * The shared-preferences file name and the key under which setStatus stores the status name.
     */
    public abstract class sharedPref {
    	private static final String ROOT = "com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager";

    	public static final String STATUS = "STATUS";    	
    }
    /**
     * Intent actions that onStartCommand and onHandleIntent compare against to choose an
     * operation.
     */
    public abstract class action {
    	private static final String ROOT = "com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.action.";

    	public static final String LOAD = ROOT + "LOAD";
    	public static final String EXPAND = ROOT + "EXPAND";
    	public static final String SAVE = ROOT + "SAVE";
    	public static final String CANCEL = ROOT + "CANCEL";
    }

    /**
     * Broadcast actions sent with CATEGORY_DEFAULT to report each outcome.
     */
    public abstract class broadcast {
    	private static final String ROOT = "com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.";

    	public static final String ERROR = ROOT + "ERROR";
    	public static final String PLAYLIST_EXPANDED = ROOT + "PLAYLIST_EXPANDED";
    	public static final String PLAYLIST_NOT_LOADED = ROOT + "PLAYLIST_NOT_LOADED";
    	public static final String PLAYLIST_LOADED = ROOT + "PLAYLIST_LOADED";
    	public static final String PLAYLIST_SAVED = ROOT + "PLAYLIST_SAVED";
    }

    /**
     * Intent extra keys used both in request intents and in the broadcasts sent back.
     */
    public abstract class extra {
    	private static final String ROOT = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.";

    	public static final String STATUS = ROOT + "STATUS";
    	public static final String FILENAME = ROOT + "FILENAME";

    	public static final String PLAYLIST_ID = ROOT + "PLAYLIST_ID";
    	public static final String FILES_RES_ID = ROOT + "FILES_RES_ID";
    	public static final String TITLES_RES_ID = ROOT + "TITLES_RES_ID";
    	public static final String DESCRIPTIONS_RES_ID = ROOT + "DESCRIPTIONS_RES_ID";
    	public static final String TRACK_TYPES_RES_ID = ROOT + "TRACK_TYPES_RES_ID";
    	public static final String MAX_AGE_MILLISECS = ROOT + "MAX_AGE_MILLISECS";
    	public static final String SAVE_AFTER_EXPANDING = ROOT + "SAVE_AFTER_EXPANDING";
    }
}
