/*
 * Shows one playlist as a scrolling track list with play, pause, previous, next, shuffle and
 * repeat controls, while a bound AudioService does the playing and reports back through
 * broadcasts. The playlist is built straight from the track resource arrays or, when those arrays
 * need expanding, is loaded, expanded and saved as a JSON file by Audio218477_PlaylistManager,
 * whose results also arrive as broadcasts and are passed to the service through
 * linkPlaylistToService. onStart binds the service and registers three receivers and onStop undoes
 * both, so broadcasts are handled only while the screen is started. Shuffle and repeat modes live
 * in an app-wide preferences file, while the list position and current track go to the activity's
 * own preferences. A row's context menu opens track info, shares the track, or sets it as a
 * ringtone, notification or alarm sound behind write-settings and storage permission steps that
 * carry the pending request across dialogs and callbacks.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the transport-button click listener and as both TrackListAdapter callbacks;
 * refreshPlaylistList passes this activity to the adapter in those roles, so row taps arrive in
 * onTrackSelected and row menus in onCreateContextMenu.
 */
public class Audio218477 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnContextMenuListener
{
	/**
	 * Id of the managed dialog that shows the collected track info; onPrepareDialog fills it from
	 * the trackInfo fields each time it is shown.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Id of the progress dialog; showing it is what starts a metadata fetch, because
	 * onPrepareDialog launches the task for gettingTrackInfoItem.
	 */
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it stays
	 * clear of 1 to 3, which serve both as pending request kinds and as storage-permission request
	 * codes.
	 */
	private static final int REQUEST_PERMISSIONS_ACCESS_SETTINGS = 50;

	/**
	 * Preferences file shared by the shuffle and repeat getters and setters; the scroll position
	 * and current track go to getPreferences instead, a separate per-activity file.
	 */
	private static final String APP_PREFS = "com.quamefen.dangdutkoplofullalbum.AudioActivity";
	/**
	 * Both keys store enum names that are read back with valueOf, so renaming an enum constant
	 * breaks reading values stored earlier.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	// Activity state
	private static boolean firstRun = true;
	/**
	 * Static, so shared by every instance of this activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * Set by onToolbarSwatchReady when a bar color is known, and painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text sent to setTrackTitle; saved with the instance state and compared with the
     * no_track string, so a stop blanks a real title but keeps the no-track message.
     */
    private String statusText;

    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding that onStop releases.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * When null, the download and delete menu actions fall back to sending intents to
     * AudioCacheService, and the cancel and restart actions skip the cache.
     */
    private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Background pass that reconciles cache states with the player; onStop cancels it with
	 * interruption and drops the reference.
	 */
	private Audio218477.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated content of the track info dialog; onSaveInstanceState reads its scroll view so the
	 * description scroll position survives rotation.
	 */
	private View trackInfoView;
	/**
	 * This and the following text fields feed the track info dialog: filled by showTrackInfo,
	 * saved in onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same
	 * values.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up and parcelled
	 * across configuration changes.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task; cleared by showTrackInfo when results arrive, and cancelled by the
	 * progress dialog's cancel listener or by onDestroy.
	 */
	MetadataTask trackInfoTask;

	/**
	 * Compared with a stream's URI by hasNewBadHtml: when they are equal, onPrepareDialog skips
	 * the network fetch and shows empty track data. Volatile, so a write on one thread is seen by
	 * reads on another; kept across rotation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by Audio218477_PlaylistManager; it gates the
     * refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set while the system retains state for a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item found in onCreateOptionsMenu; null before the menu exists or when no refresh
	 * action is wanted, which is why showRefreshAction may have to defer.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
	 * it is saved so a running spinner survives rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment showTrackInfo opens the info dialog until the user closes it with OK or
	 * cancels it.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's playlist. It may be the very object the service holds or an equivalent one;
	 * isSameAs, not identity, decides whether the service is playing it.
	 */
	private Playlist playlist;
    private AudioCacheStore pendingTask;
	
