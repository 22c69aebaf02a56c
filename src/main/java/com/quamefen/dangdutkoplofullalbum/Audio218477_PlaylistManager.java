/*
 * Runs playlist load, expand and save requests on a background worker, reports each outcome with a
 * broadcast, and records progress as a PlaylistStatus. The intent's action picks the work, and its
 * extras carry the file name, age limit, resource array IDs or save flag; onHandleIntent
 * dispatches these requests one at a time. The resulting playlist is kept in a static field that
 * loads, expansions and saves share, and other code reads it through getCurrentPlaylist. Status is
 * held in a field, which the broadcasts read, and in shared preferences, which the static query
 * methods read from any context. ACTION_CANCEL is caught earlier, in onStartCommand, so it can
 * interrupt work that is already running.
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
 * IntentService runs onHandleIntent on one worker thread, so a request queued behind a running one
 * waits for it to finish; only onStartCommand sees an intent as soon as it is sent.
 */
public class Audio218477_PlaylistManager extends IntentService 
	{
    /**
     * onHandleIntent compares these action strings against intent.getAction(); an intent whose
     * action matches none of them does nothing there.
     */
    public static final String ACTION_LOAD = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.action.CANCEL";

    /**
     * Actions of the broadcasts sent back; each broadcast adds CATEGORY_DEFAULT and some of the
     * extras below.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for both directions: requests carry FILENAME, MAX_AGE, the resource IDs and the
     * save flag, while broadcasts carry FILENAME, STATUS and PLAYLIST_ID.
     */
    public static final String EXTRA_FILENAME = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAXAGE_MILLISECS = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DO_SAVE_AFTER_EXPANDING = "com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day; it is used when a load request carries no
     * EXTRA_MAXAGE_MILLISECS.
     */
    public static final long DEFAULT_MAXAGE_MILLISECS = 86400000L;


    
    public Audio218477_PlaylistManager()
    	{
        // IntentService uses this string to name its worker thread.
        super("Audio218477_PlaylistManager");
    	}

    /**
     * Because the field is static, the playlist outlives each service instance and is shared with
     * callers in the same process; this class replaces it after a successful load or expansion.
     */
    private static Playlist _playlist;
    
    
    static Playlist getCurrentPlaylist()
        {
    		return _playlist;
        }
    
    static void setCurrentPlaylist( Playlist playlist )
        {
            _playlist = playlist;
        }
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread. _status mirrors the last value passed to
     * setStatus.
     */
    private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader _loader;
    /**
     * Only ACTION_CANCEL sets this flag, and nothing in this class clears it, so once it is set
     * every later load and expansion handled by this instance reports cancellation.
     */
    private volatile boolean _cancelled;
    private volatile Playlist.PlaylistExpander _expander;


    /**
     * Reads the status that setStatus persisted, so callers can query it without a service
     * instance; it returns UNKNOWN when nothing has been stored yet. The preference file name must
     * match the one used in setStatus.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
        {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager",
                MODE_PRIVATE
                );
    
        if( prefs != null )
            {
            if( prefs.contains( "STATUS" ) )
            	{
                status = PlaylistStatus.valueOf( 
                		prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) 
                		);
                }
            }
        
        return status;
        }
    
    /**
     * Updates the field first, then writes the enum name under "STATUS"; commit() writes
     * synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus( PlaylistStatus status )
        {
        _status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager",
                MODE_PRIVATE
                );
    
        if( prefs != null )
            {
            SharedPreferences.Editor editor = prefs.edit();
        
            if( editor != null )
                {
                editor.putString( "STATUS", status.name() );
            	editor.commit();
                }
            }
        }
 

    
    /**
     * Saves through a PlaylistLoader that wraps the playlist, kept in _loader so a cancel can
     * reach it. A null playlist or a null or empty file name gives ERROR_SAVING; success gives
     * SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
     */
    private void savePlaylist( Playlist playlist, String fileName )
    	{
    	if( playlist == null || fileName == null || "".equals( fileName ) )
            {
            // The status is set before broadcastError because the broadcast copies _status into
            // EXTRA_STATUS; every error path in this class keeps that order.
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
            }
        else
            {
            setStatus( PlaylistStatus.SAVING );
            _loader = new Playlist.PlaylistLoader( playlist );

            if( _loader != null )
                {
                try
                    {
                    _loader.save( this, fileName );
                    setStatus( PlaylistStatus.SAVED );
                    // Broadcast PLAYLIST_SAVED
                    Intent intent = new Intent();
                    intent.setAction( BROADCAST_PLAYLIST_SAVED );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );

                    intent.putExtra( EXTRA_FILENAME, fileName );
                    sendBroadcast( intent );
                    }
                catch( IOException e )
                    {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( fileName, null );
                    }
                }
            } // if( playlist == null || fileName == null || "".equals( fileName ) ) {} else
        } // private void savePlaylist( Playlist playlist, String fileName )


    @Override
    public void onCreate()
    	{
        super.onCreate();
    	}

    // Try and cancel any task in progress.
    @Override
    public void onDestroy()
    	{
        // A save in progress is not cancelled.
        if( _status != PlaylistStatus.SAVING )
            {
            if( _loader != null && ( _loader.isRunning() || _loader.isPending() ) )
                {
                // This is the same change onStartCommand makes for ACTION_CANCEL, so loadPlaylist
                // and handleActionLoad treat a load stopped here as cancelled.
                _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        // Unlike the loader, the expander is cancelled whatever the status, even during a save.
        if( _expander != null && ( _expander.isRunning() || _expander.isPending() ) )
            {
            _expander.cancel();
            }
        
    	super.onDestroy();
    	}

    // Task to run on background thread
    @Override
    protected void onHandleIntent( Intent intent )
        {
        // Each branch sets a busy status before working, so callers of isLoading, isSaving or
        // isExpanding see it during the work.
        if( intent != null )
            {
            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) )
                {
                setStatus( PlaylistStatus.LOADING );
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                // A missing extra falls back to one day; a value of zero or less turns off the age
                // check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAXAGE_MILLISECS, DEFAULT_MAXAGE_MILLISECS );
                handleActionLoad( fileName, maxAgeMillisecs );
                }
            else if( ACTION_EXPAND.equals( action ) ) 
            	{
            	setStatus( PlaylistStatus.EXPANDING );
            	// Expansion builds on the current playlist; if there is none, it ends at once with
            	// ERROR_EXPANDING and an error broadcast that carries neither a file name nor an
            	// ID.
            	Playlist initialPlaylist = getCurrentPlaylist();

            	if( initialPlaylist != null )
            	    {
            	    String playlistId = initialPlaylist.id;
                    // Each ID names a string array resource; a missing extra gives 0.
                    final int filesArrayResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesArrayResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsArrayResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesArrayResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    // A null file name is not equal to "", so with the save flag set it still
                    // requests a save, which savePlaylist then rejects with ERROR_SAVING.
                    final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty file name means the expanded playlist is not saved
                    final boolean saveAfterExpanding = !"".equals( fileName )
                            && intent.getBooleanExtra( EXTRA_DO_SAVE_AFTER_EXPANDING, false );
                    Playlist playlist = null;
                    
                    // A cancel that arrived before this request started ends it here, before any
                    // resources are read.
                    if( _cancelled )
                    	{
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    	}
                    else if( initialPlaylist != null )
                        {
                        Resources resources = getResources();
                         
                        if( resources != null )
                            {
                            // Each request gets a new expander, stored in the field so
                            // onStartCommand and onDestroy can cancel it mid-expansion; it takes
                            // the current playlist's ID and title and, below, its creation time,
                            // count, file name and flags.
                            _expander = new Playlist.PlaylistExpander( initialPlaylist.id, initialPlaylist.title );
                            
                            if( _expander != null )
                                {
                                // The arrays go to expand in this order: files, titles,
                                // descriptions, track types.
                                String[] files = resources.getStringArray( filesArrayResId );
                                String[] titles = resources.getStringArray( titlesArrayResId );
                                String[] descriptions = resources.getStringArray( descriptionsArrayResId );
                                String[] trackTypes = resources.getStringArray( trackTypesArrayResId );

                                _expander.created = initialPlaylist.created;
                                _expander.count = initialPlaylist.count;
                                _expander.fileName = initialPlaylist.fileName;
                                _expander.flags = initialPlaylist.flags;
                                
                                playlist = _expander
                                    .expand( this,
                                            files, 
                                            titles, 
                                            descriptions,
                                            trackTypes
                                            )
                                    .build();
                                }
                            } // if( resources != null )
                        } // else

                    // Cancellation is checked before the result, so an expansion cancelled midway
                    // reports CANCELLED_EXPANDING even if build() returned a playlist; a null
                    // playlist without cancellation, such as when getResources() returned null,
                    // reports ERROR_EXPANDING.
                    if( _expander != null && _expander.isCancelled() )
                        {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        }
                    else if( playlist != null )
                    	{
                        setStatus( PlaylistStatus.EXPANDED );
                        handleActionExpanded( playlist, saveAfterExpanding, fileName );
                    	}
                    else
                    	{
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    	}
            	    }
            	else
            	    {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
            	    }
                }
            else if( ACTION_SAVE.equals( action ) )
            	{
                // Saves whatever getCurrentPlaylist holds at this moment, so a save queued after a
                // load or expansion writes that result.
                setStatus( PlaylistStatus.SAVING );
                final String fileName =  intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( getCurrentPlaylist(), fileName );
                }
            else if( ACTION_CANCEL.equals( action ) )
            	{
            	// Handled in onStartCommand()
            	}
            }
        }

    /**
     * There are three outcomes: PLAYLIST_LOADED after the current playlist is replaced;
     * PLAYLIST_NOT_LOADED carrying the status loadPlaylist left, such as STALE, NOT_FOUND or
     * ERROR_LOADING; or an error broadcast with CANCELLED_LOADING.
     */
    private void handleActionLoad( String fileName, long maxAgeMillisecs )
    	{
        // Check
        if( fileName == null || "".equals( fileName ) )
            {
            setStatus( PlaylistStatus.ERROR_LOADING );
            broadcastError( fileName, null );
            }
        else
            {
            Playlist playlist = loadPlaylist( fileName, maxAgeMillisecs );
            
            // Any sign of cancellation discards the result: the service flag, a cancelled loader
            // or a cancelled expander. The current playlist then stays unchanged.
            if( !_cancelled && ( _loader == null || !_loader.isCancelled() ) && ( _expander == null || !_expander.isCancelled() ) )
                {
                if( playlist != null )
            	    {
                    if( playlist != null )
                        {
                        // Broadcast PLAYLIST_LOADED
                        Intent intent = new Intent();
                        intent.setAction( BROADCAST_PLAYLIST_LOADED );
                        intent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The current playlist is replaced before the broadcast is sent, so a
                        // receiver that reads getCurrentPlaylist on receipt sees the new one.
                        setCurrentPlaylist( playlist );
                        intent.putExtra( EXTRA_FILENAME, fileName );
                        sendBroadcast( intent );
                        }
            	    }
                else
                    {
                    // Broadcast PLAYLIST_NOT_LOADED
                    Intent intent = new Intent();
    	            intent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
    	            intent.addCategory( Intent.CATEGORY_DEFAULT );
                    // EXTRA_STATUS tells receivers why nothing loaded, using the value
                    // loadPlaylist set.
                    intent.putExtra( EXTRA_STATUS, _status.name() );
                    intent.putExtra( EXTRA_FILENAME, fileName );
    	            sendBroadcast( intent );
                    }
                }
            else
            	{
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( fileName, null );
            	}
            }
    	}

    // Can handle a null newPlaylist.
    // If the supplied playlist is valid, broadcast PLAYLIST_EXPANDED and set the
    // resulting playlist as the current playlist.
    // If saveAfterExpanding is set, attempt to save it.
    private void handleActionExpanded( Playlist newPlaylist, boolean saveAfterExpanding, String fileName )
    	{
        // A null playlist skips the broadcast and leaves the current playlist as it was; if the
        // save flag is set, savePlaylist then reports ERROR_SAVING.
        if( newPlaylist != null )
        	{
            // Broadcast PLAYLIST_EXPANDED
            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // As with a load, the playlist is set before the broadcast so receivers find the
            // expanded one.
            setCurrentPlaylist( newPlaylist );
            intent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
            sendBroadcast( intent );
            }
    
    	if( saveAfterExpanding )
    		{
    		savePlaylist( newPlaylist, fileName );
    		}
    	}

   	// Call this in the background thread only
    private Playlist loadPlaylist( String fileName, long maxAgeMillisecs )
    	{
    	// Returns null unless the file exists, the load was neither cancelled nor failed, and the
    	// file is within the age limit. The reason for a null is left in the status.
    	Playlist playlist = null;
    	// Storing the loader in the field lets ACTION_CANCEL and onDestroy mark it cancelled while
    	// the load runs on this thread.
    	_loader = new Playlist.PlaylistLoader();
    	
        if( _loader != null )
            {
            try
                {
                // The time is taken before the load starts. Example: with the default limit of
                // 86400000 and a file last modified 90000000 ms before this timestamp, the age is
                // 90000000, above the limit, so the status is STALE and the result is null; a
                // lastModified later than the timestamp gives a negative age and is also STALE.
                long timestamp = System.currentTimeMillis();
                _loader.load( this, fileName );
                
                // If the load was cancelled or has failed, give up; a failure is ERROR_LOADING.
                if( !_loader.isCancelled() && !_loader.hasFailed() )
                    {
                    long age = timestamp - _loader.lastModified;

                    if( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) )
                    	{
                    	// File is out of date or modified in the future
                        setStatus( PlaylistStatus.STALE );
                    	}
                    else
                    	{
                        playlist = _loader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    	}
                    } // if( !_loader.isCancelled() && !_loader.hasFailed() )
                else if( _loader.hasFailed() )
                    {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                }
            catch( FileNotFoundException fnfe )
                {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
                }
            catch( IOException ioe )
                {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } // if( _loader != null )
        
        return playlist;
    	}

    // Broadcast any error when loading, expanding or saving.
    private void broadcastError( String fileName, String playlistId )
        {
        // Broadcast ERROR
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, _status.name() );
    
        if( fileName != null )
            {
            intent.putExtra( EXTRA_FILENAME, fileName );
            }
    
        if( playlistId != null )
            {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
            }
    
        sendBroadcast( intent );
        }

    // Convenience functions
    
    static boolean isExpanding( ContextWrapper context )
        {
        // These helpers read the persisted status, not the field, so they work from any context
        // without a service instance.
        PlaylistStatus status = getStatus( context );
        return status == PlaylistStatus.EXPANDING;
        }

    
    static boolean isLoading( ContextWrapper context )
        {
        PlaylistStatus status = getStatus( context );
        // EXPANDING counts as loading here as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

    
    static boolean isSaving( ContextWrapper context )
        {
        PlaylistStatus status = getStatus( context );
        // EXPANDING also counts as saving, since an expansion with the save flag ends in
        // savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
    
    // Handles ACTION_CANCEL as soon as it is sent
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    	{
        if( intent != null )
        	{
            final String action = intent.getAction();
        
            // This runs on the main thread before the intent is queued, so it reaches a loader or
            // expander busy on the worker thread, and _cancelled stops later loads and expansions
            // in this instance. stopSelf() then requests shutdown, which leads to onDestroy.
            if( ACTION_CANCEL.equals( action ) )
            	{
                _cancelled = true;
                
                if( _loader != null )
                	{
                	_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                	}
                
                if( _expander != null )
                	{
                	_expander.cancel();
                	}
                
                stopSelf();
            	}
            }
        
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand( intent, flags, startId );
    	}

    
    }
