/*
 * An Android screen that lists a playlist of audio tracks above a bar of player controls, and
 * turns taps, context-menu choices and options-menu choices into intents for a bound AudioService,
 * an AudioCacheService and a SetRingtoneService. The playlist is either built at once from
 * resource arrays or obtained from Audio218476_PlaylistManager, which loads or expands it in the
 * background and answers with broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * audio service and registers three receivers, and onStop unbinds and unregisters them, so every
 * service reference and receiver is valid only between those two calls. Shuffle and repeat modes
 * persist in shared preferences, and setting a ringtone first passes through write-settings and
 * storage permission steps that carry the pending request in two fields.
 */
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
 * Serves as the click listener for its own player buttons and as the track-selected and
 * context-menu listener for the TrackListAdapter it creates in refreshPlaylistView.
 */
public class Audio218476 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackSelectedListener,
		TrackListAdapter.OnContextMenuListener {

// Types
// -----

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Walks the playlist off the UI thread and brings each cache entry's downloaded flag and
		 * state in line with file presence and the audio service's playback. It reads everything
		 * through the activity field, which must point at the running Audio218476 before execute
		 * is called. It returns true when any entry changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// Set by every branch that writes to the cache service, so onPostExecute redraws the
			// list only after a real change.
			boolean cacheWasUpdated = false;
			if ((activity.playlist != null) &&
					(activity.cacheService != null)) {
				// Both preferences are read once per run, so a change made while the task runs
				// takes effect on the next run.
				boolean keepCache = CachePreferences.isKeepCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// True when the service holds the same playlist as this screen; only then can
					// a row be the service's active track.
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist playing, an empty item stands in for the comparison,
					// and the playlistIsPlaying checks below keep any row from being marked
					// active.
					AudioItem playingItem =
							playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the walk between items instead of finishing the list.
					for (int i = 0; (i < numItems) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						// A null slot is skipped without touching the cache.
						if (item == null)
							continue;
						String uri = item.uri;
						// Identity of this row with the service's current item; together with
						// playlistIsPlaying it decides whether this row may hold a live status.
						boolean sameTrack = item.isSameAs(playingItem);
						// Only URIs the cache already knows are reconciled here; the active-track
						// block below runs for every item whether cached or not.
						if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// Clear the downloaded flag unless the cached file is still present.
							if (cacheItem.downloaded &&
									!(keepCache && activity.isCachedFileAvailable(uri))) {
								// With keep-cache off this clears the flag even when the file
								// is present.
								activity.cacheService.setDownloaded(uri, false);
								cacheWasUpdated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED entries are only acted on when auto download is on; otherwise
							// they match neither branch and keep their state.
							if (autoDownload &&
									(state == CacheItem.CacheState.QUEUED)) {
								// Queue remote items that are not live streams.
								if (item.isRemote() && item.type.isLiveStream() == false) {
									// Same call as the queue-download context action (group 12):
									// the third argument false queues without starting playback.
									activity.cacheService.download(item.uri, false, false);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!playlistIsPlaying || !sameTrack)) {
								// Only the active track may keep a playing or streaming status.
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheWasUpdated = true;
							}
						}
						// Set playing or streaming status if this is the active item and it's playing or
						// streaming.
						if (playlistIsPlaying && sameTrack) {
							// isPlaying is tested before isPaused, and streaming is told apart
							// from local playback so the row shows which source is active.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									cacheWasUpdated = true;
								}
								else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									cacheWasUpdated = true;
								}
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								cacheWasUpdated = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service no row can be known to be active, so only the
					// downloaded flags are reconciled and states stay as they are.
					int numItems = activity.playlist.size();
					for (int i = 0; (i < numItems) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) &&
									activity.cacheService.getItem(uri).downloaded &&
									!(keepCache && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								cacheWasUpdated = true;
							}
						}
					}
				}
			}
			// Boxed for the AsyncTask result type; onPostExecute unboxes it.
			return new Boolean(cacheWasUpdated);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the list alone, since the activity may already be stopped.
			if (isCancelled() == false) {
				boolean cacheWasUpdated = result.booleanValue();
				if (cacheWasUpdated) {
					// A full notifyDataSetChanged is used because any number of rows may have
					// changed state.
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Nothing to do.
		}

		/**
		 * Activity the task reads and writes; the task holds no other state.
		 */
		Audio218476 activity;
	}

	/**
	 * Takes no action on any broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do.
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless this screen's playlist is the one the service holds,
			// so playback of another playlist never changes these controls.
			if (isPlaylistPlaying()) {
				// The STATE extra carries a PlaybackState constant name; Enum.valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException when the
				// extra is missing.
				if ("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED".equals(action)) {
					// Get playback state string.
					String playbackStateText =
							intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.STATE");
					intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
					// Convert state string into enum.
					AudioService.PlaybackState playbackState =
							AudioService.PlaybackState.valueOf(playbackStateText);
					// Process state.
					switch (playbackState) {
						// Preparing shows the pause button and resets the time to 0:00 so the
						// display does not keep the previous track's position.
						case Preparing:
							// Update activity user interface for preparing state.
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							// Make sure current time indicator is showing now.
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Reset playback position.
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						// onStop clears seekBar, so a Stopped broadcast arriving after a restart
						// looks the view up again before resetting it.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							// Set playback position to 0.
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							// Switch playpause button to show play instead of pause.
							updatePlayPauseButtons(false);
							// Make sure current time indicator is showing now.
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared only when it is not already the no-track text,
							// so that text stays once shown.
							if ((statusText != null) &&
									(statusText.equals(getString(R.string.no_track)) == false)) {
								setTrackTitle("");
							}
							break;

						// updateSeekBar posts progressUpdater again, which restarts the
						// once-per-second position refresh that ends when playback stops.
						case Playing:
							// Restart progress bar timer if necessary.
							updateSeekBar();
							// Switch playpause indicator to show pause instead of play.
							updatePlayPauseButtons(true);
							// Make sure current time indicator is showing now.
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused starts the blink timer; the Preparing, Stopped and Playing cases
						// stop it and force the time view visible.
						case Paused:
							updatePlayPauseButtons(false);
							// Make the current time blink.
							if (blinker != null)
								blinker.start();
							break;

						default:
							break;
					}
					// Every state change redraws the list so the row of the active track shows the
					// new state; playlistView is set in onCreate and is expected to be present
					// here.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				// Message is from AudioService and it is about seek position.
				else if ("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra uses the same units as the seek bar maximum, which
					// updateSeekBar sets from audioService.getDuration.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}

				// Message is from AudioService and the track title has changed.
				else if ("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Set track title based on playback state.
					String displayName =
							intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.NOW_PLAYING_TEXT");
					// A null or empty name falls back to the no-track string; a real name is
					// blanked while the service is stopped unless the no-track text is already
					// showing.
					if ((displayName == null) || (displayName.length() == 0))
						displayName = getString(R.string.no_track);
					else {
						// If the playback state is stopped and the current status text does not
						// equal no track then clear the text view.
						if ((audioService != null) &&
								(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
								(statusText != null) &&
								(statusText.equals(getString(R.string.no_track)) == false)) {
							displayName = "";
						}
					}
					setTrackTitle(displayName);
				}

				else if ("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				}

				// There was an error loading or playing the audio file.
				else if ("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR".equals(action)) {
					// A missing message leaves the current title unchanged.
					String message = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Both ringtone outcomes are received but lead to no change on this screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ringtone was set; nothing to do.
			if ("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			// Setting the ringtone failed; nothing to do.
			else if ("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies playlists that Audio218476_PlaylistManager has loaded or expanded; the manager
	 * passes the playlist object through its static getCurrentPlaylist rather than in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed from the old playlist before it is replaced: true when the service has
				// no playlist or holds the same one as this screen, false when no service is
				// bound.
				boolean servicePlaylistMatches = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					servicePlaylistMatches = false;
				// Modes are read before the swap because getRepeatMode and getShuffleMode may fall
				// back to the current playlist's values.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null result leaves the old playlist and views untouched.
				Playlist newPlaylist = Audio218476_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Make sure new playlist has same playback options as old playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Set playlist index for loaded or expanded playlist.
					setPlaylistIndex(playlist);
					// setPlaylistIndex has just copied the service's track position into the new
					// playlist, so the adapter sees the right current row when it is handed the
					// new list.
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only a loaded playlist is saved back here; the expand request already asks
					// the manager to save after expanding.
					savePlaylist();
					// When the service was playing the old version of this playlist it is moved
					// onto the new object, so later changes on this screen reach the player.
					if (servicePlaylistMatches) {
						// Make sure the audio service version of the playlist has been updated.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Make sure buttons are enabled or disabled correctly.
					updateSeekBar();
					// Make the current time blink when paused.
					if ((audioService != null) && isPlaylistPlaying() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist found, expand a new one.
				expandPlaylist();
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same matching test as for a loaded playlist, again taken before the playlist
				// field is replaced.
				boolean servicePlaylistMatches = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
					servicePlaylistMatches = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio218476_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Make sure new playlist has same playback options as old playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Set playlist index for loaded or expanded playlist.
					setPlaylistIndex(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlaylistMatches) {
						// Make sure the audio service version of the playlist has been updated.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist, so it cannot stay
				// spinning after an empty expansion.
				stopRefreshSpinner();
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the statusText field; it holds a PlaylistStatus name, and
				// valueOf throws for an unknown one.
				String statusText = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// Only ERROR_EXPANDING needs a reaction, since expansion is the only request
					// that started the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

// Static Methods And Members
// --------------------------

	static private boolean sEnabled = true;

	/**
	 * One checker shared by every instance, queried in isParentReachable.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

// Fields
// ------

	// Toast messages will be shown in this toast object so as to avoid a flood of delayed messages.
	private Toast toast = null;

	// Whenever there is a request for permission to write we need to save what request was being processed.
	private int pendingRequestCode = -1;
	/**
	 * Together these record one deferred ringtone request; -1 in both means none is pending.
	 * pendingRequestCode is 1, 2 or 3, and pendingItemIndex holds the playlist position passed
	 * to setItemAsType as itemIndex.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Color applied to the play, pause, prev and next icons and the time and title text; this
	 * initial value holds only until applyThemeColors runs at the end of onCreate.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and the share fallbacks use it
	 * to name the theme.
	 */
	int themeIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound is set only when the connection callback arrives; serviceStarted is set as soon
	 * as bindService is called, so onStart does not bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * These flags gate which entries onCreateContextMenu adds and which context actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Tracks the cache connection, which fills cacheService on connect.
	 */
	private boolean cacheBound;
	private boolean blinkVisible = false;

	/**
	 * Cancelled and dropped in onStop so a run cannot outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	private int toolbarColor;

	/**
	 * Created on the thread that constructs the activity, so work posted from metadata callbacks
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Receivers
	private AudioServiceReceiver serviceReceiver;
	/**
	 * A null receiver field means it is not registered; onStart registers and onStop unregisters
	 * and clears each one.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resources need expanding through the playlist manager; it decides
	 * whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * When true, track 0 starts playing once both the list view and the service are ready;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	// True if progress indicator should be started when refresh action becomes available.
	private boolean progressWhenReady;
	// The current track
	private String statusText;

	/**
	 * Playlist shown on screen; after onServiceConnected it may be the very object the service
	 * plays.
	 */
	private Playlist playlist;

	// UI
	private TextView trackTitleView;
	/**
	 * View references are looked up lazily; onStop clears trackTitleView and seekBar so they are
	 * looked up again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshMenuItem;

	// Reference to RecyclerView for audio playlist.
	protected LinearLayoutManager layoutManager;
	/**
	 * Created in onCreate and used without null checks in several handlers.
	 */
	protected RecyclerView playlistView;

	// Audio service and audio cache service
	private AudioService audioService;
	/**
	 * Filled by cacheConnection when it connects; null means the cache service is not reachable
	 * and the context actions start it by intent.
	 */
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheHelper;
	/**
	 * On connect it adopts the service, syncs the two playlists, and restores the seek bar and
	 * mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands out the service instance through serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service on reconnect resumes the blinking time, matching the Paused
			// broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			// If there is already a playlist then make sure it matches the service playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given this screen's playlist with autoplay off, so
				// binding alone never starts playback.
				if ((servicePlaylist == null) ||
						(servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// Make sure playlist we are using is same one the service is using.
					if (playlist.isSameAs(servicePlaylist)) {
						// When both describe the same playlist, the screen switches to the
						// service's object so index and state changes on either side are seen by
						// both.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Update adapter to match new playlist.
						TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				// A refresh that asked to play before the service was bound is carried out here.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at this screen's own cache file, so its entries are kept
			// apart from other playlists.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio218476_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

// Inner Classes
// -------------

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Flips visibility on each tick; since blinkVisible starts false the first tick hides the
		// time, the second shows it, and so on.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the progress bar seek position once per second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Reschedules itself one second later only while the service reports playing, so pausing
		// or stopping ends the chain after one more tick.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar == null)
					return;
				// Get current audio position
				int position = audioService.getPosition();
				// -1 means the service has no position; the time text then reads 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Restart timer if continuing
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

// Private Methods
// ---------------

	private String describeTrack(AudioItem item) {
		// Builds the share text for one track: the title, then any non-empty artist, album and
		// year in parentheses separated by commas, then the URI when showUri is true. For title
		// "T", artist "A" and album "B" this gives "T (A, B)". An item without a title falls back
		// to its URI alone, and the result is always wrapped in the listening_to string.
		String shortDescription = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				shortDescription = title;
				// Display artist, album, and year
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if ((artist != null) && (artist.length() > 0))
					hasArtist = true;
				if ((album != null) && (album.length() > 0))
					hasAlbum = true;
				if ((year != null) && (year.length() > 0))
					hasYear = true;
				// The parentheses appear only when at least one of artist, album and year is
				// non-empty.
				if (hasArtist || hasAlbum || hasYear) {
					// There is something to display. Generate the information string.
					shortDescription += " (";
					// With no artist the list starts at the album, or at the year when the album
					// is empty too.
					if (hasArtist) {
						shortDescription += artist;
						if (hasAlbum)
							shortDescription += ", " + album;
						if (hasYear)
							shortDescription += ", " + year;
					}
					else {
						if (hasAlbum) {
							shortDescription += album;
							if (hasYear)
								shortDescription += ", " + year;
						}
						else if (hasYear) {
							shortDescription += year;
						}
					}
					shortDescription += ")";
				}
				// The URI is appended after a single space, or stands alone when nothing precedes
				// it.
				if (item.showUri()) {
					if (shortDescription.length() > 0)
						shortDescription += " ";
					shortDescription += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				// Without a title the artist, album and year are not used at all.
				shortDescription = item.uri;
			}
		}
		return getString(R.string.listening_to, shortDescription);
	}

	/**
	 * Second step of setting a sound, after write-settings access: it ensures storage-write
	 * permission, then calls setItemAsType. requestCode 1, 2 or 3 selects ringtone, notification
	 * or alarm and is also the permission request code, which onRequestPermissionsResult switches
	 * on.
	 */
	private void requestSaveWithPermission(
			int requestCode,
			int itemIndex) {
		// Saved first so the dialog callbacks and onRequestPermissionsResult can finish the
		// request after this method returns.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// Without permission, a rationale dialog is shown when Android asks for one, otherwise the
		// system request is made directly; either way the result arrives in
		// onRequestPermissionsResult.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// We do not have this permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog attaches this listener to both the OK and
								// Cancel buttons, so this switch tells them apart by which.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter because this
										// callback runs after the method has returned.
										ActivityCompat.requestPermissions(
												Audio218476.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// Request this permission
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// We already have permission to store external data.
			switch (requestCode) {
				// With permission already granted the choice is acted on at once and the pending
				// fields are cleared below.
				case 1:
					// Set this item as the phone ring tone
					setItemAsType(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					// Set this item as the notification sound
					setItemAsType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					// Set this item as the alarm ring tone
					setItemAsType(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Remove any pending request codes.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAge is in milliseconds and is
	 * passed on as the limit for the saved copy. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.LOAD",
				null,
				this,
				Audio218476_PlaylistManager.class);
		// The same file name is used by savePlaylist and expandPlaylist, so all three act on one
		// stored playlist.
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218476_playlist.json");
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * State of the track-info dialog, kept in fields so onPrepareDialog can fill it and
	 * onSaveInstanceState can carry it across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	View trackInfoView;
	AudioItem pendingTrackItem;
	/**
	 * The metadata fetch in progress; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * A live-stream URI equal to this value skips the metadata fetch in onPrepareDialog and shows
	 * empty data instead; volatile because it may be read off the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * False for a null id and for an id equal to lastBadHtml.
	 */
	private boolean isNewHtml(String id) {
		return ((id != null) && (id.equals(lastBadHtml) == false));
	}

	/**
	 * False whenever the cache service is not bound or the URI is null or empty, otherwise checks
	 * the file at the cache service's path for the URI.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Receives the metadata for item, possibly off the UI thread, and posts the dialog work to the
	 * handler. It clears the task and pending item first so a later rotation does not restart the
	 * fetch, closes progress dialog 3 and opens track info dialog 2.
	 */
	void showTrackInfo(AudioItem item, TrackData trackData) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Update track info view and save values.
					removeDialog(3);
					// Null and the shared empty TrackData both mean no stream data, so only the
					// file title is shown and the stream section is hidden.
					if ((trackData == null) || (trackData == TrackData.empty())) {
						// No track data found. Use file metadata only.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Combine file title with data from Shoutcast server.
						String newLine = System.getProperty("line.separator");
						if (trackData.getSongTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine + trackData.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero streamStatus counts as online; the status line is followed by
						// listener counts, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
								((trackData.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
										getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + newLine +
										getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newLine +
										getString(R.string.metadata_max_listeners, trackData.maxListeners) + newLine +
										getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Display track metadata dialog box.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Copies the service's current track position into the given playlist and hands it to the service.
	private void setPlaylistIndex(Playlist newPlaylist) {
		// Requires both a service and a new playlist; otherwise nothing changes.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// When the service playlist already matches the screen's current playlist, the
				// index copy is skipped and only the playback state and the hand-over below
				// happen.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing some other playlist is left untouched and is not given the
					// new one.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it points at the item the
					// service reports as current.
					int index = servicePlaylist.getCurrentIndex();
					// Otherwise the current item is looked up in the new list, by identity and
					// then by URI: an item at index 3 in the service list found at index 5 in the
					// new one gives 5.
					if ((index == -1) ||
							!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or outside the new list leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the index was not, so the rows show the
				// service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service is switched to the new playlist object in every case that reaches here.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative positions are ignored.
		if (index >= 0) {
			playTrack(index);
			getBroadcastEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each added entry stores the row position as its item id and the action as its group id:
		// 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info; onContextItemSelected
		// switches on the group.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item == null) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			else {
				menu.setHeaderTitle(item.title);
				// Add menu item to show track info.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			// The ringtone entry appears only on devices with telephony, since setItemAsType
			// refuses a ringtone otherwise.
			if (ringtoneEnabled) {
				if (hasPhoneService()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218476_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int defaultTextColor) {
		// -1 means no swatch color was found; the control bar then keeps its background, and the
		// text color is still passed to applyThemeColors, which treats -1 as resolve from the
		// theme.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(defaultTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

// Override Methods
// ----------------

	@Override
	public String[] getParentClassNamesArray() {
		// Class names read from the string array activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker with the tag material.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// 50 is the request code used when requestWriteSettingsPermission opens the system
		// settings screen; with access granted the pending choice moves on to the storage
		// permission step.
		if (requestCode == 50) {
			// Re-check to see if permission was granted.
			if (canWriteSettings()) {
				// Both pending values must still be set, since dialog cancels and permission
				// results reset them to -1.
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
					requestSaveWithPermission(
							pendingRequestCode,
							pendingItemIndex);
				}
			}
			else {
				// Clear pending request data.
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the screen's playlist to the service every time, so pressing play always
			// plays the list shown here.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent =
							new Intent(
									audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
					// Starts at the playlist's current index, or 0 without a playlist.
					int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getBroadcastEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// Start AudioService in pause mode.
					startService(
							new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()));
				}
				return;
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// Start AudioService in stop mode.
					startService(
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				}
				return;
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist it moves the track; otherwise only the
				// screen's current-track marker moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					// Start AudioService in previous track mode.
					startService(
							new Intent(
									audioService.getPrevAction(),
									null,
									this,
									audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					// Start AudioService in next track mode.
					startService(
							new Intent(
									audioService.getNextAction(),
									null,
									this,
									audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes; repeat below cycles OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Groups 1 to 3 first need write-settings access and then storage access; the remaining
		// groups act directly on the row at position.
		boolean handled = false;
		// The item id carries the playlist position and the group id the action, as set up in
		// onCreateContextMenu; -1 is treated as not belonging to this menu.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				case 1:
					// Each sound action rechecks its enable flag, so a disabled type does nothing
					// even if the entry exists.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSaveWithPermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSaveWithPermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSaveWithPermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case 4:
					// Share request.
					if (shareEnabled) {
						// Stays null when the item or playlist is missing, in which case only an
						// error toast is shown.
						Intent shareIntent = null;
						if (playlist != null) {
							// Get data for item that is getting shared.
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String message = describeTrack(trackItem);
								// An empty description is replaced by a message naming the theme.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
								}
								// Start activity to share track information.
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.type.isLiveStream();
							// The metadata fetch is started when the progress dialog is prepared.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;

				case 14:
					// Groups 14 and 15 both start the row's track.
					playTrack(position);
					getBroadcastEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:
					playTrack(position);
					getBroadcastEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop act only when the row is the current track of the
						// playlist the service is playing; other rows are ignored.
						boolean trackIsPlaying =
								playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (trackIsPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Start AudioService in pause mode.
							startService(
									new Intent(
											audioService.getPauseAction(),
											null,
											this,
											audioService.getClass()));
						}
					}
					break;

				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean trackIsPlaying =
								playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (trackIsPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							// Start AudioService in stop mode.
							startService(
									new Intent(
											audioService.getStopAction(),
											null,
											this,
											audioService.getClass()));
						}
					}
					break;

				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean needUpdate = false;
						boolean trackIsPlaying =
								playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						// Rewinding the active track seeks the player to 0 and also resets the
						// saved progress in the cache; any other row only has its cached progress
						// reset, and only when the cache service is bound.
						if (trackIsPlaying) {
							// Rewind this track.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							// Also clear play time in cache.
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							needUpdate = true;
						} else if (cacheService != null) {
							// Rewind this track.
							cacheService.setProgress(playlist.getUri(position), 0);
							needUpdate = true;
						}
						if (needUpdate) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only remote items that are not live streams can be downloaded; others
						// are ignored.
						if ((audioItem != null) && audioItem.isRemote() &&
								(audioItem.type.isLiveStream() == false)) {
							if (cacheService != null) {
								// The third argument true asks the cache service to play the file
								// once it is transferred, matching the AUTOPLAY extra of the
								// fallback intent.
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								// Start AudioCacheService and tell it to start transferring this file
								// and then start playback.
								Intent intent =
										new Intent(
												"com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", true);
								startService(intent);
							}
							getBroadcastEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() &&
								(audioItem.type.isLiveStream() == false)) {
							// Queue download of selected item.
							if (cacheService != null) {
								// Queued without autoplay; the fallback intent carries AUTOPLAY
								// false.
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								// Start AudioCacheService and tell it to start transferring this file.
								Intent intent =
										new Intent(
												"com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null) {
						// Cancelling needs a bound cache service; there is no intent fallback.
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
								cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletion goes straight to the bound cache service, or starts the
							// service with a DELETE action when it is not bound.
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							}
							else {
								// Start AudioCacheService and tell it to delete this item.
								Intent intent =
										new Intent(
												"com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					// An unknown group is passed to the superclass, as is an item id of -1.
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated and wired first, the list view is set up next,
		// and saved state is restored before the playlist source is chosen.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio218476_activity_title);
		// Inflate player controls.
		ViewStub playerControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlsView != null) {
			// The player controls are inflated from a ViewStub; if inflation returns null the stub
			// is hidden.
			playerControlsView.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id declared in its own layout.
			playerControlsView.setInflatedId(View.NO_ID);
			if (playerControlsView.inflate() == null) {
				playerControlsView.setVisibility(View.GONE);
			}
		}

		// Cache and attach a onClick handler to play button.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Cache and attach a onClick handler to pause button.
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Attach a onClick handler to prev button.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		// Attach a onClick handler to next button.
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		// Attach a onClick handler to shuffle indicator.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		// Attach a onClick handler to repeat indicator.
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		// Set up the playlist recycler view.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Row content changes do not change the list view's size, which lets RecyclerView skip
		// relayout on updates.
		playlistView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// Resolved once; a value already set is kept.
		if (themeIndex == -1) {
			themeIndex = AppColors.getThemeIndex(this);
		}
		// Restore instance state if the activity is being recreated.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a metadata fetch or the info dialog was active before recreation; it
			// forces a fresh playlist load below.
			restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A restart never carries over a pending autoplay.
		pendingRefresh = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (Audio218476_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only a fresh start computes the flags; on recreation the saved values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio218476_track_types,
						R.array.Audio218476_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio218476_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		else {
			// The manager is idle: an expandable playlist is loaded from the saved file first, and
			// PLAYLIST_NOT_LOADED triggers an expansion; otherwise the list is built here without
			// a service.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio218476_track_types,
					R.array.Audio218476_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Reuse a saved playlist for up to a day unless track info is being shown.
				startPlaylistLoad(((showingTrackInfo == false) && (restoringTrackInfo == false)) ? 86400000L : 0L);
			}
			else {
				// Build the playlist using resource URIs as the file path.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same key is set in expandPlaylist, so both paths describe the same playlist.
				builder.key = "Audio218476/playlist_696827_647284_218476";
				Playlist.PlaylistExpander resourceBuilder =
						builder.withResources(
								this,
								R.array.Audio218476_track_files,
								R.array.Audio218476_track_titles,
								R.array.Audio218476_track_descriptions,
								R.array.Audio218476_track_types);
				// Modes come from the saved preferences so the rebuilt list keeps the user's
				// shuffle and repeat choice.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Rotation is recorded when the display is available.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows track information and dialog 3 is the progress dialog shown while
		// metadata is fetched; any other id goes to the superclass.
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog =
						builder.
								setCancelable(true).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface innerDialog, int which) {
										// OK and cancel both clear showingTrackInfo so the dialog
										// is not restored after the next recreation.
										showingTrackInfo = false;
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface innerDialog) {
										showingTrackInfo = false;
									}
								}).
								create();
				break;
			case 3:
				// Indeterminate because metadata fetches report no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling also cancels the fetch and removes the dialog, so the next
						// request builds a new one; with no task running nothing happens.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is kept only when shareMenuEnabled and the refresh item only when
		// needRefresh.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Show or hide share menu item.
		if (shareMenuEnabled == true) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Show or hide refresh menu item.
		if (needRefresh) {
			// The refresh item is kept so the spinner can be shown on it; a spinner requested
			// before the menu existed starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshSpinner();
		}
		else {
			// Without a refresh item startRefreshSpinner only records progressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater along with false to the superclass's own three-argument menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled and the service reference dropped so no callback
		// reaches a destroyed screen.
		super.onDestroy();
		// Cancel any async update in progress.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share, stop, the three repeat items, refresh and go-to-current report handled;
		// everything else, including the two shuffle items, is also passed to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				// Stop the audio service.
				if (audioService != null)
					startService(
							new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()));
				handled = true;
				break;

			case R.id.share:
				// set message depending on current selection
				String audioTitle = "";
				// A prepared service supplies the title of what is actually playing; otherwise the
				// playlist's current track is described, and with neither the theme name is used.
				if ((audioService != null) && audioService.isPrepared()) {
					String serviceTitle = audioService.getTrackTitle();
					if ((serviceTitle != null) && (serviceTitle.length() > 0) && (serviceTitle.equals(getString(R.string.no_track)) == false))
						audioTitle = getString(R.string.listening_to, serviceTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.showUri()) {
						if (audioTitle.length() > 0)
							audioTitle += " ";
						audioTitle += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Get title and URI of track.
					audioTitle = describeTrack(playlist.getCurrentItem());
				}
				// Any empty result falls back to a message naming the theme.
				if (audioTitle.length() == 0) {
					audioTitle = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
				}
				// Start activity to share track information.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// A null message keeps the menu choice silent, unlike the toggle buttons, which
				// show a toast.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Save the list position and expand the playlist again.
				saveListState();
				expandPlaylist();
				getBroadcastEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				// Only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and current track are saved on every pause.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the dialog that is about to show: for dialog 2 each section is shown or hidden by
		// whether its text is empty, and for dialog 3 the metadata fetch for pendingTrackItem is
		// started.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Display track metadata.
			if (showingTrackInfo && (trackInfoView != null)) {
				// Set title text.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the no-title string rather than an empty line.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
						titleText.setText(getString(R.string.track_has_no_title));
					else
						titleText.setText(trackInfoTitle);
				}
				// Show artist with its heading and separator, or hide them if empty.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream data and description each hide their heading, rule
				// and text together when the value is null or empty.
				if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				// Show album with its heading and separator, or hide them if empty.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				// Show year with its heading and separator, or hide them if empty.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) &&
						(trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				// Show shoutcast data with its heading and separator, or hide them if empty.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				// Show description with its heading and separator, or hide them if empty.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the restored text has been laid
						// out; scrolling earlier would have no height to move through.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Start fetching the metadata for the pending track.
			AudioItem trackItem = pendingTrackItem;
			// Without a pending item, an error task is posted instead of fetching.
			if (trackItem != null) {
				// Live streams go through MediaCallback with the stream URI, unless that URI
				// equals lastBadHtml, in which case empty data is shown at once.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, trackItem);
						MediaCallback streamInfo = new MediaCallback(callback);
						trackInfoTask = streamInfo;
						streamInfo.execute(new String[]{trackItem.uri});
					}
					else {
						showTrackInfo(trackItem, TrackData.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
					// Assets are opened from the app package; other tracks are read by
					// LocalMetadataTask from their URI.
					if (trackItem.isAsset()) {
						AssetMetadataFetcher assetInfo = new AssetMetadataFetcher(callback);
						trackInfoTask = assetInfo;
						try {
							String uri = trackItem.uri;
							// Before the list is back after a rotation, the manager's list gives the folder.
							Playlist list = (playlist != null) ? playlist : Audio218476_PlaylistManager.getCurrentPlaylist();
							String folder = (list != null) ? list.folder : null;
							// The asset path is the folder joined to the URI: folder "audio" and
							// URI "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
							// "a.mp3".
							String path = ((folder != null) && ("".equals(folder) == false)) ? folder + "/" + uri : uri;
							assetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ioe) {
							// A missing asset clears the fetch state and posts ClearTrackInfoTask
							// so the progress dialog does not stay open.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new ClearTrackInfoTask(this, trackItem));
						}
					} else {
						LocalMetadataTask localInfo = new LocalMetadataTask(callback);
						trackInfoTask = localInfo;
						localInfo.execute(new String[]{trackItem.uri});
					}
				}
			}
			else if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select the right shuffle mode.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the current shuffle mode and, below, the current
		// repeat mode, so the menu reflects saved preferences.
		if (shuffle != null) {
			SubMenu subMenu = shuffle.getSubMenu();
			if (subMenu != null) {
				MenuItem item = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item =
						subMenu.findItem(
								(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
										R.id.shuffle_mode_off :
										R.id.shuffle_mode_on
						);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Select the right repeat mode.
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu subMenu = repeat.getSubMenu();
			if (subMenu != null) {
				MenuItem item = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any unmatched repeat mode selects the off entry.
				int newRepeat = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						newRepeat = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						newRepeat = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						newRepeat = R.id.repeat_mode_all;
						break;
					default:
						newRepeat = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(newRepeat);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {

		// Request codes 1, 2 and 3 are the ones requestSaveWithPermission used; the item comes
		// from pendingItemIndex, and both pending fields are cleared afterwards whatever the
		// result.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted. Set this item as the phone ring tone now.
					setItemAsType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted. Set this item as the notification sound now.
					setItemAsType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted. Set this item as the alarm sound now.
					setItemAsType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Remove any pending request codes.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist needs refreshing after a restart.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus playlistStatus = Audio218476_PlaylistManager.getStatus(this);
			// A playlist left expanded is expanded again; a saved one is reloaded with a maximum
			// age of 24*60*60*1000 = 86,400,000 ms, the same limit onCreate uses.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);
		// Save fields not saved by Android.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollViewPanel = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewPanel != null) {
				// The scroll position is read live from the dialog's scroll view so a rotation
				// keeps the reading position.
				trackInfoScrollY = scrollViewPanel.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// The title text is restored through setTrackTitle in onCreate.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to service if it hasn't already connected.
		if (serviceBound || serviceStarted) {
			// Already bound or binding.
		}
		else {
			// bindService with BIND_AUTO_CREATE creates the service if needed; serviceStarted
			// guards against a second bind until onStop resets the flags.
			serviceStarted = true;
			Intent intent =
					new Intent(
							"com.quamefen.dangdutkoplofullalbum.audio.action.START",
							null,
							this,
							AudioService.class);
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register broadcast receiver for audio service.
		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, intentFilter);
		}
		// Register broadcast receiver for set ringtone service.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		// Each receiver is created and registered only when its field is null, matching onStop,
		// which unregisters it and clears the field.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		// Without a service yet, the seek bar is disabled until onServiceConnected calls
		// updateSeekBar again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Teardown mirrors onStart: stop blinking, save, cancel the cache sync, unbind,
		// unregister, and drop cached views.
		super.onStop();
		// The time blinks again once the screen is bound again.
		blinker.stop();
		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio218476_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		// Cancel the cache synchronization task if it is running.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the audio service.
		if (serviceBound || serviceStarted) {
			// Unbinding when only serviceStarted is set covers a bind whose connection has not
			// arrived yet.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		// Unregister broadcast receivers.
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		// Disable the spinning refresh icon.
		stopRefreshSpinner();
	}

// Private Methods
// ---------------

	void refreshPlaylistView() {
		// Creates the adapter on first use, with this activity as all three listeners, and
		// otherwise swaps in the current playlist; then scrolls to the position saveListState
		// stored under listIndex.
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(
						new TrackListAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio218476));
			}
			else {
				TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Position 0 is used when nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending autoplay starts track 0 only when the service is stopped, or paused on
			// another playlist; it stays pending while no service is bound, and onServiceConnected
			// then handles it.
			if (pendingRefresh && (playlist != null)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean playlistMatches = playlist.isSameAs(servicePlaylist);
					if (audioService.isStopped() ||
							(audioService.isPaused() && (playlistMatches == false))) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	/**
	 * Preferences are authoritative and are written by setRepeatMode; valueOf throws for a stored
	 * name that is not a RepeatMode. Only without preferences does it fall back to the playlist,
	 * then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// Fall back to the playlist or the service if preferences are unavailable.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode under the key PLAYLIST_MODE, which setPlaylistMode writes,
	 * ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs =
				getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Fall back to the playlist or the service if preferences are unavailable.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void saveListState() {
		// Stores the first fully visible row, which refreshPlaylistView scrolls back to;
		// NO_POSITION is saved as 0.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// The playlist's state and current index are saved too when a playlist
						// exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the pause
					// completes.
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// Counts as playing whenever the service holds the same playlist, in any playback state
		// including paused or stopped.
		boolean playlistIsPlaying = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			playlistIsPlaying = playlist.isSameAs(servicePlaylist);
		}
		return playlistIsPlaying;
	}

	private boolean canWriteSettings() {
		// Below Android M write-settings access is assumed.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
		// means none.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * First step of setting a sound when write-settings access is missing: after a confirm dialog
	 * it opens the system screen for this package with request code 50, and onActivityResult
	 * continues the request.
	 */
	private void requestWriteSettingsPermission(
			int requestCode,
			int itemIndex) {

		// Save data used by the pending permission request.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.quamefen.dangdutkoplofullalbum"));
								// The result comes back to onActivityResult, which checks
								// canWriteSettings again.
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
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
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private void showToast(String message) {
		// One Toast is reused, so quick messages replace each other instead of queueing; null or
		// empty messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static String getBroadcastEventName() {
		// Always yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service, the playlist and the indicator, stores it for
		// getRepeatMode, and shows the message only when one is given.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs =
				getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// If a message was supplied then display it.
		if ((message != null) && (message.length() > 0)) {
			// Menu callers pass null, so only the toggle button shows a toast.
			showToast(message);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Update playlist if one is available.
		if (playlist != null) {
			// Choosing SHUFFLE reshuffles the screen's playlist each time, even when it was
			// already shuffled.
			playlist.shuffleMode = shuffleMode;
			// The service copy is updated separately because it may be a different object from the
			// screen's playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// Update the audio service playlist as well.
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is reshuffled only when hasSameOrder reports that it does not
				// already share order with this screen's playlist.
				boolean reshuffle = true;
				if (playlist != null)
					reshuffle = servicePlaylist.hasSameOrder(playlist) == false;
				if (reshuffle)
					servicePlaylist.shuffle();
			}
		}
		// The list is redrawn so the rows follow the new order.
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs =
				getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under the key getShuffleMode reads.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// If a message was supplied then display it.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows a message with OK and Cancel, both wired to okListener, so the listener must switch on
	 * which; cancelListener handles back or outside taps.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).
				setPositiveButton(android.R.string.ok, okListener).
				setNegativeButton(android.R.string.cancel, okListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Update play button to be visible when stopped or paused.
		boolean playlistIsPlaying = playing && isPlaylistPlaying();
		// Exactly one of play and pause is visible: pause only when playing is true and the
		// service holds this screen's playlist.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playlistIsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		// Update pause button to be visible when playing.
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playlistIsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void applyThemeColors(int defaultTextColor) {
		// -1 takes the primary color from the toolbar theme, otherwise the given text color is
		// used; the accent is derived from the primary through the theme's secondary color.
		if (defaultTextColor == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			primaryColor = defaultTextColor;
		}
		// The accent equals the primary when no toolbar theme is found.
		accentColor = primaryColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		// Update the player controls to match current colors.
		ImageView play = (ImageView) findViewById(R.id.play);
		// Control icons and time texts take the primary color, while the shuffle and repeat
		// indicators take the accent.
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView endTime = (TextView) findViewById(R.id.time_total);
		if (endTime != null) {
			endTime.setTextColor(primaryColor);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Shuffle on is shown in the primary color and off in the accent color; SHUFFLE keeps
		// whatever icon is already set.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				// The primary color marks the mode as active.
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain icon in the accent color; ONE_TRACK switches to the repeat-one icon
		// and ALL_TRACKS keeps the plain icon, both in the primary color.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				// The repeat-one icon tells the single-track mode apart from all tracks.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Final step of setting a sound: checks in turn that storage is mounted, a playlist exists,
	 * the index is valid, the item is not a live stream and, for a ringtone, the device has phone
	 * service, then starts SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setItemAsType(
			int itemIndex,
			int type) {

		// Notify user that there is no external storage so he cannot save the item.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// A pendingItemIndex of -1 fails isValidIndex and ends at the could-not-get-item
			// toast.
			if (playlist != null) {
				// Get the selected item.
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					// Live streams cannot be set as a sound.
					if (item.type.isLiveStream()) {
						// The type label in the message comes from getTypeLabel.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}

					// A ringtone cannot be set on a device without phone service.
					else if ((hasPhoneService() == false) &&
							(type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					else {
						// Start SetRingtoneService. The track folder is required in case this is an
						// internal asset.
						Intent intent =
								new Intent(
										this,
										SetRingtoneService.class);
						// The playlist folder is passed along because asset items resolve their
						// path relative to it.
						intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm constants are accepted; every caller in this class
	 * passes one of these.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				// Any other value throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	// Set current time string.
	private void setCurrentTime(String time) {
		// The view is looked up once and then reused.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	// Set total time string.
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	// Set current status text.
	private void setTrackTitle(String text) {
		// The text is stored even when the view cannot be found, so onSaveInstanceState still
		// saves it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// This is called to start playing the specified track index.
	private void playTrack(int index) {
		// Update the playlist current index.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// Make sure the track at this index is valid.
		TrackListAdapter adapter = (TrackListAdapter) (playlistView.getAdapter());
		// The item is fetched through the adapter, so a position it cannot resolve plays nothing,
		// though the playlist index was already moved.
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		// Without a service the index change is the only effect.
		if (item != null) {
			// Update audio service with the playlist currently on screen.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent =
						new Intent(
								audioService.getPlayAction(),
								null,
								this,
								audioService.getClass());
				intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the title view makes updateSeekBar refresh the title from the service.
				trackTitleView = null;
				// When not yet bound, the same play intent is used to bind, and onServiceConnected
				// refreshes the seek bar.
				if (serviceBound == false) {
					serviceStarted = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service holds this screen's playlist.
			if ((audioService != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// The maximum is the track duration, so broadcast positions and user drags share
				// its units.
				if (audioService.isPrepared()) {
					// Before the service is prepared only the progress is reset and the listener
					// is still attached.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getTrackTitle());
					// Get current audio position
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					// Start timer updater if still playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// Set up seekbar change listener.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek, and only while this playlist is the one playing;
					// programmatic progress updates pass fromUser false and are ignored.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// Start seek in AudioService.
							if (isPlaylistPlaying())
								audioService.seekTo(progress);
							// Update seek time in activity user interface.
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Enable or disable buttons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Without this playlist playing the seek bar stays disabled and keeps its last
				// listener.
				seekBar.setEnabled(false);
			}
		}
	}

	private void startRefreshSpinner() {
		// With the menu item available the spinner shows at once; otherwise progressWhenReady
		// defers it to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			// The spinner is started when the options menu is created.
			progressWhenReady = true;
		}
	}

	void stopRefreshSpinner() {
		// Clearing progressWhenReady also cancels a spinner that was waiting for the menu.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	private void savePlaylist() {
		// The playlist is published through the manager's static setter before the SAVE action
		// starts, using the same file name as load and expand.
		Intent intent = new Intent(
				"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.SAVE",
				null,
				this,
				Audio218476_PlaylistManager.class);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218476_playlist.json");
		Audio218476_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist from the track resources and save it.
		Intent intent = new Intent(
				"com.quamefen.dangdutkoplofullalbum.Audio218476.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio218476_PlaylistManager.class);
		// A fresh playlist carrying the key and current modes is published to the manager, which
		// expands it from the resource arrays named below.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio218476/playlist_696827_647284_218476";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio218476_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218476_track_files);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218476_track_titles);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218476_track_descriptions);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218476_track_types);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218476_playlist.json");
		// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
		// does not save.
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error, or onStop stops it.
		startRefreshSpinner();
	}
}