	/**
	 * Views cached on first lookup; onStop nulls seekBar and trackTitleView so they are found
	 * again after the next start.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate resolves it through AppColors.
	 */
	int defaultIconRes = -1;
	/**
	 * -1 means no pending request. Otherwise it holds kind 1 (ringtone), 2 (notification) or 3
	 * (alarm), and the next field the track index, carried across the confirm dialog, the settings
	 * screen and the permission result.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	
	// Configuration
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one rather
	 * than queueing another.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColors; this starting value remains only when applyThemeColors is
	 * given -1 and no toolbar theme resolves.
	 */
	private int accentColor = -536870913;
	private int toolbarTint = -536870913;
	/**
	 * serviceBound is true between the connection's connect and disconnect callbacks;
	 * bindRequested is true from bindService until onStop, so onStart does not bind a second time
	 * while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected; showShareAction
	 * decides whether the toolbar keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility applied on the next blink tick; flipped after each tick.
	 */
	private boolean blinkOn = false;
    /**
     * Created with the activity, so it is bound to the main thread's looper; dialog work triggered
     * by metadata callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Runs when the bind from onStart or playItemAt completes: stores the service, refreshes the
     * seek bar and reconciles this screen's playlist with the one the service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder carries its service in serviceRef; the cast assumes the bound service is
			// an AudioService.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlists are reconciled, so at this point the seek bar is enabled
			// only if the service already plays an equivalent playlist.
			updateSeekBar();
			
			// A paused player shows its elapsed time blinking, matching the Paused broadcast
			// handling.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

            // A service holding an equivalent non-empty playlist wins and this screen adopts its
            // object; a service with no playlist or an empty one receives ours; a service playing
            // a different non-empty playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
				
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
					// The service has a playlist
                    if (playlist.isSameAs(servicePlaylist))
                    {
						// The service is playing a playlist equivalent to the
						// current one, so replace it
                        playlist = servicePlaylist;
                        // Zero start index and auto-play off, the same reset playItemAt performs
                        // when it hands a playlist over.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
					// The service has no playlist, so set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

				// Once the service is attached, a pending request to start the list from the top
				// can run.
				if (needsPlaylistRefresh)
				{
					playItemAt(0);
					needsPlaylistRefresh = false;
				}
			}

			// Indicators are drawn from the stored preferences after the playlist question is
			// settled.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the bound flag is cleared; audioService keeps pointing at the service until
			// onDestroy.
			serviceBound = false;
		}
    };

    /**
     * Connection to the download cache; on connect it stores the service and points it at this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Same binder pattern as the audio connection: the service reference travels in
            // serviceRef.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            
            // Switch the cache
            audioCacheService.switchCache("Audio218477_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * BlinkTimer calls this runnable repeatedly between startBlinking and stopBlinking; each call
     * flips the elapsed-time label between visible and invisible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    	@Override
        public final void run() {
            // Blink the time
            if (timeCurrentView != null) {
                // The visibility applied comes from blinkOn before it is flipped, so consecutive
                // ticks alternate.
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
	
	/**
	 * Polls the service once a second for the position while it plays. It reschedules itself only
	 * while isPlaying is true, so the loop ends on pause or stop and is started again by
	 * updateSeekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
        public final void run()
        {
			if (audioService != null)
			{
				if (seekBar != null)
				{
	                int position = audioService.getPosition();
	                // -1 means the service has no position; the label then reads 0:00.
	                if (position != -1)
	                {
		                seekBar.setProgress(position);
		                setTimeCurrent(TimeFormatter.format(position));
	                }
	                else
	                {
		                seekBar.setProgress(position);
	                    setTimeCurrent("0:00");
	                }
	                
	                if (audioService.isPlaying())
	                {
		                // Posting on the seek bar runs the next poll on the UI thread after 1000
		                // ms.
		                seekBar.postDelayed(progressUpdater, 1000L);
	                }
				}
	        }
        }
	};
	
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Applies player broadcasts to the controls, but only while the service plays a playlist
	 * equivalent to this screen's, so playback of another playlist does not move this screen's
	 * seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlaylistPlaying())
			{
				if ("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.STATE");
					intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
					// valueOf throws when the state extra is missing or names no PlaybackState, so
					// the sender has to include a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state)
					{
					// A new track is loading: show its title and the pause button, stop any blink
					// and reset the elapsed time.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;

					// After a stop the title is blanked, unless it already shows the no-track
					// text, so the stop does not erase that message.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// updateSeekBar re-reads duration and position and restarts the one-second
					// progress poll.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and makes the elapsed time blink until another
					// state arrives.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
					}
					
					// Notify the list of a state change (to give current track index a different color)
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
            			adapter.notifyDataSetChanged();
					}
				}
				else if ("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes the no-track message. A non-empty text while
					// stopped becomes empty unless the no-track message is showing, in which case
					// the text is shown. Example: stopped with "Song A" shown and "Song B"
					// arriving, the title is blanked.
					if (title == null || title.length() == 0)
					{
						title = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if (!"com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED".equals(action)
						&& "com.quamefen.dangdutkoplofullalbum.broadcast.ERROR".equals(action))
				{
					// TRACK_CHANGED is in the filter but matches none of these branches; only
					// ERROR reaches here, and a missing message leaves the title as it was.
					String errorMessage = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Receives the results of LOAD, EXPAND and SAVE requests sent to Audio218477_PlaylistManager
	 * and links each new playlist into the list and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the field is replaced, against the old playlist: false when no
				// service is attached or the service holds a different playlist, true when it
				// holds none or an equivalent one.
				boolean replacePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					replacePlaylist = false;
				}

				// Link to the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio218477_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;
				    // Carries the service's current track and state across to the new playlist
				    // before it is handed over.
				    linkPlaylistToService(playlist);

					// Redraw
					refreshPlaylistList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back with the current modes applied.
					savePlaylist();

					// Hands the new playlist to the service when the earlier check found the
					// service free or holding an equivalent playlist.
					if (replacePlaylist)
					{
						// The service has a playlist equivalent to this one, so replace it
					    audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}

					updateSeekBar();
					// Resumes blinking for a paused player now that the new playlist is linked.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The saved file could not be used, so the playlist is expanded from the track
				// resources instead.
				expandPlaylist();
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same linking as PLAYLIST_LOADED, without a save here because expandPlaylist
				// asked the manager to save after expanding.
				boolean replacePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					replacePlaylist = false;
				}
				
				// Link to the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio218477_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
				    playlist.repeatMode = repeatMode;
				    playlist.shuffleMode = shuffleMode;
				    linkPlaylistToService(playlist);

					// Redraw
					refreshPlaylistList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (replacePlaylist)
					{
						// The service has a playlist equivalent to this one, so replace it
					    audioService.setPlaylist(playlist);
					    audioService.startIndex = 0;
					}
				}

				// Expansion is over, so the refresh spinner stops.
				hideRefreshAction();
			}
			else if (!"com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on an unknown status name; only a failed expansion needs a
					// response here, which is stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Re-binds the service's current track to the new playlist and hands the playlist to the service
	private void linkPlaylistToService(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service already holds a
		// playlist that neither matches nor equals the new one, the method returns without handing
		// anything over; otherwise the playback state, and where possible the current track index,
		// are carried over before the service is pointed at the new playlist.
		if (audioService != null && newPlaylist != null)
		{
		    Playlist oldPlaylist = audioService.getPlaylist();
		    if (oldPlaylist != null)
	        {
	        	Playlist.init();
	        	// Both callers assign the field to the new playlist first, so this compares the
	        	// old playlist with the new one; when they match, no index search is needed.
	        	if (!oldPlaylist.matches(playlist))
	        	{
	        		// A service playing an unrelated playlist keeps it; the new one is not handed
	        		// over from here.
	        		if (!oldPlaylist.isSameAs(newPlaylist))
	        		{
	        			return;
	        		}
					// The old index is kept when it still points at the service's current item;
					// otherwise the new playlist is searched for that item, first by item and then
					// by URI. Example: old index 4 no longer pointing at the playing item, which
					// sits at position 2 of the new playlist, gives 2.
					int trackIndex = oldPlaylist.getCurrentIndex();
	        		if (trackIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
	        		{
	    				AudioItem currentTrack = audioService.getCurrentItem();
	    				if (currentTrack != null)
	    				{
							// Match first on the item, then on the URI
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
	    				}
	    				else
	    				{
	    					trackIndex = -1;
	    				}
	        		}
					// An index of -1 from a failed search leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
	    				newPlaylist.setCurrentIndex(trackIndex);
					}
	        	}
	            // Copying the state lets the list draw the current row as playing or paused.
	            newPlaylist.playbackState = audioService.getPlaybackState();
	        }
	        
	        // Link the player to the new playlist
	        audioService.setPlaylist(newPlaylist);
	        audioService.startIndex = 0;
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
	 * it afterwards as Audio218477_playlist.json; the result arrives as PLAYLIST_EXPANDED or
	 * ERROR.
	 */
	private void expandPlaylist()
	{
		// Refresh the playlist in a background task
		Intent expandPlaylist = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218477_PlaylistManager.class);
		// A placeholder built without resources, with the same key, modes and class name as in
		// onCreate, becomes the manager's current playlist before the request starts; the EXPANDED
		// handler later reads the manager's current playlist back.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio218477/playlist_696827_647284_218477";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio218477_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218477_track_files);
		expandPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218477_track_titles);
		expandPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218477_track_descriptions);
		expandPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218477_track_types);
		expandPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218477_playlist.json");
		expandPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);
		
		// The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * expiration is a maximum age in milliseconds. onCreate passes DEFAULT_MAXAGE_MILLISECS (one day), or 0 while
	 * track info is being restored.
	 */
	private void loadPlaylist(long expiration)
	{
		// Load the saved playlist in a background task
		Intent loadPlaylist = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.action.LOAD", null, this, Audio218477_PlaylistManager.class);
		loadPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218477_playlist.json");
		loadPlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(loadPlaylist);
	}

	/**
	 * Publishes this screen's playlist as the manager's current one and then asks the manager to
	 * write it to Audio218477_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent savePlaylist = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.action.SAVE", null, this, Audio218477_PlaylistManager.class);
		savePlaylist.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218477_playlist.json");
		Audio218477_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}
	
	/**
	 * Stores the first fully visible row, the playback state and the current track in the
	 * activity's preferences; nothing is stored before the layout manager exists. The row falls
	 * back to 0 when none is fully visible, for example with an empty list.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					if (playlist != null)
					{
				    	editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before this method
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlaylistPlaying()
	{
		// See if the stored playlist is the same as the one the
		// service is playing and not just if they're both playing
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 (API 23) the write-settings permission is granted at install, so only
	 * newer versions need the runtime check.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Reports telephony when the manager is missing, and otherwise when the phone type is not
	 * PHONE_TYPE_NONE; a tablet without a radio gives false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * False without a cache service or a URI; otherwise true only when the cache's file for that
	 * URI exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * The label is forced visible because the blink may have stopped on an invisible tick.
	 */
	private void stopBlinking()
	{
		if (blinkTask != null && timeCurrentView != null)
		{
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * Zeroes the bar and the elapsed-time label; the bar is looked up again if onStop dropped it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Looks the seek bar up again on each call and enables it only while the service plays an
	 * equivalent playlist. For a prepared player the bar's range becomes the track duration and
	 * the labels show position and length; while playing, the one-second poll is scheduled. The
	 * listener is installed again on each call.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
	        if (audioService != null && isPlaylistPlaying())
	        {
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
		        	seekBar.setMax(audioService.getDuration());
		        	// A null title view means onStop or playItemAt dropped it, so the current
		        	// title is fetched from the service.
		        	if (trackTitleView == null)
		        	{
		        		setTrackTitle(audioService.getTrackTitle());
		        	}
		            int position = audioService.getPosition();
                    if (position != -1)
                    {
    		        	seekBar.setProgress(position);
    		            setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
    		        	seekBar.setProgress(0);
    		            setTimeCurrent("0:00");
                    }
			        int duration = audioService.getDuration();
			        // -1 from getDuration means no known length; the total then reads 0:00.
			        if (duration != -1)
			        {
    		            setTimeTotal(TimeFormatter.format(duration));
			        }
			        else
			        {
    		            setTimeTotal("0:00");
			        }
			        
		            if (audioService.isPlaying())
		            {
			            seekBar.postDelayed(progressUpdater, 1000L);
		            }
				}
	            else
	            {
	            	seekBar.setProgress(0);
	            }
	            // Only user drags act: the position is sent to the service when it plays this
	            // playlist, and the label follows the thumb in either case.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	               @Override
	               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                   if (fromUser && audioService != null) {
	                       if (isPlaylistPlaying()) {
	                           audioService.seekTo(progress);
	                       }
	                       setTimeCurrent(TimeFormatter.format(progress));
	                   }
	               }

	               @Override
	               public final void onStartTrackingTouch(SeekBar seekBar) {}

	               @Override
	               public final void onStopTrackingTouch(SeekBar seekBar) {}
	             });
	            // Play or pause button follows the service once the bar is set up.
	            updatePlayPauseButtons(audioService.isPlaying());
	        }
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null, any
	 * non-null URI gives true.
	 */
	private boolean hasNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Called from a metadata task callback. The task fields are cleared at once; the dialog work
	 * is posted to the handler, so it runs on the main thread, where it builds the dialog text and
	 * shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData)
	{
		// The task has finished
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() { public final void run() {
		
				// The task is possibly still running, so remove the dialog anyway
				removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
				
				// TrackData.empty() is compared by reference, so null or the shared empty instance
				// passed from onPrepareDialog takes the defaults branch.
				if (trackData != null && trackData != TrackData.empty())
				{
					String nl = System.getProperty("line.separator");

					// A non-empty song title follows after a blank line. Example: item title
					// "Radio One" and song "Song" give "Radio One", a blank line, then "Song".
					if (trackData.getSongTitle().length() > 0)
					{
						trackInfoTitle = item.title + nl + nl + trackData.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Five lines of stream statistics: online when streamStatus is non-zero, then
					// listeners, peak, maximum and bitrate, each from a format string.
					trackInfoShoutcast =
							(trackData.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
							getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, trackData.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, trackData.maxListeners) + nl +
							getString(R.string.metadata_bitrate, trackData.bitrate);
				}
				else
				{
					// Couldn't get metadata, show defaults
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are set empty here, so onPrepareDialog hides those rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO_ID);
				hasNewBadHtml(item.uri);
			}});
		}
	}
	
	/**
	 * colorAccent -1 means no accent was supplied, and the accent is then taken from the toolbar
	 * theme if one resolves. The shuffle and repeat icons use toolbarTint, a secondary color
	 * derived from the accent; the other controls use the accent itself.
	 */
	private void applyThemeColors(int colorAccent)
	{
		if (colorAccent == -1)
		{
        	int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        	if (toolbarTheme != 0)
        	{
            	accentColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        	}
		}
		else
		{
    		accentColor = colorAccent;
		}

		// Starts equal to the accent and is replaced only when a toolbar theme resolves.
		toolbarTint = accentColor;

    	int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0)
    	{
        	toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    	}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is
	 * remembered and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred flag too, so a menu created later does not start a spinner that is no
	 * longer wanted.
	 */
	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Called by the refresh menu item
	private void refreshPlaylist()
	{
		// Save the playback state
		savePlaybackState();
		
		// The scroll position is saved first so refreshPlaylistList can restore it once the
		// expanded playlist arrives.
		expandPlaylist();

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Reads the stored name, defaulting to SEQUENTIAL, so the playlist and service fallbacks run
	 * only if getSharedPreferences returns null. valueOf throws if the stored text names no
	 * ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// See if there's a pref
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			// Use the playlist, if any
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to this screen's playlist, shuffling it on SHUFFLE, then to the service's
	 * playlist; then redraws the list and indicator, stores the mode and shows the announcement
	 * when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// Propagate to the service, too, but don't re-shuffle it
		// if it already holds our playlist's tracks in the same order
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null
						|| !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		// recyclerView is set in onCreate, before any menu item or button can call this.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		
		updateShuffleIndicator(shuffleMode);
		
		// Save the state to our app's prefs
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Stored as the enum name that getShuffleMode reads back.
				prefsEditor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				prefsEditor.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	/**
	 * SEQUENTIAL, which any other value also reaches through default, restores the plain icon with
	 * the toolbar tint; SHUFFLE keeps the icon and switches the tint to the accent.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			switch (shuffleMode)
			{
			default:
			case SEQUENTIAL:
			    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same pattern as getShuffleMode with OFF as the default, so the fallbacks run only if
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// See if there's a pref
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			// Use the playlist, if any
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The service is told first, then this screen's playlist; the indicator, the stored preference
	 * and the optional announcement follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		// Save the state to our app's prefs
		SharedPreferences prefs = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(REPEAT_MODE_PREF, repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
		{
			showToast(announcement);
		}
	}

	/**
	 * OFF and unlisted values show the plain repeat icon in the toolbar tint; ONE_TRACK shows the
	 * single-track icon and ALL_TRACKS the plain icon, both ending in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (repeatMode)
			{
			default:
			case OFF:
			    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
			    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
			    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			    break;
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Finds the elapsed-time label on first use; calls made before the controls exist are dropped.
	 */
	private void setTimeCurrent(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}
	
	private void setTimeTotal(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * The pause button shows only when the caller reports playing and the service plays this
	 * screen's playlist; otherwise the play button shows. Example: the service playing another
	 * playlist leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Control button visibility
		boolean myPlaylistIsPlaying = isPlaying && isPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
        
        if (playButton != null)
        {
	        if (myPlaylistIsPlaying)
	        {
	        	playButton.setVisibility(View.GONE);
	        }
	        else
	        {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        
        if (pauseButton != null)
        {
	        if (myPlaylistIsPlaying)
	        {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
	}
	
	/**
	 * Builds the string audio_event.
	 */
	private static String getAudioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other type; the callers here pass one of the three.
	 */
	private String getSoundTypeName(int soundType)
	{
		String name;
    	switch (soundType)
    	{
    	case RingtoneManager.TYPE_RINGTONE:
    		name = getString(R.string.ringtone);
    		break;
    	
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = getString(R.string.notification_sound);
    		break;
    	
    	case RingtoneManager.TYPE_ALARM:
    		name = getString(R.string.alarm_sound);
    		break;
    	
    	default:
    		throw new IllegalArgumentException("Invalid type: " + soundType);
    	}
    	return name;
	}

	/**
	 * Makes index current, hands the playlist to the service and sends a play intent carrying
	 * TRACK_INDEX. With no adapter item or no attached service, only the playlist's current index
	 * changes.
	 */
	private void playItemAt(int index)
	{
		if (playlist != null)
		{
        	playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so the list must have an adapter before a track can
		// start.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}
		
		if (item != null && audioService != null)
		{
			// Start from the beginning of the new item
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
			
			// Start the service playing, so a configuration or state change
            // won't stop it until the user decides to pause or stop it
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Dropping the title view makes the next updateSeekBar fetch the new track's title.
			trackTitleView = null;
			
			// The play intent doubles as the bind intent, since it names the service class.
			if (!serviceBound)
			{
				// Bind to the player, to return a service reference
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	@Override
	public final void onTrackSelected(int trackId)
	{
        // Negative ids are ignored.
        if (trackId >= 0)
        {
    		playItemAt(trackId);
			getAudioEventName();
			getActivityTitleForAnalytics();
        }
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState.
	 */
	void refreshPlaylistList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// The list is empty, so create new adapter
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218477));
			}
			else
			{
				// The list has an adapter, so replace its playlist
				TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
				if (trackListAdapter != null)
				{
					trackListAdapter.setPlaylist(playlist);
				}
			}
			
			// Restore scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        	if (prefs != null)
        	{
    			// Row 0 when nothing was saved.
    			int listIndex = prefs.getInt("listIndex", 0);
    			if (layoutManager != null)
    			{
					layoutManager.scrollToPosition(listIndex);
    			}
        	}

			if (needsPlaylistRefresh && playlist != null && audioService != null)
			{
				boolean isMine = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on another playlist: either way playback starts at
				// track 0, while a player paused on this playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isMine)
				{
					playItemAt(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Records the request and track, then asks for storage permission, with a rationale dialog
	 * first when the system says one should be shown. The request kind doubles as the permission
	 * request code, so onRequestPermissionsResult can map the answer back. When permission is
	 * already granted the sound is set at once and the pending values are cleared.
	 */
	private void checkStoragePermission(final int request, final int item)
	{
		pendingPermissionRequest = request;
		pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio218477.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE: // Fall through
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
					}}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request);
			}
		}
		else
		{
			// Request 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; other values
			// do nothing.
			switch (request)
			{
			case 1:
				setTrackAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(item, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult picks up the pending request when the user returns.
	 */
	private void requestWriteSettingsPermission(final int request, final int item)
	{
		pendingPermissionRequest = request;
		pendingPermissionItem = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.quamefen.dangdutkoplofullalbum"));
					startActivityForResult(intent, REQUEST_PERMISSIONS_ACCESS_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE: // Fall through
				default:
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
					break;
				}
			}}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionItem = -1;
				}
			});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling the
	 * dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener choiceListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, choiceListener).setNegativeButton(android.R.string.cancel, choiceListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds a row's menu: the group id names the action and the item id carries the track index,
	 * both read back in onContextItemSelected. An invalid index gets no entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackId)
	{
		if (playlist != null && playlist.isValidIndex(trackId))
		{
			AudioItem item = playlist.getItem(trackId);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
				
			// The ringtone entry appears only on devices that report telephony.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
			}
		
			if (alarmEnabled)
			{
				menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, trackId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action. Listed groups report handled
	 * even when their preconditions fail and nothing happens; unknown groups and an item id of -1
	 * go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled;

		int trackId = menuItem.getItemId();
		
		if (trackId != -1)
		{
			switch (menuItem.getGroupId())
			{
			// Set as ringtone
			case 1:
				// Write-settings permission is settled first, then storage permission; both paths
				// end in setTrackAsSound.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(1, trackId);
					}
					else
					{
						requestWriteSettingsPermission(1, trackId);
					}
				}
				break;
				
			// Set as notification sound
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(2, trackId);
					}
					else
					{
						requestWriteSettingsPermission(2, trackId);
					}
				}
				break;
				
			// Set as alarm sound
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(3, trackId);
					}
					else
					{
						requestWriteSettingsPermission(3, trackId);
					}
				}
				break;
				
			// Share
			case 4:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackId);
						if (item != null)
						{
			            	// Share text from the item's title, artist, album, year and URI, with
			            	// the theme name as the fallback for an empty result.
			            	String postThis = buildListeningText(item);
			    			if (postThis.length() == 0)
			    			{
			    		    	postThis = getString(R.string.listening_to, AppColors.getThemeName(this, defaultIconRes));
			    			}
			    			
			    		    sendIntent = new Intent(Intent.ACTION_SEND);
			    			sendIntent.setType("text/plain");
			    			sendIntent.putExtra(Intent.EXTRA_TEXT, postThis);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	    			
					if (sendIntent != null)
					{
		    			startActivity(sendIntent);
					}
				}
				break;

			// Track info
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null)
					{
						item.type.isLiveStream();
						gettingTrackInfoItem = item;
						// Showing the progress dialog runs onPrepareDialog, which starts the fetch
						// for gettingTrackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;

			// Download and play
			case 11:
				// Only remote items that are not live streams can be downloaded; the bound cache
				// service is called directly, otherwise an intent starts it with the same URI and
				// autoplay flag.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, true);
						}
						else
						{
				            Intent downloadItem = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downloadItem.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", item.uri);
				            downloadItem.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", true);
							startService(downloadItem);
						}
						getAudioEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Download only
			case 12:
				// Same as download and play, with autoplay off.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, false);
						}
						else
						{
				            Intent downloadItem = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				            downloadItem.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", item.uri);
				            downloadItem.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
							startService(downloadItem);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the request is dropped.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Play the selected track
			case 14:
			// Play actions take the playItemAt path, the same as tapping a row.
			case 15:
				playItemAt(trackId);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause
			case 16:
				// Acts only when the service plays this playlist and the track is its current
				// one, so the pause or stop hits that track.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
				{
					// Same reset as before a play request, followed by a pause intent through
					// startService.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			// Stop
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// Restart
			case 18:
				// Restarting the current track of this playlist seeks to 0 and resets the cached
				// progress; for another track only the cached progress is reset, which needs the
				// cache service. The list redraws only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackId), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Delete the cached file
			case 19:
				// Deletes through the bound cache service, or by an intent that starts it when it
				// is not bound.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackId);
					if (item != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.uri);
						}
						else
						{
					        Intent deleteItem = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				            deleteItem.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", item.uri);
				        	startService(deleteItem);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio218477_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Runs when the user returns from the write-settings screen: with the permission now granted
     * the storage step continues with the stored request, without it the pending request is
     * dropped. Other request codes go straight to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if (requestCode == REQUEST_PERMISSIONS_ACCESS_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Fire the pending request, if any
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
				{
					checkStoragePermission(pendingPermissionRequest, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}

    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 match the request kinds sent by checkStoragePermission. An empty result
     * array, which arrives when the request is interrupted, counts as denied. The pending values
     * are cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode)
    	{
    	case 1:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
    		break;
    	case 2:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
    		break;
    	case 3:
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setTrackAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
    		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
    	}

		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
     * ringtones also need telephony. The item, the playlist's folder and the sound type go to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int trackId, int soundType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackId))
				{
					item = playlist.getItem(trackId);
				}
				if (item != null)
				{
					// The messages name the sound type through getSoundTypeName.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					// Devices without telephony can't set ringtones
					else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Builds the share text for an item and wraps it in the listening_to format. With a title, any
     * artist, album and year follow in parentheses; without one, the URI alone is used. Example:
     * title "Song", no artist, album "Album" and no year give "Song (Album)".
     */
    private String buildListeningText(AudioItem item)
	{
    	String postThis;
    	
    	if (item != null)
    	{
			postThis = item.title;
        	if (postThis != null && postThis.length() > 0)
        	{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
	        	// See if we have the artist, album, and/or year for the comment
    			boolean artistExists = artist != null && artist.length() > 0;
    			boolean albumExists = album != null && album.length() > 0;
    			boolean yearExists = year != null && year.length() > 0;
    			
    			if (artistExists || albumExists || yearExists)
        		{
            		// Artist, album, and/or year
                	String composed = postThis + " (";
                	if (artistExists)
            		{
                		composed += artist;
                    	if (albumExists)
                		{
                			composed += ", " + album;
                		}
                    	if (yearExists)
                		{
                			composed += ", " + year;
                		}
            		}
            		else if (albumExists)
            		{
            			composed += album;
                    	if (yearExists)
                		{
                			composed += ", " + year;
                		}
            		}
                	else if (yearExists)
            		{
            			composed += year;
            		}
                	postThis = composed + ")";
        		}
    			// Items marked showUri also get their URI appended after a space.
    			if (item.showUri())
    			{
        			if (postThis.length() > 0)
        			{
        				postThis += " ";
        			}
        			postThis += item.uri;
    			}
        	}
        	else
        	{
            	// URI only
				String path = item.uri;
				if (path != null && path.length() > 0)
				{
					postThis = item.uri;
				}
				else
				{
					postThis = "";
				}
        	}
    	}
    	else
    	{
    		postThis = "";
    	}

    	return getString(R.string.listening_to, postThis);
	}
	
	/**
	 * Options menu actions; the shuffle items leave result false, so the base class also sees
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId())
		{
        // Send a message about the current track
        case R.id.share:
			{
				String postThis = "";

            	// A prepared player supplies the title of what it is playing, even when that
            	// belongs to another playlist; otherwise this screen's current track is described.
            	if (audioService != null && audioService.isPrepared())
            	{
                	String title = audioService.getTrackTitle();
                	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                	{
                    	postThis = getString(R.string.listening_to, title);
                	}

                	// If it's a stream, append the URL
                	AudioItem audioItem = audioService.getCurrentItem();
                	if (audioItem != null && audioItem.showUri())
                	{
        				if (postThis.length() > 0)
        				{
        					postThis += " ";
        				}
        				postThis += audioItem.uri;
                	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex() != -1)
            	{
            		postThis = buildListeningText(playlist.getCurrentItem());
            	}
    			
    			// Falls back to the theme name chosen by defaultIconRes when nothing else was
    			// found.
    			if (postThis.length() == 0)
    			{
    		    	postThis = getString(R.string.listening_to, AppColors.getThemeName(this, defaultIconRes));
    			}
    			
    		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    			sendIntent.setType("text/plain");
    			sendIntent.putExtra(Intent.EXTRA_TEXT, postThis);
    			startActivity(sendIntent);
    			result = true;
			}
    		break;

        case R.id.stop:
            if (audioService != null)
            {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
            }
			result = true;
			break;

		case R.id.refresh:
			refreshPlaylist();
			result = true;
			break;
			
		// Set shuffle mode to shuffle
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		// Set shuffle mode to sequential
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		// Set repeat mode to off
		case R.id.repeat_mode_off:
			// Repeat items act only once a playlist exists, and then report handled.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
			
		// Set repeat mode to track
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
			
		// Set repeat mode to playlist
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		// Shows a no-current-track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		default:
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Inflates the list menu, pins the share item to the toolbar or removes it, and keeps the
	 * refresh item only when needRefreshAction is set, replaying a spinner requested before the
	 * menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null)
			{
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null)
				{
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the menu to the base activity's three-argument overload together with the
		// inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries for the current shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// See which shuffle mode is selected and check it
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int subItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		// See which repeat mode is selected and check it
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Starts at repeat off, so an unlisted mode checks that entry.
				int subItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					subItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Inflates the music controls, wires the buttons, sets up the list, restores saved dialog and
     * refresh state, then obtains the playlist. The restore comes before the load because the
     * load's age limit depends on whether track info is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio218477_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root already has.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
		// Buttons route to onClick; each lookup tolerates a missing view.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
        	nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
        	shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
        	repeatButton.setOnClickListener(this);
        }

		// Build the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list and its layout manager exist before any path below can call
        // refreshPlaylistList.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (defaultIconRes == -1)
		{
			defaultIconRes = AppColors.getThemeIndex(this);
		}

		// Restore the track info dialog state after a configuration change
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here mirror those written in onSaveInstanceState; LastBad7Html is spelled the
			// same in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress or the info dialog was open.
			restoringTrackInfo = gettingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown right away, before the service reports anything.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		needsPlaylistRefresh = false;
		// When the manager is not already loading, the playlist source is decided now: an
		// expandable playlist is loaded from the saved file, any other is built straight from the
		// resources.
		if (!Audio218477_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio218477_track_types,
					R.array.Audio218477_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Use a one-day age limit for the saved playlist unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? Audio218477_PlaylistManager.DEFAULT_MAXAGE_MILLISECS : 0L);
			}
			else
			{
				// Non-expandable: the tracks come from the resource arrays and the list is filled
				// at once, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio218477/playlist_696827_647284_218477";
				expander = expander.withResources(
						this,
						R.array.Audio218477_track_files,
						R.array.Audio218477_track_titles,
						R.array.Audio218477_track_descriptions,
						R.array.Audio218477_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistList();
			}
		}
		else
		{
			// The manager is busy: on a fresh start the flags are computed here, after a
			// recreation the restored ones are kept, and the playlist arrives later by broadcast.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio218477_track_types,
						R.array.Audio218477_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio218477_PlaylistManager.isExpanding(this))
			{
				// Keep the refresh icon spinning while the playlist is being expanded
				showRefreshAction();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Theme
		applyThemeColors(-1);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
    }

	@Override
	protected void onPause()
	{
		// The list position and current track are saved on every pause, not only before
		// destruction.
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Marks that the system is keeping state for a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For an expandable playlist, coming back after a stop refreshes it from the manager's last
	 * outcome: EXPANDED expands again, SAVED reloads the file, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();

			PlaylistStatus playlistStatus = Audio218477_PlaylistManager.getStatus(this);
        	if (playlistStatus == PlaylistStatus.EXPANDED)
        	{
        		expandPlaylist();
        	}
        	else if (playlistStatus == PlaylistStatus.SAVED)
        	{
        		// The same one-day age limit used in onCreate.
        		loadPlaylist(Audio218477_PlaylistManager.DEFAULT_MAXAGE_MILLISECS);
        	}
        }
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds with a START action; bindRequested blocks a second bind while the first is still
		// pending.
		if (!serviceBound && !bindRequested)
		{
			// Bind to the player, to return a service reference
			bindRequested = true;
			Intent playIntent = new Intent("com.quamefen.dangdutkoplofullalbum.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
        // The null checks keep a receiver from being registered twice; onStop unregisters and
        // clears each one.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
	        {
            	registerReceiver(audioServiceReceiver, filter);
	        }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
	        {
            	registerReceiver(setRingtoneReceiver, filter);
	        }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
	        {
            	registerReceiver(playlistManagerReceiver, filter);
	        }
        }

        // Refreshes the seek bar in case the service is already attached.
        updateSeekBar();
	}

    /**
     * Reverses what onStart set up and parks long-running work: stops the blink, saves an
     * expandable playlist unless the manager is already saving, cancels the cache pass, releases
     * the binding and the receivers, drops cached views and stops the spinner.
     */
    @Override
	protected void onStop()
	{
		super.onStop();
		// The time blinks again once the screen is bound again.
		stopBlinking();
		
    	// Save the expanded playlist to a file
        if (playlistExpandable && !Audio218477_PlaylistManager.isSaving(this))
        {
			savePlaylist();
        }

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is needed after bindService even when the connection never completed, so a
		// pending request counts as bound here.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
        {
        	unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null)
        {
        	unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
		
		if (playlistManagerReceiver != null)
        {
        	unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
		// A fetch still running is cancelled with interruption; the service reference is released
		// afterwards.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
        audioService = null;
	}
    
    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView()
    {
		setContentView(R.layout.audio_main);
    }
    
    @Override
	protected void onUserLeaveHint()
	{
	}
    
	/**
	 * Stores the dialog, refresh and title state that onCreate restores; the description scroll
	 * position is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Keep the track info dialog state across configuration changes
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onClick(View view)
	{
    	if (view != null)
    	{
    		int viewId = view.getId();
			switch (viewId)
			{
			// Hands this screen's playlist to the service and plays from the playlist's current
			// index, or 0 without a playlist.
			case R.id.play:
		        if (audioService != null)
		        {
	                audioService.setPlaylist(playlist);
	                audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
					
					// Start the player service in case it isn't already running,
					// or re-start it if it is already running
					startService(playIntent);
					
					getAudioEventName();
					getActivityTitleForAnalytics();
		        }
				break;
				
			case R.id.pause:
		        if (audioService != null)
		        {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
		        }
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

	        // While the service plays this playlist, previous and next go to the service;
	        // otherwise they only move this playlist's current index and redraw the list, without
	        // starting playback.
	        case R.id.prev:
	            if (isPlaylistPlaying())
	            {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
	            	startService(prevIntent);
	            }
	            else
	            {
	            	if (playlist != null)
	            	{
        				playlist.previous();
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null)
            			{
							adapter.notifyDataSetChanged();
            			}
	            	}
	            	else
	            	{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	            }
	            break;

	        case R.id.next:
	            if (isPlaylistPlaying())
	            {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
	            }
	            else
	            {
	            	if (playlist != null)
	            	{
        				playlist.advance(Playlist.AdvanceType.MANUAL);
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if (adapter != null)
            			{
							adapter.notifyDataSetChanged();
            			}
	            	}
	            	else
	            	{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	            }
	            break;
	            
	        // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
	        case R.id.indicator_shuffle:
	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
	        	{
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else
	        	{
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	            break;
	            
	        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
	        case R.id.indicator_repeat:
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode)
	        	{
		        	case OFF:
	        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		            	break;
		            	
		        	case ONE_TRACK:
		        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		            	break;
		            	
		        	case ALL_TRACKS:
		        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
		            	break;

		        	default:
		        		break;
	        	}
	        	break;
			}
    	}
	}
    
    /**
     * Builds the two managed dialogs; the system keeps each instance until removeDialog, while
     * onPrepareDialog refreshes it on each show.
     */
    @SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_TRACK_INFO_ID:
			// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
			// reach its children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}})
				.create();
			break;

		case DIALOG_GETTING_TRACK_INFO_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait stops a running fetch and drops the dialog so it is rebuilt next
			// time.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Each section, artist, album, year, stream statistics and description, is shown only with
		// non-empty text, and hidden together with its heading and divider otherwise.
		case DIALOG_TRACK_INFO_ID:
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					// There is an artist tag, so display its data
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// There is no artist tag, so hide artist line
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					// There is an album tag, so display its data
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// There is no album tag, so hide album line
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					// There is a year tag, so display its data
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// There is no year tag, so hide year line
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					// There is Shoutcast data, so display it
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					// There is no Shoutcast data, so hide Shoutcast line
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					// There is a description, so display it
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll position is restored in a post so it applies after the new
						// text is laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() { public final void run() {
								// Restore the description scroll position
								scrollView.scrollTo(0, trackInfoScrollY);
							}});
						}
					}
				}
				else
				{
					// There is no description, so hide description line
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Showing the progress dialog starts the fetch. A live stream goes through MediaCallback
		// unless its URI equals lastBadHtml, in which case empty data is shown at once; assets and
		// other files use their own metadata tasks.
		case DIALOG_GETTING_TRACK_INFO_ID:
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (hasNewBadHtml(item.uri))
					{
						gettingTrackInfoItem = item;
						MediaCallback.ItemLoadListener streamCallbacks = new MediaCallback.ItemLoadListener() {
								public void onLoaded(TrackData result)
								{
									showTrackInfo(item, result);
								}
							};
						MediaCallback streamTask = new MediaCallback(streamCallbacks);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, TrackData.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					TrackInfoListener callbacks = new TrackInfoListener() {
						public void onTrackInfo(TrackInfo result)
						{
							// The callback passes null track data, so showTrackInfo shows the
							// item's title and description.
							showTrackInfo(item, null);
						}
					};
					if (item.isAsset())
					{
						AssetMetadataFetcher assetTask = new AssetMetadataFetcher(callbacks);
						trackInfoTask = assetTask;
						try
						{
							String fileName = item.uri;
							// Before the list is back after a rotation, the manager's list gives the folder.
							Playlist list = (playlist != null) ? playlist : Audio218477_PlaylistManager.getCurrentPlaylist();
							String folder = (list != null) ? list.folder : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							// A missing asset ends the wait: the task fields are cleared and the
							// progress dialog is removed.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() { public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
								}});
							}
						}
					}
					else
					{
						LocalMetadataTask fileTask = new LocalMetadataTask(callbacks);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no item to look up, the progress dialog is removed straight away.
				if (handler != null)
				{
					handler.post(new Runnable() { public final void run() {
						// The item to show is null, so hide the progress dialog
						removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}});
				}
			}
			break;
		}
	}

	/**
	 * -1 means no bar color; the accent is applied either way, where -1 again means take it from
	 * the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int colorAccent)
	{
		if (barColor != -1)
		{
			toolbarColor = barColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorAccent);
	}
    
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screens come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	// Brings the cache state of every track in line with the player and the files on disk
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the background pass reads the activity's fields off the main
		 * thread.
		 */
		Audio218477 activity;

		/**
		 * Walks the playlist and returns whether any cache entry changed. With a service attached,
		 * download flags, queued downloads and play states are reconciled; without one, only
		 * download flags are.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Preferences are read once per pass.
				boolean cacheEnabled = CachePreferences.isKeepCacheEnabled();
				boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isMine = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist the empty item matches nothing, so no row counts as
					// current.
					AudioItem currentItem = isMine ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks for cancellation before each item.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag is cleared when cached files are not kept or the
								// file is gone from disk.
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries start downloading when auto-download is on, for
								// remote items that are not live streams; starting a download does
								// not change the result.
								if (downloadEnabled && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isMine || !isCurrent))
								{
									// A stale play state on a row that is not current is reset to
									// STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes STREAMING, PLAYING or PAUSED from the service;
							// in any other state it is left as it was.
							if (isMine && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.isCachedFileAvailable(uri)))
							{
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			// The boxed result is read back by onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only when the pass was not cancelled and changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
