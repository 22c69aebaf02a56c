package com.quamefen.dangdutkoplofullalbum;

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
import android.media.AudioManager;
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

public class Audio223454 
extends AndromoActivity 
implements View.OnClickListener,
TrackListAdapter.OnTrackSelectedListener, 
TrackListAdapter.OnContextMenuListener { 
	
	//***** CONSTANTS *****
	
	/* Events Tracking */
	
	/** Analytics event category */
	private static final String EVENT_CATEGORY = "Audio";
	
	/** File name for cache metadata */
	private static final String CACHE_FILE = "Audio223454_cache.dat";
	
	/** File name for playlist metadata */
	private static final String PLAYLIST_FILE = "Audio223454_playlist.json";
	
	/** Name that stores preferences associated with this activity */
    private static final String PREFS_MAIN = "com.quamefen.dangdutkoplofullalbum.AudioActivity";
    
    /** Preference key for that stores LinearLayoutManager's first visible position */
    public static final String PREF_LIST_INDEX = "listIndex";
    
    /** Preference key for that stores playlist index */
    public static final String PREF_CURRENT_INDEX = "currentTrack";
    
    /** Preference key for that stores player state */
    public static final String PREF_PLAYER_STATE = "playerState";
    
    /** The maximum age (in milliseconds) when a playlist is still considered to be "new" */
    private static final long MAX_PLAYLIST_AGE = 1000L * 60L * 60L * 24L;
    
    /** Preference key for repeat mode */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    /** Preference key for shuffle mode */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /** Index of dialog that displays progress while the app gets track metadata */
    static final int PROGRESS_DIALOG = 3;
    
    /** Index of dialog that displays track info */
    static final int TRACK_INFO_DIALOG = 2;
    
    /** The identifies the menu item ID in a track info dialog */
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;

	// *****  VARIABLES *****
    
    private static boolean firstRun = true;
	
	/** Used to determine if the parent activity can be reached */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	
	/** Theme ID for this app; obtained from AppColors helper class */
	int themeId = -1;
   	
	/** The toolbar background color */
	private int toolbarColor;
	
	/** The toolbar accent color */
	private int accentColor = -536870913;
	
	/** The color to use for icons; derived from user's toolbar overlay setting */
	private int tintColor = -536870913;
	
	/** The playlist shown by this activity */
	private Playlist playlist;
	
	/** True to retain for orientation change; false to clean up */
	private boolean retainingConfig;

	// If user tries to save a file and app doesn't have permission, these hold the menu
	// info for when user grants the permission
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    
	// Notification receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Used to bind to audio service
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	
	/** The type of media player the user wants to use */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Used to bind to cache service
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheStore cacheListener;
	
	private CacheStateUpdateTask cacheStateTask;
	
	/** True to offer ringtone option on context menu */
    private boolean ringtoneMenuEnabled = true;
    
    /** True to offer notification sound option on context menu */
    private boolean notificationMenuEnabled = true;
    
    /** True to offer alarm sound option on context menu */
    private boolean alarmMenuEnabled = true;
    
    /** True to offer share option on context menu */
    private boolean shareMenuEnabled = true;
    
    /** True to show share action as always visible on the toolbar; false to hide it */
    private boolean shareActionVisible = true;
	
	// Track info dialog state; kept so it can be restored after an orientation change.
	volatile String lastHtml;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	MetadataTask trackInfoTask;
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	
	/** True if playlist file may need to be expanded (downloaded); false if not */
	private boolean playlistExpandable;
	
	/** True if the first track should start once the playlist is shown */
	private boolean expandPending;
	
	/** RecyclerView that holds the list of tracks */
	protected RecyclerView recyclerView;
	
	/** Positions view within RecyclerView */
	protected LinearLayoutManager layoutManager;
	
	/** Reference to Refresh action */
	private MenuItem refreshMenuItem;
	
	/** Used to control whether app should start refresh animation after rotation takes place */
	private boolean startProgressWhenReady;
	
	/** Restored state's refresh menu item visibility */
	private boolean needRefreshAction;
	
	/** Status text that user sees */
	private String statusText;
	
	/** SeekBar that user can drag to get to a certain place in the track */
	private SeekBar seekBar;
	
	/** TextView that displays the current time */
	private TextView currentTimeView;
	
	/** TextView that displays the total time */
	private TextView totalTimeView;
	
	/** Track title text view */
	private TextView trackTitleView;
	
	/** Play button */
	private ImageButton playButton;
	
	/** Pause button */
	private ImageButton pauseButton;
	
	/** Toast that displays messages */
	private Toast toast;
	
	/** True if the time text is shown on the next blink */
	private boolean blinkVisible = false;
	
	private final Handler handler = new Handler();
	
	/** Display rotation when the activity was created */
	private int lastRotation = -1;
	
	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; any other binder type throws ClassCastException
			// here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			isSeekLoggingEnabled();
			// Reconnecting to a paused service restores the blinking time display.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The activity adopts the service's copy so the current index, shuffle order
					// and state are shared and not kept twice.
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service's copy so both share the current state
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isCacheRefreshEnabled());
						isCacheRefreshEnabled();
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so this activity's playlist
					// becomes the one it plays.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isCacheRefreshEnabled());
				}
				isCacheRefreshEnabled();
				// A first track waiting for the service starts now that the service is connected.
				// The flag is cleared so it starts only once.
				if (expandPending) {
					playTrackAt(0);
					expandPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Connection to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache file name is set as soon as the service connects, before any cache lookup
			// from this activity.
			cacheService.switchCache(CACHE_FILE);
			isCacheRefreshEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// After a disconnect the cache listener is dropped along with the binding.
			cacheListener = null;
			isCacheRefreshEnabled();
		}
	};
	
	/**
	 * Blinks the current time text while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the time view. Starting with blinkVisible false, the first tick
				// hides the text and the next one shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private static boolean isStateRefreshEnabled() {
		return true;
	}
	
	private static boolean isSeekLoggingEnabled() {
		return false;
	}
	
	private static boolean isTextRefreshEnabled() {
		return true;
	}
	
	private static boolean isCacheRefreshEnabled() {
		return false;
	}
	
	// ===================================================================
	// UTILITY METHODS
	// ===================================================================
	
	/**
	 * Gets event name for analytics tracking
	 * 
	 * @return Event name for analytics tracking
	 */
	private static String getEventName() {
		// With EVENT_CATEGORY "Audio" this returns "audio_event".
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Determines if the cache file for the given track exists.
	 * 
	 * @param filename File name of item whose cache file that user wants
	 * 
	 * @return True if the cache file exists; false if not
	 */
	private boolean hasCachedFile(String filename) {
		// Returns false without touching the file system when there is no cache service or the
		// name is null or empty.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getPath(filename)).exists();
	}

	/**
	 * Sets current time TextView
	 * 
	 * @param timeText The current time in display format
	 */
	private void setCurrentTimeText(String timeText) {
		// The view is looked up lazily and cached. If the layout lacks it, the lookup is repeated
		// on each call and the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Sets total time TextView
	 * 
	 * @param timeText The total time in display format
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Sets track title TextView and remembers it as status text.
	 * 
	 * @param text Text to display in control title layout.
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so onSaveInstanceState can still store
		// it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Stops blinking the current time and makes it visible.
	 */
	private void stopBlinking() {
		// Nothing happens until the time view has been found, which the setters do lazily.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts blinking the current time.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	/**
	 * Resets seek bar and current time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Shows the saved repeat and shuffle modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}
	
	/**
	 * Starts expanding the playlist from the resource arrays.
	 */
	private void expandPlaylist() {
		Intent expandIntent;
		Playlist.PlaylistExpander expander;
		
		expandIntent =
			new Intent("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.action.EXPAND",
					null,
					getApplicationContext(),
					Audio223454_PlaylistManager.class);
		
		expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio223454/playlist_696827_647284_223454";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.className = getClass().getName();
		
		// Pass the playlist to be expanded in a static field
		Audio223454_PlaylistManager.setPlaylist(expander.build());
		
		// Only resource array ids are sent; the manager reads the arrays itself. The four arrays
		// are matched by position, so they must stay the same length and order.
		expandIntent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio223454_track_files);
		expandIntent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio223454_track_titles);
		expandIntent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio223454_track_descriptions);
		expandIntent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio223454_track_types);
		expandIntent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		// The manager is asked to save after expanding. That is why the PLAYLIST_EXPANDED branch
		// of PlaylistManagerReceiver does not call savePlaylistFile itself, while the
		// PLAYLIST_LOADED branch does.
		expandIntent.putExtra(
			"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		
		// Start the transaction
		startService(expandIntent);
		
		// Start refresh animation in toolbar
		startRefreshAnimation();
	}
	
	/**
	 * This seek bar updater updates the seek bar while the track is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
	       {
	           if (audioService != null) {
	        	   if (seekBar != null) {
		        	   int currentTime = audioService.getPosition();
		        	   // A position of -1 means the service has none. The bar gets -1, which
		        	   // ProgressBar clamps to its minimum, and the text shows "0:00".
		        	   if (currentTime != -1) {
		        		   seekBar.setProgress(currentTime);
		        		   setCurrentTimeText(TimeFormatter.format(currentTime));
		        	   } else {
		        		   seekBar.setProgress(currentTime);
		        		   setCurrentTimeText("0:00");
		        	   }
		        	   
		        	   // The updater reposts itself once a second only while playing, so it stops
		        	   // by itself after a pause or stop.
		        	   if (audioService.isPlaying())
		        	   {
		        	       // 1 second
		        	       seekBar.postDelayed(progressUpdater, 1000L);
		        	   }
	        	   } else {
	        		   isSeekLoggingEnabled();
	        	   }
	           }
	       }
	   };
	   
	   /**
	    * Plays the track at the given playlist index.
	    * 
	    * @param index The index of the track to play.
	    */
	   private void playTrackAt(int index) {
		    // The activity's index moves even when no service is bound yet, so the list shows the
		    // chosen row.
		    if (playlist != null) {
		    	playlist.setCurrentIndex(index);
		    }
		    
		    // recyclerView must already be set by onCreate; it is not null-checked here.
		    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		    AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		    
		    // Start it playing
		    if (item != null && audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.startIndex = 0;
	    		audioService.setAutoPlay(false);
	    		Intent intent = new Intent(audioService.getPlayAction(), null, this,
	    				audioService.getClass());
	    		intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", index);
	    		startService(intent);
			    
				// Clearing the cached title view makes updateProgressUi, which sets the title only
				// when trackTitleView is null, refill it with the new track's now-playing text.
				trackTitleView = null;
	    		
	    		// If the service is not bound yet, it is bound now. The connection callback then
	    		// refreshes the progress controls; otherwise they are refreshed at once.
	    		if (!serviceBound) {
	    			serviceStarted = true;
	    			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    		} else {
	    			updateProgressUi();
	    		}
			}
	   }
	   
	// ==========================================================
	// MUSIC CONTROL BUTTONS COLOR HANDLER
	// ==========================================================

	/**
	 * Applies the accent color to the music controls.
	 * 
	 * @param swatch The accent color, or -1 to derive it from the toolbar theme
	 */ 
	private void applyToolbarColors(int swatch) {
		// -1 asks for the accent to come from the toolbar theme. Because -1 is also opaque white
		// as an ARGB int, pure white can never be passed in as a real swatch.
		if (swatch == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.accentColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.accentColor = swatch;
		}
		
		// Set icon tint color to use for the mode indicators
		tintColor = accentColor;
		// The indicator tint starts as the accent and is replaced only when the toolbar theme
		// attribute resolves to a non-zero resource.
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	
	/**
	 * Sets an item as the sound specified in the type parameter
	 * 
	 * @param itemIndex Index of item to be set as sound
	 * @param type Type of sound selected; valid values are:
	 * <ul>
	 * <li>{@link RingtoneManager#TYPE_ALARM}</li>
	 * <li>{@link RingtoneManager#TYPE_NOTIFICATION}</li>
	 * <li>{@link RingtoneManager#TYPE_RINGTONE}</li>
	 * </ul>
	 */
	private void setItemAsSound(int itemIndex, int type) {
		
		// The checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, then the ringtone-specific check. Each failure shows its own message.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
										Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Start setting song as ringtone, notification, or alarm sound
						Intent ringtoneIntent =
								new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra(
								"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra(
								"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra(
								"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Gets a human-readable name for the given sound type.
	 * 
	 * @param type
	 * @return alarm, notification, or ringtone
	 */
	private String getSoundTypeName(int type) {
		String name = null;
		
		// Only the three RingtoneManager types are accepted. Any other value throws, and that
		// includes calls made from the error messages in setItemAsSound.
		switch (type) {
		case RingtoneManager.TYPE_ALARM :
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION :
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE :
			name = getString(R.string.ringtone);
			break;
		default :
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
    // Menu functions

    /**
     * Changes shuffle mode to the mode specified.
     * 
     * @param shuffleMode Either Shuffle or Sequential mode
     * @param toastMessage The message to display. No message is displayed if this
     * is null or empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// The service playlist may be the same object as the activity's, after onServiceConnected
		// adopts it. Checking hasSameOrder keeps an already shuffled list from being shuffled a
		// second time.
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Update indicator
		updateShuffleIndicator(shuffleMode);
		
		// Save shuffle mode
		SharedPreferences prefs = getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
		if (prefs!= null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored and read back with valueOf, so renaming a ShuffleMode
				// constant or the "PLAYLIST_MODE" key loses the saved choice. commit writes
				// synchronously.
				editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		// Display message
    	if (toastMessage != null && toastMessage.length() > 0) {
    		showToast(toastMessage);
    	}
    }
    
    /**
     * Changes current repeat mode.
     * 
     * @param repeatMode The repeat mode to set: ALL_TRACKS (list),
     * ONE_TRACK (current track), or OFF (do not repeat).
     * @param toastMessage The message to display. No message is displayed if this
     * is null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    	// Set service's repeat mode
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	// Update the playlist if it isn't null
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
    	
		// Update indicator
		updateRepeatIndicator(repeatMode);
		
		// Save repeat mode
		SharedPreferences prefs = getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
		if (prefs!= null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored under "REPEAT_MODE"; renaming a RepeatMode constant or
				// the key loses the saved choice.
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		// Display message
    	if (toastMessage != null && toastMessage.length() > 0) {
    		showToast(toastMessage);
    	}
    }
    
    /**
     * Updates repeat mode indicator icon.
     * 
     * @param mode The current repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    	ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
	    	// Active modes use the accent color and OFF uses the tint color. ALL_TRACKS and OFF
	    	// share the same icon, so only the color tells them apart.
	    	switch (mode) {
	    	case ALL_TRACKS :
	    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
	    		indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case ONE_TRACK :
	    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case OFF :
	    	default :
	    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	}
    	}
    }
    
    /**
     * Updates shuffle mode indicator icon.
     * 
     * @param mode The current shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (indicator != null) {
	    	// SHUFFLE keeps whatever icon is shown and changes only its color.
	    	switch (mode) {
	    	case SHUFFLE :
	    		indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	case SEQUENTIAL :
	    	default :
		    	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    		break;
	    	}
    	}
    }
    
    /**
     * Gets the repeat mode that was last saved.
     * 
     * @return The current repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
    	Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
		if (prefs!= null) {
			// getString returns the default when nothing is saved, so mode is null only when prefs
			// is null. A stored string that names no constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		
		// The playlist and service fallbacks below are reached only when no preferences object was
		// returned.
		if (mode == null) {
			// Mode was not saved in preferences, so use default
			if (playlist != null) {
				// Get repeat mode from playlist if possible
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				// Playlist is null and audio service exists, so get from service
	    		mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
    }
    
    /**
     * Gets the shuffle mode that was last saved.
     * 
     * @return The current shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
    	Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
		if (prefs!= null) {
			// Like the repeat mode: null only without preferences, and an unknown stored name
			// throws.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			// Mode was not saved in preferences, so use default
			if (playlist != null) {
				// Get shuffle mode from playlist if possible
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				// Playlist is null and audio service exists, so get from service
	    		mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
    }

 	// ==========================================================
 	// MANDATORY: NAVIGATION FUNCTIONS
 	// ==========================================================

	/**
	 * Determines whether the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Gets the parent activity class names.
	 * 
	 * @return The parent activity list.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Indicates that this is not a detail activity.
	 * 
	 * @return Always false.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// *********************************************************
	// ON CREATE OPTIONS MENU
	// *********************************************************
	
	/**
	 * Creates the options menu.
	 * 
	 * @param menu The menu that belongs to this activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
		// Set the share menu item to always show
		if (shareActionVisible) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Set the Refresh options menu item
		if (needRefreshAction) {
			// If an animation was requested before the menu existed, it starts now that the
			// refresh item is available.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    /**
     * Determines if the given URL differs from the last one fetched.
     * 
     * @param url The URL to check.
     * @return True if the URL is not null and differs from the last one.
     */
    private boolean hasNewHtml(String url) {
    	// A null URL never counts as new.
        return url != null && !url.equals(lastHtml);
    }
    
    /**
     * Sets the pause and play button's visibility.
     * 
     * @param isPlaying True if button indicates user can pause here; false if
     * not.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// If current playlist is not playing, force everything to paused
    	if (!isPlayingCurrentPlaylist()) {
    		// Controls for a playlist the service is not playing always show Play.
    		isPlaying = false;
    	}
    	
        // Exactly one of Play and Pause is visible after this method runs.
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
	        if (isPlaying) {
	        	playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (isPlaying) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
	}
	
	/**
	 * Determines if service is currently using the playlist of this activity.
	 * 
	 * @return True if the service plays this playlist; otherwise, false.
	 */
	private boolean isPlayingCurrentPlaylist() {
    	return (audioService != null 
    			&& playlist != null 
    			&& playlist.isSameAs(audioService.getPlaylist()));
    }
	
	// ***** PERMISSIONS HELPER FUNCTIONS *****
	
	/**
	 * Sets a track as sound once the storage permission is granted, asking
	 * for it if needed.
	 * 
	 * @param requestCode The desired request code
	 * @param itemIndex The index of the item (track) requiring file save
	 */
	private void saveItemWithPermission(int requestCode, int itemIndex) {
		// The pending values are stored first because the rationale dialog, the system permission
		// prompt and onActivityResult all finish later and need them.
		pendingRequestCode = requestCode;
	    pendingItemIndex = itemIndex;
	    	
    	// See if user has permission
    	String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    	// The storage permission is checked only after the write-settings check in
    	// onContextItemSelected has passed.
    	if (ContextCompat.checkSelfPermission(this, permission)
    	    != PackageManager.PERMISSION_GRANTED) {

    	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
    		        permission)) {
    	        // Show an explanation to the user asynchronously; after the user
    	        // sees the explanation, try again to request the permission.
    	    	
    	    	DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
    	    		@Override
    	    		public final void onClick(DialogInterface dialog, int which) {
    	    			switch (which){
    	                case DialogInterface.BUTTON_NEGATIVE:
    	                	pendingRequestCode = -1;
	    	                pendingItemIndex = -1;
    	                	break;
    	    			case DialogInterface.BUTTON_POSITIVE:
    	                	// pendingRequestCode is used as the request code here so that
    	                	// onRequestPermissionsResult can map it back to a sound type.
    	                	ActivityCompat.requestPermissions(Audio223454.this,
		    	    				new String[]{
		    	                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
		    	    	            },
		    	    		    					pendingRequestCode);
    	                    break;
    	                default:
    	                	pendingRequestCode = -1;
	    	                pendingItemIndex = -1;
    	                	break;
    	    			}
    	    		}
    	    	};

	 	        DialogInterface.OnCancelListener cancelListener =
	 	        	new DialogInterface.OnCancelListener() {
	 	        	@Override
					public final void onCancel(DialogInterface dialog) {
						// User cancels the dialog, so clear pending values
	    	        	pendingRequestCode = -1;
    	                pendingItemIndex = -1;
	 	            }
				};

	 	        showConfirmDialog(
	 		        		getString(
	 		        				R.string.file_save_permission_request),
	 		        		choiceListener,
	 		        		cancelListener);

    	    } else {
    	        // No explanation needed, we can request the permission.
    	    	ActivityCompat.requestPermissions(this,
    				new String[]{
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
			    	},
    				requestCode);
    	    }
    	} else {
    		// Granted, so set the song as ringtone, notification, or alarm sound
    		switch (requestCode) {
    		// Request codes 1, 2 and 3 mean ringtone, notification and alarm, and the same numbers
    		// are used for the context menu groups and the permission results. Any other code does
    		// nothing but clear the pending values.
    		case 1 :
    			setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2 :
    			setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3 :
    			setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
    			break;
    		default :
    			break;
    		}
	 	    
	 	    // Always clear pending values
    		pendingRequestCode = -1;
	        // Cleared after every granted path, so a later permission result cannot replay this
	        // request.
	        pendingItemIndex = -1;
	 	}
	}
	
	/**
	 * Asks the user to allow this app to write system settings.
	 * 
	 * @param requestCode The request code to remember
	 * @param itemIndex The index of the item (track) to set as sound
	 */
	private void requestWriteSettingsForItem(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent permissionIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI is written out, so it must match the application id
							// or the settings screen opens for another package.
							permissionIntent.setData(Uri.parse("package:com.quamefen.dangdutkoplofullalbum"));
							// Request code 50 must match the check in onActivityResult, where
							// setting the sound resumes.
							startActivityForResult(permissionIntent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}
	
	// ==========================================================
	// NOTIFICATION RECEIVERS
	// ==========================================================
	
    /** 
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    { 
        @Override
        public void onReceive(Context context, Intent intent)
        { 
            String action = intent.getAction();
            
            // Broadcasts for a playlist this activity does not show are dropped, so another audio
            // activity's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
            	// Ignore other playlist events
            	return;
            }
            
            if ("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED".equals(action)) {
            	
            	// Audio state changed
            	String stateName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.STATE");
            	intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
            	// The STATE extra must be present and must name a PlaybackState constant.
            	// Otherwise Enum.valueOf throws and the receiver fails.
            	switch (AudioService.PlaybackState.valueOf(stateName)) {
	        	case Preparing :
	        		if (audioService != null) {
	        			setTrackTitle(audioService.getTrackTitle());
	        		}
	        		updatePlayPauseButtons(true);
	        		stopBlinking();
	    			if (seekBar != null) seekBar.setProgress(0);
    				setCurrentTimeText("0:00");
	        		break;
	        	case Stopped :
	        		// On stop the title is cleared unless it already shows the no-track text. This
	        		// keeps the placeholder and does not replace it with an empty string.
	        		resetProgress();
	        		updatePlayPauseButtons(false);
	        		stopBlinking();
	        		
	        		// Clear track title, if any
	        		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	        		{
	        			setTrackTitle("");
	        		}
	        		break;
	        	case Playing :
	        		isStateRefreshEnabled();
	        		updateProgressUi();
	        		updatePlayPauseButtons(true);
	        		stopBlinking();
	        		break;
	        	case Paused :
	        		updatePlayPauseButtons(false);
	        		startBlinking();
	        		break;
        		default:
        			break;
            	}
            	
            	// Update the list so it shows the correct state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The whole list is redrawn because the state shown in the rows follows the
				// service state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.quamefen.dangdutkoplofullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
        		
					// Set current time display
					setCurrentTimeText(TimeFormatter.format(position));
        		} else {
        			isSeekLoggingEnabled();
        		}
            } else if ("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	isTextRefreshEnabled();
            	// Get Now Playing text
            	String title = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.NOW_PLAYING_TEXT");
            	// An empty or missing now-playing text becomes the no-track text. A real title is
            	// blanked while the service is stopped.
            	if (title == null || title.length() == 0) {
            		title = getString(R.string.no_track);
            	} else if (audioService != null 
            			&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            			&& statusText != null
                		&& !statusText.equals(getString(R.string.no_track))) {
            		// Stopped with a track title shown, so clear it
            		title = "";
            	}	
        		setTrackTitle(title);
            	
            } else if (!"com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.quamefen.dangdutkoplofullalbum.broadcast.ERROR".equals(action)) {
            	String msg = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");
            	if (msg != null) {
            		setTrackTitle(msg);
            	}
            }
        }
    }
    
    /** 
     * Receiver for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    { 
        @Override
        public void onReceive(Context context, Intent intent)
        { 
        	isCacheRefreshEnabled();
        }
    }
    
    /**
     * Receives results from the set ringtone service.
     */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
	    	final String action = intent.getAction();
	    	if (!"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR".equals(action);
	    	}
    	}
	}
	
	/**
	 * Issues alert dialog.
	 * 
	 * @param message Alert string to display to user.
	 * @param yesListener The listener for the dialog buttons.
	 * @param cancelListener The listener when user cancels the dialog.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener yesListener,
			DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, yesListener)
        		.setNegativeButton(android.R.string.cancel, yesListener)
        		.setOnCancelListener(cancelListener)
        		.create()
        		.show();
	}
	
	/**
	 * Processes response from service when playlist has been loaded or expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
 			final String action = intent.getAction();
 			boolean updateService = true;
 			Playlist managerPlaylist;
 			Playlist.RepeatMode repeatMode;
 			Playlist.ShuffleMode shuffleMode;
 			
	    	if ("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Only hand the playlist to the service if it has none or the same one
	    		if (audioService == null
	    				|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
	    			// This check runs before the playlist field is replaced below, so it compares
	    			// the service's playlist with the activity's previous playlist. A service
	    			// holding a different, non-empty playlist is left alone.
	    			updateService = false;
	    		}
	    		
	    		// Get the current repeat and shuffle modes
	    		repeatMode = getSavedRepeatMode();
	    		shuffleMode = getSavedShuffleMode();
	    		
	    		managerPlaylist = Audio223454_PlaylistManager.getPlaylist();
	    		// The playlist arrives through the manager's static field, not through the intent.
	    		// The modes read above are applied to it so the user's saved choices win over the
	    		// ones stored in the file.
	    		if (managerPlaylist != null) {
		    		// Make sure new playlist's repeat and shuffle modes match
	    			// the current settings
	    			playlist = managerPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
	    			
	    			updateAudioService(playlist);
	    			updateRecyclerAdapter();
	    			updateModeIndicators();
	    			
			    	// Save playlist
			    	savePlaylistFile();
			    	
			    	// updateService can only be true when audioService is non-null, so this
			    	// dereference cannot see a null service.
			    	if (updateService) {
			    		audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
			    	}
			    	
			    	isStateRefreshEnabled();
			    	
			    	// Prepare seek bar
			    	updateProgressUi();
			    	isSeekLoggingEnabled();
			    	
					// Start current time blinking if this playlist is paused
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheRefreshEnabled();
		    	}
	    		
	    	} else if ("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// The saved playlist was not accepted, so it is rebuilt from the resource arrays.
    			expandPlaylist();
	    		
	    	} else if ("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Same rule as for a loaded playlist: the service keeps a different playlist it
	    		// already holds.
	    		if (audioService == null
	    				|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
	    			updateService = false;
	    		}
	    		
	    		// Get the current repeat and shuffle modes
	    		repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
	    		
	    		managerPlaylist = Audio223454_PlaylistManager.getPlaylist();
	    		if (managerPlaylist != null) {
	    			playlist = managerPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		
	    			updateAudioService(playlist);
					updateRecyclerAdapter();
					updateModeIndicators();
					
					if (updateService) {
			    		audioService.setPlaylist(playlist);
		    			audioService.startIndex = 0;
			    	}
					isCacheRefreshEnabled();
	    		}

	    		// Provide a visual indication that progress has ended
	    		stopRefreshAnimation();
	    	} else if (!"com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	    			&& "com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	String statusName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS");
	        	if (statusName != null) {
	        		// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
	        		// stops the refresh animation.
	        		PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	        		switch (status) {
	        		case ERROR_EXPANDING :
	        			stopRefreshAnimation();
	        			break;
	        		default :
	        			break;
	        		}
	        	}
	    	}
		}
	}
    
	// ==========================================================
	// NOTIFICATION RECEIVER HELPER METHODS
	// ==========================================================
	
	/**
	 * Updates the adapter and scroll index for the list view
	 */
	void updateRecyclerAdapter() {

    	// Update the adapter
    	if (recyclerView != null) {
    		// The adapter is created once; later playlists are swapped into the same adapter so
    		// the scroll position and listeners stay in place.
    		if (recyclerView.getAdapter() == null) {
	    		recyclerView.setAdapter(new TrackListAdapter(
		    			this, 
		    			this,
		    			this,
		    			playlist,
		    			R.layout.audio_list_row_audio223454));
    		} else {
    			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
    		}

			// Restore the scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The list position comes from getPreferences, the activity's own file, while the
				// modes live in PREFS_MAIN. A key moved between the two files loses its value.
				int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
	    	
	    	// Start playing the first track if the service is idle or on another playlist
	    	if (expandPending && playlist != null && audioService != null) {
    			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// The first track starts only when the service is idle, or paused on another
				// playlist, so a track that is already playing is not cut off.
				if (audioService.isStopped() 
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
	    		expandPending = false;
	    	}
    	}
	}
	
	/**
	 * Starts the toolbar's refresh icon animating
	 */
    private void startRefreshAnimation() {
		// Without a refresh item yet, the request is remembered and onCreateOptionsMenu starts the
		// animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// This flag is also saved across rotation, so a refresh in progress keeps animating in
			// the recreated activity.
			startProgressWhenReady = true;
		}
    }
    
	/**
	 * Stops the toolbar's refresh icon animating
	 */
    void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
    }
    
	/**
	 * Updates service so it has the current playlist.
	 * 
	 * @param playlist The current playlist.
	 */
	private void updateAudioService(Playlist playlist) {

		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
	    		Playlist.init();
				// When the service already has an equal playlist, only its state is copied. When
				// it has a different playlist, the method returns and leaves the service
				// untouched.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// Same playlist, so keep the track the service is on
					int indexInService = servicePlaylist.getCurrentIndex();
					// Same playlist but possibly a new order or a new set of items: if the
					// service's index no longer points at the item it is playing, look that item
					// up again in the new playlist, first by equality and then by URI.
					if (indexInService == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(indexInService), audioService.getCurrentItem())) {
						AudioItem trackFromService = audioService.getCurrentItem();
						if (trackFromService != null) {
							// See if playlist has track
							indexInService =
									playlist.indexOf(trackFromService);
							if (indexInService == -1) {
								indexInService =
										playlist.indexOfUri(trackFromService.uri);
							}
						} else {
							indexInService = -1;
						}
					}
					// An index of -1, which means the track was not found, fails isValidIndex, so
					// the new playlist keeps its own current index.
					if (playlist.isValidIndex(indexInService)) {
	    				playlist.setCurrentIndex(indexInService);
					}
				}

				// The service's playback state is copied so the rows show, for example, Paused for
				// the current track.
				playlist.playbackState = audioService.getPlaybackState();
			}

			// Update the service's playlist
			audioService.setPlaylist(playlist);
			// startPosition is reset whenever the service receives a playlist from this activity,
			// here and at every other setPlaylist call.
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Saves playlist file
	 */
	private void savePlaylistFile() {
		Intent saveIntent =
			new Intent(
	    			"com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.action.SAVE",
	    			null,
	    			this,
	    			Audio223454_PlaylistManager.class);
	    	
		saveIntent.putExtra(
				"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		
		// The playlist goes through the manager's static field and must be set before
		// startService, or the manager saves whatever playlist it held before.
		Audio223454_PlaylistManager.setPlaylist(playlist);
		
		// Start service
		startService(saveIntent);
	}
	
	/**
	 * Saves playlist's current state in preference file
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
				
			// Get the first visible item
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), returned when no row is fully visible such as for an empty list,
			// is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// The player state and current index are saved together with the scroll position, in
			// the same activity preference file.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);

					// Save current playlist state
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_INDEX, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Determines if the device has a phone radio.
	 * 
	 * @return True unless the device reports no phone type; false if it has none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	   
	/**
	 * Determines if can write settings needed for setting ringtones, notifications, and alarms
	 * 
	 * @return True if the permission is granted; false if not
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 the write-settings permission is granted at install time, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	    
	// ==============================================================
	// MUSIC CONTROL BUTTONS EVENT HANDLERS
	// ==============================================================
    
	  /** Called when a Button has been clicked. */
	  @Override
	  public void onClick(View v) {
		  if (v == null) {
			  return;
		  }
		  
		  Intent intent = null;
		  
		  int id = v.getId();
		  if (id == R.id.play) {
			  if (audioService != null) {
				  audioService.setPlaylist(playlist);
				  audioService.startIndex = 0;
				  intent = new Intent(audioService.getPlayAction(), null,
						  	Audio223454.this, audioService.getClass());
				  // Play resumes at the playlist's current index, or at 0 when there is no
				  // playlist.
				  intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX",
						  (playlist != null ? playlist.getCurrentIndex() : 0));
				  intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE",
						  0);
				  startService(intent);
				  
				  // Update analytics
				  getEventName();
				  getActivityTitleForAnalytics();
			  }
		  } else if (id == R.id.pause) {
			  if (audioService != null) {
				  intent = new Intent(audioService.getPauseAction(), null,
							Audio223454.this, audioService.getClass());
				  startService(intent);
			  }
		  } else if (id == R.id.stop) {
			  if (audioService != null) {
				  intent = new Intent(audioService.getStopAction(), null,
							Audio223454.this, audioService.getClass());
				  startService(intent);
			  }
		  } else if (v.getId() == R.id.prev) {
			  // If the service plays this playlist, it moves to the previous track itself.
			  // Otherwise only the activity's index moves and the list is redrawn, without
			  // starting playback.
			  if (isPlayingCurrentPlaylist()) {
				  intent = new Intent(audioService.getPrevAction(), null,
	    		    		Audio223454.this, audioService.getClass());
				  startService(intent);
			  } else if (playlist != null) {
				  // Just move to the previous item
				  playlist.previous();
				  RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
				  		adapter.notifyDataSetChanged();
		    		}
			  } else {
				  Toast.makeText(this,
						  R.string.error_no_playlist,
						  Toast.LENGTH_LONG).show();
			  }
		  } else if (v.getId() == R.id.next) {
			  // Same rule as previous: the service advances only its own playlist, and otherwise
			  // just the highlighted row moves.
			  if (isPlayingCurrentPlaylist()) {
				  intent = new Intent(audioService.getNextAction(), null,
	    		    		Audio223454.this, audioService.getClass());
				  startService(intent);
			  } else if (playlist != null) {
				  // Just move to the next item
				  playlist.advance(Playlist.AdvanceType.MANUAL);
				  RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    		if (adapter != null) {
				  		adapter.notifyDataSetChanged();
		    		}
			  } else {
				  Toast.makeText(this,
						  R.string.error_no_playlist,
						  Toast.LENGTH_LONG).show();
			  }
		  } else if (id == R.id.indicator_shuffle) {
			  if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				  setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						  getString(R.string.audio_shuffle_is_on));
			  } else {
				  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						  getString(R.string.audio_shuffle_is_off));
			  }
		  } else if (id == R.id.indicator_repeat) {
			  Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			  // A tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			  switch (repeatMode) {
			  case OFF :
				  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						  getString(R.string.repeating_current_song));
				  break;
			  case ONE_TRACK :
				  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  
					  getString(R.string.repeating_all_songs));
				  break;
			  case ALL_TRACKS :
				  setRepeatMode(Playlist.RepeatMode.OFF,
						  getString(R.string.repeat_is_off));
				  break;
			  default :
				  break;
			  }
		  }
	}
	
	/**
	 * Shows a short Toast message, reusing the same Toast.
	 * 
	 * @param message The message to display
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused so quick taps replace its text and do not queue up several
			// messages.
			if (toast == null) {
				toast = Toast.makeText(Audio223454.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * cache preferences and the audio service.
	 */
	final class CacheStateUpdateTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refreshView;
			
			// This runs off the main thread and reads playlist, cacheService and audioService
			// directly. It only updates cache entries and reports whether the list needs a redraw.
			if (playlist != null && cacheService != null) {
				boolean keepCache = CachePreferences.isKeepCacheEnabled();
				boolean startDownloads = CachePreferences.isAutoDownloadEnabled();
				
				if (audioService != null) {
					boolean isCurrentFolder =
							playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isCurrentFolder
							? audioService.getCurrentItem() : AudioItem.empty();
					int max = playlist.size();
					refreshView = false;
					// isCancelled is checked for every item, so cancelling the task in onStop ends
					// the loop early.
					for (int index = 0;
							index < max
							&& !isCancelled();
							++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentTrack =
									item.isSameAs(currentItem);
							
							if (cacheService.contains(path)) {
								CacheItem cacheItem =
										cacheService.getItem(path);
								// If not keeping cache, mark it as not downloaded
								if (cacheItem.downloaded
										&& !(keepCache && hasCachedFile(path))) {
									// A downloaded flag survives only when the cache is kept and
									// the file still exists on disk.
									cacheService.setDownloaded(path, false);
									refreshView = true;
								}
								
								// Start all non-started downloads, if selected
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED items start downloading only when auto-download is on,
								// and never for live streams or items that are not downloadable.
								if (startDownloads && status == CacheItem.CacheState.QUEUED) {
			    		    		if (item.isRemote() && !item.type.isLiveStream()) {
			    		    			cacheService.download(item.uri, false, false);
			    		    		}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentFolder || !isCurrentTrack)) {
									// Mark stopped
									cacheService.setStatus(
											path, CacheItem.CacheState.STOPPED);
									// Only the service's current track may stay PLAYING or
									// STREAMING; all other tracks are marked STOPPED.
									refreshView = true;
								}
							}
							
							// Make current track cache status match the audio service
							if (isCurrentFolder && isCurrentTrack) {
								// The current track's cache state is set from the service, with
								// streaming and local playback told apart.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())  {
										cacheService.setStatus(
												path, CacheItem.CacheState.STREAMING);
										refreshView = true;
									} else {
										cacheService.setStatus(
												path, CacheItem.CacheState.PLAYING);
										refreshView = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(
											path, CacheItem.CacheState.PAUSED);
									refreshView = true;
								}
							}
						}
					}
				} else {
					// Only care about whether files are downloaded or not
					int max = playlist.size();
					refreshView = false;
					for (int index = 0;
							index < max
							&& !isCancelled();
							++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String path = item.uri;
							if (cacheService.contains(path)
									&& cacheService.getItem(path).downloaded
									&& !(keepCache && hasCachedFile(path))) {
								cacheService.setDownloaded(path, false);
								refreshView = true;
							}
						}
					}
				}
			} else {
				refreshView = false;
			}
			
			return new Boolean(refreshView);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshView = (Boolean) result;
			// onPostExecute runs on the main thread, so the adapter can be told to redraw here.
			if (!isCancelled() && refreshView && recyclerView != null) {
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null) {
			  		adapter.notifyDataSetChanged();
	    		}
			}
		}
	}
	
	/**
	 * Updates UI with current playback position; used when activity starts or
	 * service is bound.
	 */
	private void updateProgressUi() {
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
    		// Enable the seek bar only if this playlist is in the service
    		if (audioService == null || !isPlayingCurrentPlaylist()) {
    			// Seeking is disabled unless the service plays this playlist.
    			seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

        		if (audioService.isPrepared()) {
        			// Max, position and the time texts all use the service's duration and position
        			// units, and TimeFormatter formats the same values.
        			seekBar.setMax(audioService.getDuration());

        			// Set song title if it isn't already there
        			if (trackTitleView == null) {
        				// The title is set only when the view has not been cached yet. playTrackAt
        				// clears the cache so the title here follows a new track.
        				setTrackTitle(audioService.getTrackTitle());
        			}

        			// Set seekbar
        			int seekPosition = audioService.getPosition();
        			if (seekPosition != -1) {
        				seekBar.setProgress(seekPosition);
        				setCurrentTimeText(TimeFormatter.format(seekPosition));
        			} else {
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
        			}

        			int totalTime = audioService.getDuration();
        			if (totalTime != -1) {
        				setTotalTimeText(TimeFormatter.format(totalTime));
        			} else {
        				setTotalTimeText("0:00");
        			}

        			// Start the progress updating
        			if (audioService.isPlaying()) {
        				// This starts the once-a-second updater. The updater keeps itself going
        				// while playback continues.
        				seekBar.postDelayed(progressUpdater, 1000L);
        			}
        		} else {
        			seekBar.setProgress(0);
        		}
        		
        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        			@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek. Programmatic setProgress calls also reach
						// this listener and must not seek.
						if (fromUser && audioService != null) {

							// Only go to new position if current playlist is playing
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							// Update the time
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

        			@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

        			@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
        		});
        		
        		// Initialize the play and pause button visibility
        		updatePlayPauseButtons(audioService.isPlaying());
    		}
		}
	}
    
	// *****  SAVED/RESTORING STATE FUNCTIONS *****
	
	/**
	 * Persists some properties after the screen rotates
	 * 
	 * @param savedInstanceState
	 *            Import state to save
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// If a track info task is currently getting metadata, save its item
		// so the app can resume the process when it is recreated
		if (trackInfoItem != null) {
			// The item of an unfinished metadata fetch is saved so the recreated activity shows
			// the progress dialog again and restarts the fetch.
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);

		// If showing track info, save that too
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is shown;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save dialog text
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save the control's status text
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * This is called when the user clicks an item on the list.
	 * 
	 * @param position Index of item position
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics(); 
		}
	}
	
	/**
	 * Invoked when user taps and holds a track in the list.
	 * 
	 * @param menu The context menu
	 * @param position The index of the selected position
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The item id of every context entry is the track position. onContextItemSelected
				// reads it back with getItemId, so any new entry must follow the same convention.
				menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only when hasTelephony returns true.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
			
			if (notificationMenuEnabled) {
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Invoked when user selects an item from a context menu
	 * 
	 * @param item The menu item that was selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;

		int index = item.getItemId();
		// Groups 1, 2 and 3 use the same numbers as the request codes in saveItemWithPermission
		// and onRequestPermissionsResult. Changing one numbering without the others sets the wrong
		// sound type. Groups 11 to 19 also expect the track index as item id.
		if (index != -1) {
	        switch (item.getGroupId()) {
	        case TRACK_INFO_MENU_GROUP_ID :
	        	if (playlist != null) {
		        	AudioItem audioItem = playlist.getItem(index);
		        	if (audioItem != null) {
			    		audioItem.type.isLiveStream();
			    		trackInfoItem = audioItem;
			    		// Showing the progress dialog is what starts the metadata fetch, in
			    		// onPrepareDialog.
			    		showDialog(PROGRESS_DIALOG);
		        	}
	        	}
	        	// Known groups report handled even when their option is turned off, so the
	        	// superclass never sees them.
	        	handled = true;
	        	break;
	        case 1 :
	        	if (ringtoneMenuEnabled) {
		    		// Check for write permission
					if (canWriteSettings()) {
		    			// Write-settings permission is needed first. Only after it is granted does
		    			// the storage permission step follow.
		    			saveItemWithPermission(1, index);
        		    } else {
        		    	requestWriteSettingsForItem(1, index);
        		    }
	        	}
        		handled = true;
	        	break;
	        case 2 :
	        	if (notificationMenuEnabled) {
		    		// Check for write permission
					if (canWriteSettings()) {
		    			saveItemWithPermission(2, index);
        		    } else {
        		    	requestWriteSettingsForItem(2, index);
        		    }
	        	}
        		handled = true;
	        	break;
	        case 3 :
	        	if (alarmMenuEnabled) {
		    		// Check for write permission
					if (canWriteSettings()) {
		    			saveItemWithPermission(3, index);
		    		    } else {
		    		    	requestWriteSettingsForItem(3, index);
		    		    }
	        	}
        		handled = true;
	        	break;
	        case 4 :
	        	if (shareMenuEnabled) {
	        		intent = null;
	    			if (playlist != null) {
			    		AudioItem audioItem = playlist.getItem(index);
			    		if (audioItem != null) {
			    			String text = buildListeningText(audioItem);
			    			if (text.length() == 0) {
				    			text = getString(R.string.listening_to,
				    					AppColors.getThemeName(
				    			    			Audio223454.this,
				    							themeId));
			    			}
			    			
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
					    	intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			    		} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
			    	} else {
			    		Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			    	}
	    			
					if (intent != null) {
						startActivity(intent);
					}
	        	}
	    	    handled = true;
	        	break;
			case 11 :
		        	if (playlist != null) {
			    		AudioItem selectedItem = playlist.getItem(index);
			    		if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
			    			// Save and play the selected track
			        		if (cacheService != null) {
			        			// Groups 11 and 12 differ only in the last download flag and the
			        			// AUTOPLAY extra: 11 plays after downloading, 12 only saves.
			        			// Without a bound cache service the same request is sent as an
			        			// intent.
			        			cacheService.download(selectedItem.uri, false, true);
			        		} else {
								intent = new Intent(
										"com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra(
						    			"com.quamefen.dangdutkoplofullalbum.extra.FROM_URI",
						    			selectedItem.uri);
				        		intent.putExtra(
						    			"com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY",
						    			true);
			
				        		// Start the download
				        		startService(intent);
			        		}

							// Update analytics
							getEventName();
							getActivityTitleForAnalytics();
			    		} 
			    	}
					
					handled = true;
		    	    break;
			case 12 :
		        	if (playlist != null) {
			    		AudioItem selectedItem = playlist.getItem(index);
			    		if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
			    			// Save the selected track
			        		if (cacheService != null) {
			        			cacheService.download(selectedItem.uri, false, false);
			        		} else {
								intent = new Intent(
										"com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra(
						    			"com.quamefen.dangdutkoplofullalbum.extra.FROM_URI",
						    			selectedItem.uri);
				        		intent.putExtra(
						    			"com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY",
						    			false);
			
				        		// Start the download
				        		startService(intent);
			        		}
			    		} 
			    	}
					handled = true;
		    	    break;
			case 13 :
		        	// Cancelling a download needs a bound cache service; without one, nothing
		        	// happens.
		        	if (playlist != null && cacheService != null) {
			    		AudioItem selectedItem = playlist.getItem(index);
			    		if (selectedItem != null) {
			        		cacheService.cancelDownload(selectedItem.uri);
			    		} 
			    	}
					handled = true;
		    	    break;
			case 14 :
		        	playTrackAt(index);
		        		
					// Update analytics
					getEventName();
					getActivityTitleForAnalytics();
					
					handled = true;
		    	    break;
			case 15 :
					playTrackAt(index);
					
					// Update analytics
					getEventName();
					getActivityTitleForAnalytics();
					
					handled = true;
		    	    break;
			case 16 :
					// If pressed item is the current track, pause it
					if (audioService != null && playlist != null) {
						boolean isPlayingTrack =
								playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isPlayingTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null,
									Audio223454.this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
		    	    break;
			case 17 :
				// If pressed item is the current track, stop it
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack =
							playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isPlayingTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null,
							Audio223454.this, audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
	    	    break;
			case 18 :
				boolean redisplay = false;
				
				// Rewind the item to the start
				if (audioService != null && playlist != null) {
					boolean isPlayingTrack =
							playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isPlayingTrack) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Rewinding the playing track seeks the service to 0 and also resets the
						// cached resume position. Other tracks only get the cached position reset.
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						redisplay = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						redisplay = true;
					}
					
					if (redisplay) {
						// Redisplay list
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
					  		adapter.notifyDataSetChanged();
			    		}
					}
				}
				
				handled = true;
	    	    break;
			case 19 :
		        	if (playlist != null) {
			    		AudioItem selectedItem = playlist.getItem(index);
			    		if (selectedItem != null) {
			    			// Delete the cached copy of the selected track
			        		if (cacheService != null) {
			        			cacheService.deleteItem(selectedItem.uri);
			        		} else {
								intent = new Intent(
										"com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra(
						    			"com.quamefen.dangdutkoplofullalbum.extra.FROM_URI",
						    			selectedItem.uri);
				        		startService(intent);
			        		}
			    		} 
			    	}
					handled = true;
		    	    break;
	        }
		}
		
		// Unknown groups, or an item id of -1, go to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case TRACK_INFO_DIALOG :
			LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
                     .setCancelable(true)
            		 .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    	 @Override
                         public final void onClick(DialogInterface d, int whichButton) {
                             showingTrackInfo = false;
                         }
                     })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
                     })
                     .create();
			break;
		case PROGRESS_DIALOG :
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// This kills whatever thread the user needs to cancel
					if (trackInfoTask != null) {
						// Cancelling clears trackInfoItem too, so a later save and restore does
						// not restart the fetch.
						trackInfoTask.cancel(true);
			    		trackInfoTask = null;
			    		trackInfoItem = null;
			    		// The dialog is removed, not only dismissed, so the next showDialog builds
			    		// it again and runs onPrepareDialog.
			    		removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		default : 
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each field's heading, divider and text are shown together when the value is
			// non-empty and hidden together when it is empty.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set the Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide all
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide all
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide all
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the SHOUTcast info
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide all
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				// Set the Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
				        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
					        // The scroll is posted so it runs after the dialog content has been
					        // laid out; an earlier scrollTo could land before the view has its
					        // height.
					        scrollView.post(new Runnable() {
					        	@Override
					            public final void run() {
					            	scrollView.scrollTo(0, trackInfoScrollY);
					            }
					        });
						}
					}
				} else {
					// Hide all
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}

		} else if (id == PROGRESS_DIALOG) {

			// Get the selected item
			final AudioItem item = trackInfoItem;
			// onPrepareDialog runs each time the progress dialog is shown, including when it is
			// shown again after a restore, so the fetch starts here and not in onCreateDialog.
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Live stream, so get the server's status
					if (hasNewHtml(item.uri)) {
						// A live stream is fetched only when its URL differs from lastHtml;
						// otherwise the dialog opens with empty stream data.
						trackInfoItem = item;
						MediaCallback.ItemLoadListener listener = new MediaCallback.ItemLoadListener() {
							@Override
							public void onLoaded(TrackData data) {
								showTrackInfoDialog(item, data);
							}
						};
						MediaCallback task = new MediaCallback(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, TrackData.empty());
					}
				} else {
					// File, so try to get its ID3 metadata
					trackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A track whose tags could not be read gives none.
							final String title = (info != null ? info.title : null);
							final String album = (info != null ? info.album : null);
							final String artist = (info != null ? info.artist : null);
							final String year = (info != null ? info.year : null);
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								// The metadata callback posts to handler, which was created on the
								// main thread, so the dialog work runs on the UI thread.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(PROGRESS_DIALOG);
										// An empty or missing tag title falls back to the item's
										// own title.
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					};
					
					// Determine if track is Android asset or local file
					if (item.isAsset()) {
						// Assets require a different opening method
					    AssetMetadataFetcher task = new AssetMetadataFetcher(listener);
						trackInfoTask = task;
						try {
							// Add the playlist folder, if any, to the asset path
							String fileName = item.uri;
							// Before the list is back after a rotation, the manager's list gives the folder.
							Playlist list = (playlist != null) ? playlist : Audio223454_PlaylistManager.getPlaylist();
							String folder = (list != null) ? list.folder : null;
							// Asset tracks are opened relative to the playlist folder when there
							// is one. For example, folder "a" and file "b.mp3" open "a/b.mp3".
							String path = folder != null && !"".equals(folder)
									? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// Unable to open asset
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										// If the asset cannot be opened, the dialog still appears,
										// with empty stream data.
										showTrackInfoDialog(item, TrackData.empty());
									}
								});
							}
						}
					} else {
					    LocalMetadataTask task = new LocalMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Without an item there is nothing to fetch. The removal is posted so it runs
				// after showDialog has finished with this dialog.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Fills the track info fields from the item and the stream status.
	 * 
	 * @param item The audio item that has been selected
	 * @param info Status of the stream, or the empty value if none
	 */
	private void fillTrackInfo(AudioItem item, TrackData info) {
		if (info != null && info != TrackData.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// For example, item title "Radio" and song "Tune" give "Radio", a blank line, then
				// "Tune".
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A streamStatus of 0 reads as offline and any other value as online. One line follows
			// each for current and unique listeners, peak, max and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.streamStatus != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Displays the track info dialog for the given item.
	 * 
	 * @param item The audio item that has been selected
	 * @param info Status of the stream, or the empty value if none
	 */
	void showTrackInfoDialog(
			final AudioItem item,
			final TrackData info) {
		// The task and item are cleared at once, before the posted UI work, so a save in between
		// does not restart the fetch.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}
		
	/** 
	 * Checks the current shuffle and repeat modes in the options menu.
	 *
	 * @param menu The menu that belongs to this activity.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		
		// Check the current shuffle mode
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The checked entries come from the saved preferences, not from the playlist, so
				// they match the on-screen indicators.
				MenuItem checkedItem = subMenu.findItem(
						getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
        
        // Check the current repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getSavedRepeatMode()) {
				case OFF :
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK :
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					checkedId = R.id.repeat_mode_all;
					break;
				default :
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
        
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Helper method that gets listening to text for given item.
	 * 
	 * @param item The audio item that is being played
	 * @return The listening to text string
	 */
	private String buildListeningText(AudioItem item) {
		String title = "";
		
		if (item != null) {
    		title = item.title;
            if (title != null && title.length() > 0) {
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.year;
            	
            	boolean hasArtist = artist != null && artist.length() > 0;
            	boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;
            	
        		// Artist, album and year go in parentheses, separated by commas and skipping
        		// empty parts. For example, "Song", "Singer", "Best" and "1999" give
        		// "Song (Singer, Best, 1999)".
        		if (hasArtist || hasAlbum || hasYear) {
        			title += " (";
        			
        			if (hasArtist) {
        				title += artist;
                    	if (hasAlbum) {
                    		title += ", " + album;
                    	}
                    	if (hasYear) {
                    		title += ", " + year;
                    	}
        			} else if (hasAlbum) {
        				title += album;
                    	if (hasYear) {
                    		title += ", " + year;
                    	}
        			} else if (hasYear) {
        				title += year;
        			}
        			
        			title += ")";
        		}

                // Add the URL
                if (item.showUri()) {
                    // The URI is added after a space only for items with a shareable URL.
                    if (title.length() > 0) title += " ";
            		title += item.uri;
                }
        	} else {
        		// Use filename as title
        		title = item.uri;
        		// Without a title the URI is used, and an empty or null URI gives an empty title.
        		// The result is still wrapped in the listening_to text.
        		if (title != null && title.length() > 0) {
        			title = item.uri;
        		} else {
        			title = "";
        		}
        	}
		}
		
		return getString(R.string.listening_to,
				title);
	}

	/**
	 * Handles user menu selections
	 * 
	 * @param item The menu item that was selected.
	 * @return True if handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share :
    		// The service's now-playing text is preferred when it is prepared. Otherwise the
    		// playlist's current item is used, and if both give nothing, the app title is used.
    		String text = "";
            if (audioService != null && audioService.isPrepared()) {
    		    // Use current track
	    		String title = audioService.getTrackTitle();
	            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	                text = getString(R.string.listening_to, title);
	            }
	            
				AudioItem audioItem = audioService.getCurrentItem();
	            if (audioItem != null && audioItem.showUri()) {
	                if (text.length() > 0) text += " ";
	        		text += audioItem.uri;
	            }
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
	        } 
	        
	        if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppColors.getThemeName(
				    			Audio223454.this,
								themeId));
	        }
        	
		    intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(android.content.Intent.EXTRA_TEXT,  text);
		    
		    startActivity(intent);
		    handled = true;
			break;
		case R.id.stop :
			if (audioService != null) {
				intent = new Intent(
						audioService.getStopAction(),
						null, Audio223454.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh :
			// Save current playlist state
			savePlaylistState();

			// Regenerate the playlist
			expandPlaylist();
				
    		// Update analytics
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		case R.id.shuffle_mode_on :
			// handled stays false for the shuffle entries, so the superclass also receives them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off :
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off :
    		if (playlist != null) {
		    	// The repeat entries change nothing until a playlist exists.
		    	setRepeatMode(Playlist.RepeatMode.OFF, null);
		    	handled = true;
    		}
			break;
		case R.id.repeat_mode_single :
    		if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		    	handled = true;
    		}
			break;
		case R.id.repeat_mode_all :
    		if (playlist != null) {
		    	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		    	handled = true;
    		}
			break;
		case R.id.goto_current_track :
			// This entry only shows a message; it does not scroll the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		// Allow parent class to handle it, if needed
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}
	
	/**
	 * Invoked when the Activity loses user focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save playlist's current state so it will be available when activity
		// starts again
		savePlaylistState();
		
		// Cleared on every pause. onRetainCustomNonConfigurationInstance runs after onPause during
		// a configuration change and sets it again.
		retainingConfig = false;
	}

	/**
	 * Continues setting a sound after the user returns from the write
	 * settings screen.
	 * 
	 * @param requestCode The request code
	 * @param resultCode The result code
	 * @param data The data, if any
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		// After the user comes back from the system settings screen, the write-settings check is
		// repeated. If it now passes, the flow continues into saveItemWithPermission, which may
		// still ask for storage permission.
		if (requestCode == 50) {
	    	if (canWriteSettings()) {
            	if (pendingRequestCode != -1 && pendingItemIndex != -1) {
	    			saveItemWithPermission(
	    					pendingRequestCode,
	                        pendingItemIndex);
            	}
	    	} else {
		 		// Permission denied, so reset pending values
	    		pendingRequestCode = -1;
	            pendingItemIndex = -1;
	    	}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// The permission callback carries no item, so the track comes from pendingItemIndex, saved
		// before the request. The pending values are cleared below for every code, including codes
		// passed on to the superclass.
		case 1 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Handles the Android back button press.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Reload or re-expand the playlist depending on its saved status
		if (playlistExpandable) {
			// Only playlists built from expandable tracks are rechecked on restart. An EXPANDED
			// status expands again, SAVED reloads the file, and any other status leaves the
			// playlist as it is.
			AdLoader.resume();
			
			PlaylistStatus status = Audio223454_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// MAX_PLAYLIST_AGE is 1000 * 60 * 60 * 24 = 86,400,000 ms, so a saved playlist
				// older than one day is not accepted as it is.
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}
	
	/**
	 * Loads playlist from saved file
	 * 
	 * @param maxAge The maximum age, in milliseconds, to allow before
	 * the playlist is expanded again.
	 */
	private void loadPlaylist(long maxAge) {
    	Intent intent =
    			new Intent(
    	    			"com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.action.LOAD",
    	    			null,
    	    			this,
    	    			Audio223454_PlaylistManager.class);
        		    
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second reply makes
        // PlaylistManagerReceiver expand the playlist.
        intent.putExtra(
        			"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME",
        			PLAYLIST_FILE);
        		
        intent.putExtra(
        		"com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
        		maxAge);
        		
        // This transaction is not done until the service sends a broadcast
        // (either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED)
        startService(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingConfig stays true from here until the next onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this); 
		
		// Bind service
		if (!serviceBound && !serviceStarted) {
			// serviceStarted keeps a second onStart from binding again before the first connection
			// arrives. onStop clears it after unbinding.
			serviceStarted = true;
			Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up service receiver(s)
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and nulls the field, so registrations stay paired with onStart and onStop.
			filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
		}
		
		// Set up receiver for setting ringtones, notifications, and alarms
		if (setRingtoneReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
		}
		
		// Set up receiver for playlist service
		if (playlistManagerReceiver == null)  {
			IntentFilter filter;
			filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223454.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, filter);
            }
		}
		
		// Refreshes the controls with whatever service is already bound. The connection callback
		// does this again once binding completes.
		updateProgressUi();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the music controls and the track list, restores saved state,
	 * and loads or expands the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio223454_activity_title);
		
		// Set up controls
		ViewStub viewStub;
		viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady looks up
			// R.id.music_controls as a LinearLayout after the stub is gone.
			viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
            	viewStub.setVisibility(View.GONE);
            }
		}
		
		// Set listeners for play and pause buttons
		ImageButton button;

		button = (ImageButton) findViewById(R.id.play);
		if (button != null) {
			button.setOnClickListener(this);
		}
		playButton = button;
		
		button = (ImageButton) findViewById(R.id.pause);
		if (button != null) {
			button.setOnClickListener(this);
		}
		pauseButton = button;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Use a LinearLayoutManager with default vertical orientation
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without null checks in many methods, so the layout must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
	    if (themeId == -1) {
	    	themeId = AppColors.getThemeIndex(this);
	    }
		
	    // Check if we're recreating from a previously dead instance
	    boolean restoringTrackInfoFetch = false;
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (trackInfoItem != null) {
				// A metadata fetch that was in progress forces a fresh playlist load, with max age
				// 0, so the restored dialog finds its item.
				restoringTrackInfoFetch = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Restore the control's status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Set false here, so no first track starts automatically after creation.
		expandPending = false;
		
		// If loading or expansion is not currently running, start it, if necessary
		if (!Audio223454_PlaylistManager.isLoadingOrExpanding(Audio223454.this)) {
			// The playlist manager is started only when it is not already loading or expanding, so
			// a rotation does not begin a second run.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio223454_track_types,
					R.array.Audio223454_track_files);
		
			// Expandable playlists go through the manager service. Other playlists are built
			// straight from the resource arrays on the main thread.
			if (playlistExpandable) {
				// Show Refresh button
				needRefreshAction = true;

				// Load the saved playlist in the playlist service; force a reload
				// if a track info dialog is being restored
				loadPlaylist(showingTrackInfo || restoringTrackInfoFetch ? 0 : MAX_PLAYLIST_AGE);
				
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.key = "Audio223454/playlist_696827_647284_223454";
				Playlist.PlaylistExpander filesExpander = expander.withResources(this,
						R.array.Audio223454_track_files,
						R.array.Audio223454_track_titles,
						R.array.Audio223454_track_descriptions,
						R.array.Audio223454_track_types);
				filesExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				filesExpander.shuffleMode = getSavedShuffleMode();
				filesExpander.repeatMode = getSavedRepeatMode();
				filesExpander.className = getClass().getName();
				
				// Get playlist from resources
				playlist = filesExpander.build();

				updateRecyclerAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// A run is already in progress. On a fresh start the flags are computed here;
				// after a restore they come from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio223454_track_types,
						R.array.Audio223454_track_files);
			}

			// The animation is shown only for expansion, not for a plain load.
			if (Audio223454_PlaylistManager.isExpanding(Audio223454.this)) {
				// Start animation that playlist is expanding
				startRefreshAnimation();
			}
		}
    	
    	// Let user change device volume buttons to control playback volume
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	// Insert ads
		AdLoader.load(this,
        		(LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
            // The rotation is recorded at creation time.
            lastRotation = display.getRotation();
		}

		// Adjust colors for current theme
		applyToolbarColors(-1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the metadata task so its callback does not post dialogs to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The time blinks again once the screen is bound again.
		stopBlinking();
		
		// The playlist file is saved on stop only for expandable playlists, and only when the
		// manager is not already saving or expanding.
		if (playlistExpandable
				&& !Audio223454_PlaylistManager
					.isSavingOrExpanding(Audio223454.this)) {
			savePlaylistFile();
		}
		
		// Kill queued cache updates
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbind services
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			// serviceStarted is reset with the binding so the next onStart binds again.
			serviceStarted = false;
		}
		
		// Release audio service receiver(s)
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Release ringtone service receiver
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Release playlist service receivers
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Release other UI objects
		trackTitleView = null;
		// The views are cleared so the next start looks them up again from the current layout.
		seekBar = null;

		// Always stop refresh animation on stop because it has to restart
		// anyway when activity starts again (if it is still loading)
		stopRefreshAnimation();
	}
	
	/**
	 * Applies the toolbar swatch colors to the music controls.
	 * 
	 * @param newToolbarColor The toolbar swatch color, or -1 if none
	 * @param newAccentColor The accent color
	 */
	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newAccentColor) {
		// -1 means there is no toolbar color, so the background is left unchanged. The accent is
		// still applied, and -1 there makes applyToolbarColors derive it from the theme.
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(newAccentColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
