/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and offers per-track actions such as setting a ringtone, notification or alarm
 * sound, sharing, showing track info and managing cached downloads. The playlist is either built
 * at once from resource arrays or loaded and expanded in the background by
 * Audio223457_PlaylistManager, whose results come back as broadcasts handled by
 * PlaylistManagerReceiver. Playback state flows the other way: the service broadcasts state,
 * position, title and error changes, and AudioServiceReceiver mirrors them into the seek bar, time
 * labels, title and play/pause buttons. Service binding and receiver registration happen in
 * onStart and are undone in onStop. Shuffle and repeat modes are kept in a shared preferences file
 * read by getShuffleMode and getRepeatMode and written by their setters.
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

/**
 * Handles the player control clicks itself and also receives track taps and context-menu creation
 * from TrackListAdapter. refreshList passes this activity to the adapter in all three listener
 * roles.
 */
public class Audio223457 extends AndromoActivity
	implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnContextMenuListener {

	/**
	 * Given to every PlaylistExpander built here, both in expandPlaylist and in the non-expandable
	 * branch of onCreate, so that lists built either way carry the same key.
	 */
	protected static final String KEY = "Audio223457/playlist_696827_647284_223457";
	/**
	 * Passed to the playlist manager with every load, save and expand request, so all three act on
	 * the same stored file.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio223457_playlist.json";
	/**
	 * Keys in the activity's private preferences written by savePlaybackState. Within this class
	 * only LIST_INDEX is read back, by refreshList, to restore the list's scroll position.
	 */
	private static final String PLAYBACK_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * The keys from here to STATUS_TEXT name bundle entries written in onSaveInstanceState and
	 * read back in onCreate. Together they let the track-info dialog, the pending info request and
	 * the refresh spinner survive recreation.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	protected static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	protected static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	protected static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	protected static final String STATUS_TEXT = "StatusText";
	/**
	 * Cache file that the cache service is switched to as soon as cacheConnection receives the
	 * service.
	 */
	private static final String CACHE_FILENAME = "Audio223457_cache.dat";
	/**
	 * Keys in the shared "AudioActivity" preferences. The modes are stored as enum names and
	 * parsed back with valueOf, so renaming an enum constant would make a stored value fail to
	 * parse.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	// context menu group ids
	protected static final int RINGTONE_MENU_BASE = 1;
	/**
	 * Values 1 to 3 are also the permission request codes that onRequestPermissionsResult switches
	 * on. Any other request code is passed to the superclass.
	 */
	protected static final int NOTIFICATION_SOUND_MENU_BASE = 2;
	protected static final int ALARM_SOUND_MENU_BASE = 3;
	protected static final int SHARE_MENU_BASE = 4;
	protected static final int TRACK_INFO_MENU_BASE = 6;
	protected static final int ADD_TO_DOWNLOADS_MENU_BASE = 11;
	protected static final int ADD_TO_QUEUE_MENU_BASE = 12;
	protected static final int CANCEL_MENU_BASE = 13;
	protected static final int PLAY_MENU_BASE = 14;
	protected static final int RESUME_MENU_BASE = 15;
	protected static final int PAUSE_MENU_BASE = 16;
	protected static final int STOP_MENU_BASE = 17;
	protected static final int REWIND_MENU_BASE = 18;
	protected static final int REMOVE_MENU_BASE = 19;

	/**
	 * Ids for the showDialog and onCreateDialog mechanism. onCreateDialog builds both dialogs
	 * once, and onPrepareDialog fills or starts them each time they are shown.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;
	/**
	 * Request code for the system write-settings screen. Its result arrives in onActivityResult,
	 * which moves a pending sound request on to the storage-permission step.
	 */
	private static final int SETTINGS_PERMISSION = 50;

	private static boolean autoPlayEnabled = true;

	/**
	 * Static, so it is shared by every instance. isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationChecker navigator =
		new AndromoActivity.NavigationChecker();

	/**
	 * The list shown in the RecyclerView. It is replaced by the manager's list after a load or
	 * expand. When the service already holds the same playlist, it is replaced by the service's
	 * instance on connect.
	 */
	private Playlist playlist;

	private int displayRotation = -1;
	/**
	 * -1 until onCreate reads it from AppColors. Share text uses it to get the theme name when
	 * there is no track text.
	 */
	int themeIndex = -1;
	/**
	 * Set when the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh action. While it is null, a
	 * requested spinner is recorded in startProgressOnReady instead of being started.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the menu exists. onCreateOptionsMenu
	 * replays it, and it is saved in the bundle so the spinner reappears after recreation.
	 */
	private boolean startProgressOnReady;
	private boolean needRefreshAction;
	/**
	 * When true, the next refreshList or service connection starts track 0 and then clears this
	 * flag.
	 */
	private boolean refreshOnResume;
	/**
	 * True when the track resources describe a list that must be expanded by the manager. It
	 * controls whether onStop saves and onRestart reloads the list.
	 */
	private boolean playlistExpandable;

	// player
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Foreground tint for the main controls, labels and active indicators. applyThemeColors
	 * replaces the initial value.
	 */
	private int themeColor = -536870913;
	private int toolbarColor;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors derives
	 * it from themeColor.
	 */
	private int accentColor = -536870913;

	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to decide whether a stop or an empty now-playing text clears the title.
	 */
	private String statusText;

	/**
	 * -1 means no pending request. `pendingRequestCode` holds a menu group constant and
	 * `pendingPosition` the track position.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * True while the track-info dialog is up. It is saved in the bundle and cleared by the
	 * dialog's OK button or by cancelling it. onPrepareDialog fills the dialog only while it is
	 * true.
	 */
	boolean showingTrackInfo;
	/**
	 * These fields hold the track-info dialog contents rendered by onPrepareDialog. showTrackInfo
	 * fills them and always sets artist, album and year to empty strings.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	/**
	 * Inflated once in onCreateDialog. onPrepareDialog and onSaveInstanceState look up the text
	 * and scroll views inside it.
	 */
	private View infoDialogView;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheCleanupTask cleanupTask;

	/**
	 * The item whose info is being fetched, from the moment the menu choice is made until
	 * showTrackInfo runs. onSaveInstanceState stores it as a parcelable, so a restored activity
	 * knows a fetch was under way.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Compared with a live stream's uri by isHtmlChanged. Stream metadata is fetched only when the
	 * uri differs from this value.
	 */
	volatile String lastHtml;
	/**
	 * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	MetadataTask infoTask;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
	 * null because the connection arrives asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * serviceStarted becomes true as soon as bindService is called and serviceBound only when the
	 * connection arrives. onStart checks both, so it does not bind a second time while a
	 * connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * Set by cacheConnection. While it is null, cache actions are sent to AudioCacheService as
	 * intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheStore cacheHolder;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These flags gate which context-menu items are offered and whether the matching actions run.
	 * The share option flag controls the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * One toast instance reused by showToast, so a new message replaces the text of the current
	 * toast instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Registered in onStart and unregistered and set to null in onStop. The null checks in onStart
	 * keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Visibility that the next blinker tick applies to the current-time label.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();


	/**
	 * Returns true only for a non-null value that differs from lastHtml, and does not update
	 * lastHtml. For example, with lastHtml null, "x" gives true; a null argument always gives
	 * false.
	 */
	private boolean isHtmlChanged(String html) {
		boolean isChanged = false;
		if (html != null && !html.equals(lastHtml)) {
			isChanged = true;
		}

		return isChanged;
	}

	/**
	 * Builds the share text: the title, then any present artist, album and year in parentheses
	 * separated by commas, then the uri if the item asks for it. For example, title "Song", artist
	 * "A", no album and year "1999" give "Song (A, 1999)". Without a title only the uri is used.
	 * If there is no uri either, or the item is null, the format string gets an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Parentheses are added only when at least one of the three parts is present, so a
				// bare title such as "Song" stays as it is.
				if (hasArtist || hasAlbum || hasYear) {
					String attributed = text + " ("; //open attribution parentheses

					if (hasArtist) {
						attributed += artist;

						if (hasAlbum) {
							attributed += ", " + album;
						}

						if (hasYear) {
							attributed += ", " + year;
						}
					} else if (hasAlbum) {
						attributed += album;

						if (hasYear) {
							attributed += ", " + year;
						}
					} else if (hasYear) {
						attributed += year;
					}

					text = attributed + ")"; //close attribution parentheses
				}

				if (item.showUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the type and position first, because the rationale dialog callback and
	 * onRequestPermissionsResult both read them from the pending fields. If storage write
	 * permission is already granted, the action runs at once and the pending pair is cleared.
	 * Otherwise a rationale dialog is shown when the platform asks for one, or the permission is
	 * requested directly.
	 */
	private void requestAudioPermission(int type, int position) {
		pendingRequestCode = type;
		pendingPosition = position;

		boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!hasPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The menu group constant doubles as the permission request code,
								// so `onRequestPermissionsResult` can switch on it. The track
								// position survives only in `pendingPosition`, because the result
								// callback returns just the code.
								ActivityCompat.requestPermissions(Audio223457.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// Declining the rationale, or any button other than OK, drops the
							// pending request so that a later result cannot act on a stale
							// position.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// The request code here is type, the same value just stored in pendingRequestCode,
				// so onRequestPermissionsResult can route the result.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Maps the menu group to a RingtoneManager sound type. Any other type falls through
			// without an action but still clears the pending pair.
			switch (type) {
				case RINGTONE_MENU_BASE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_MENU_BASE:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_MENU_BASE:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file. maxAge is sent as a limit
	 * in milliseconds: onCreate passes 0 when track info is being restored and one day otherwise.
	 * The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
	 * rebuild the list with expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.LOAD", null, this, Audio223457_PlaylistManager.class);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from the metadata callbacks. It clears the task and the pending item at once, then
	 * posts the UI work so that removing the progress dialog and showing the info dialog happen on
	 * the UI thread. For a stream with metadata, the title gains the current song after a blank
	 * line, and the stream section lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line.
	 */
	void showTrackInfo(AudioItem item, TrackData trackData) {
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					final String sep = System.getProperty("line.separator");

					// Both null and the value of TrackData.empty() (compared with ==) leave only
					// the item title and an empty stream section, which onPrepareDialog then
					// hides.
					if (trackData == null || trackData == TrackData.empty()) {
						infoTitle = item.title;
						infoShoutcast = "";
					} else {
						if (trackData.getSongTitle().length() > 0) {
							infoTitle = item.title + sep + sep + trackData.getSongTitle();
						} else {
							infoTitle = item.title;
						}

						// A non-zero streamStatus is reported as online and zero as offline.
						infoShoutcast = (trackData.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
							getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + sep +
							getString(R.string.metadata_peak_listeners, trackData.peakListeners) + sep +
							getString(R.string.metadata_max_listeners, trackData.maxListeners) + sep +
							getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those three sections.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so playback
	 * of another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == true) {
				if ("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.STATE");
					@SuppressWarnings("unused") int type = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);

					// stateName must be the exact name of a PlaybackState constant; valueOf throws
					// for an unknown name and fails for a missing one.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					// Paused starts the blinking time label. Preparing, Playing and Stopped stop
					// the blinker and force the label visible, because a tick may have left it
					// hidden.
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}

							updatePlayPauseButtons(true);
							// stop blinking and keep the time visible
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							// stop blinking and keep the time visible
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							// blink the current time while paused
							if (blinker != null) {
								blinker.start();
							}
							break;
						// seekBar may be null at this point, so it is looked up again before it is
						// reset to zero.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							// stop blinking and keep the time visible
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// On stop the title is cleared unless it already shows the no-track
							// message. A null statusText also leaves the title alone.
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
								setTrackTitle("");
							}
							break;
					}

					// Any state change rebinds every row so that the list reflects the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The seek bar and the current-time label take the same broadcast
						// position, so the label matches the thumb.
						int seekPosition = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.NOW_PLAYING_TEXT");
					// An empty text is shown as the no-track message. A non-empty text is blanked
					// while the service is stopped, unless the title already shows the no-track
					// message.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							(statusText != null && statusText.equals(getString(R.string.no_track)) == false)) {
							text = "";
						}
					}

					setTrackTitle(text);
				} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR".equals(action)) {
					String err = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");

					if (err != null) {
						setTrackTitle(err);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * After a load or expand, takes the manager's current playlist, puts the persisted repeat and
	 * shuffle modes back on it, lines it up with the service through applyPlaylist and redraws the
	 * list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: the service gets the new list only if it
				// had none or was holding the old version of this same playlist. A different
				// playlist that is playing is left untouched.
				boolean needSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist thePlaylist = Audio223457_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is written back through savePlaylist, which also makes it
					// the manager's current playlist.
					savePlaylist();

					// audioService is not null here, because needSetPlaylist can only be true when
					// it is set.
					if (needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// If this list's track is paused, the time label starts blinking again,
					// because a reload does not send a state broadcast.
					if (audioService != null) {
						if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								// start blinking
								if (blinker != null) {
									blinker.start();
								}
						}
					}
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED, but nothing is saved here, because the expand
				// request already asked the manager to save afterwards.
				boolean needSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist thePlaylist = Audio223457_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner stops whether or not an expanded list was available.
				stopRefreshAnimation();
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// `statusName` must be the exact name of a `PlaylistStatus` constant, or `valueOf`
					// throws. Only `ERROR_EXPANDING` has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the
	 * RecyclerView keeps one adapter. It then scrolls to the row index stored by
	 * savePlaybackState, or 0 if none was stored.
	 */
	void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223457));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshOnResume && playlist != null && audioService != null) {
				boolean isSame = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts when the service is stopped, or when it is paused on a different
				// playlist. A pause on this same list is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && isSame == false)) {
					playTrackAt(0);
				}
				refreshOnResume = false;
			}
		}
	}

	/**
	 * Makes the manager's current playlist one built from an expander without resource arrays,
	 * carrying this activity's key, modes and class name. It then asks the manager service to fill
	 * it from the four track resource arrays and save it to PLAYLIST_FILENAME. The outcome arrives
	 * as PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223457_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// The current playlist is set before the service is started, so the expand request works
		// on this fresh list and not on one left from earlier.
		Audio223457_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223457_track_files);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223457_track_titles);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223457_track_descriptions);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223457_track_types);

		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Expands the refresh action view as a spinner when the menu item exists. Otherwise it records
	 * the request so that onCreateOptionsMenu starts the spinner once the item is available.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * The save intent carries only the file name; the list itself reaches the manager through
	 * setCurrentPlaylist, which must therefore run before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.action.SAVE", null, this, Audio223457_PlaylistManager.class);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio223457_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the first fully visible row and, if a list exists, its playback state name and
	 * current index. Nothing is written when the layout manager is not set up yet.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager returns NO_POSITION when no row is fully visible; 0 is stored
			// instead.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(MODE_PRIVATE);

			if (pref != null) {
				SharedPreferences.Editor ed = pref.edit();

				if (ed != null) {
					ed.putInt(LIST_INDEX, listIndex);

					if (playlist != null) {
						ed.putString(PLAYBACK_STATE, playlist.playbackState.name());
						ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the activity
					// pauses or expands the list.
					ed.commit();
				}
			}
		}
	}

	/**
	 * Lines up a newly arrived list with what the service is playing. If the service holds a
	 * different version of the same playlist, the source's current index is restored from the
	 * service's current item. If the service plays an unrelated playlist, the method returns
	 * without touching the service. Otherwise the service's playback state is copied over and the
	 * service is given the source list.
	 */
	private void applyPlaylist(Playlist sourcePlaylist) {
		if (audioService != null && sourcePlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.init();

				// When the service's list matches the activity's current one, the index restore is
				// skipped and only the playback state is copied.
				if (servicePlaylist.matches(playlist) == false) {
					// if it's not the same playlist that we're listening to, return
					if (servicePlaylist.isSameAs(sourcePlaylist) == false) {
						return;
					}

					// otherwise, restore the playing position
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is used only when it points at the item the service
					// reports as current. Otherwise that item is looked up in the source by
					// identity and then by uri, and -1 remains if neither is found.
					if (index == -1 || AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
						AudioItem lastItem = audioService.getCurrentItem();
						if (lastItem != null) {
							index = sourcePlaylist.indexOf(lastItem);
							if (index == -1) {
								index = sourcePlaylist.indexOfUri(lastItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An invalid index such as -1 leaves the source's current index as it was.
					if (sourcePlaylist.isValidIndex(index)) {
						sourcePlaylist.setCurrentIndex(index);
					}
				}

				sourcePlaylist.playbackState = audioService.getPlaybackState();
			}

			// A service with no playlist also reaches this point and receives the source list.
			audioService.setPlaylist(sourcePlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a bound cache service or a non-empty url. Otherwise it checks the file at the
	 * path the cache service gives for that url.
	 */
	private boolean isCachedFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * Looks the view up on first use and silently does nothing when the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, which makes it blink
	 * while playback is paused. Callers that stop the blinker set VISIBLE afterwards, because the
	 * last tick may have hidden the label.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Always looks the seek bar up again, then enables it only when the service is playing this
	 * playlist. With a prepared track it sets the maximum to the duration, shows position and
	 * total, and schedules seekUpdater one second ahead while playing. It also reinstalls the drag
	 * listener and syncs the play/pause buttons. For any other playlist the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				// Before the track is prepared there is no duration, so the bar is only reset to
				// zero.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int progress = audioService.getPosition();
					// -1 means the service has no position yet; it is shown as 0 and "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is set on every call, so it always refers to the seek bar that was
				// just looked up.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// fromUser is false for the setProgress calls made by the updater and by
						// the broadcasts, so only a user's drag seeks the service. The label
						// follows the drag even when another list is playing.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Called whether or not the track is prepared, so the buttons stay correct while
				// the track is still loading.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Moves the seek bar and the time label to the service's position and reposts itself one
	 * second later for as long as the service reports playing. Once playback stops, the chain ends
	 * until updateSeekBar starts it again.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000); // 1 second
					}
				}
			}
		}
	};

	/**
	 * Records the text in statusText before it is displayed, so the saved state and the stop
	 * checks in the receiver see it even when the title view is missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * True only when a service is bound, this activity has a list, and the service's list is the
	 * same playlist as judged by isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&  playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * At most one of play and pause is visible. Pause shows only when playback is running and the
	 * service holds this list, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingMe = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingMe) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingMe) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio223457_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Whether the parent screen counts as reachable is decided by the shared navigator for the
	 * "material" style.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The player-controls stub is inflated before the buttons are looked up, because the buttons
	 * live in the inflated layout. The saved bundle is read before the playlist is loaded, because
	 * a restored track-info state passes a maximum age of 0 instead of one day.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio223457_activity_title);

		// Player Controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated root keeps the id from its own layout
			// file.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();

			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev and next both route to onClick, which tells them apart by view id.
		ImageButton nextButton = (ImageButton) findViewById(R.id.prev);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// TrackList
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme index as not yet read.
		if (themeIndex == -1) {
			themeIndex = AppColors.getThemeIndex(this);
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// True when a fetch was in progress or the info dialog was open at save time.
			restoringTrackInfo = pendingInfoItem != null || showingTrackInfo;

			infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

			// Restoring the title text here shows it at once, before the service reconnects and
			// sends a fresh title.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		refreshOnResume = false;

		// When the manager is idle, an expandable list is loaded from the saved file and arrives
		// later by broadcast; a plain list is built at once from the resource arrays and shown.
		// When the manager is already loading or expanding, the activity waits for its broadcast
		// and restarts the spinner only if it is expanding.
		if (Audio223457_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio223457_track_types, R.array.Audio223457_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylistFile(showingTrackInfo || restoringTrackInfo ? 0 : 86400000); // one day
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = KEY;

				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio223457_track_files, R.array.Audio223457_track_titles, R.array.Audio223457_track_descriptions, R.array.Audio223457_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();

				refreshList();
			}
		} else {
			// On a fresh start nothing was restored from the bundle, so the refresh flags are
			// worked out from the resources.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio223457_track_types, R.array.Audio223457_track_files);
				playlistExpandable = needRefreshAction;
			}

			if (Audio223457_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ads
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the screen rotation at creation time.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no toolbar text color is known yet, so the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged. The text color is applied either
	 * way, and -1 there makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Picks the foreground color: the given text color, or, when it is -1, the color of the
	 * toolbar theme style, keeping the current value if no style resolves. The accent defaults to
	 * that color and becomes the theme's secondary color when the style resolves. The main
	 * controls and labels get the foreground color; the shuffle and repeat indicators get the
	 * accent.
	 */
	private void applyThemeColors(int argbTextColor) {
		if (argbTextColor == -1) {
			int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				this.themeColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, styleId));
			}
		} else {
			this.themeColor = argbTextColor;
		}

		accentColor = themeColor;
		int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), themeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(themeColor);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while the info dialog is showing. Otherwise no
	 * scroll entry is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}

		savedInstanceState.putString(LAST_BAD7_HTML, lastHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && infoDialogView != null) {
			View scrollv = infoDialogView.findViewById(R.id.scrollview);

			if (scrollv != null) {
				infoScrollY = scrollv.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY, infoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, infoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, infoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, infoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, infoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressOnReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Saving here stores the list position and playback state before the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds to the audio service with BIND_AUTO_CREATE, so the service is created if needed; the
	 * START action and player type travel in the bind intent. Then the three receivers are
	 * registered, and the controls are synced with whatever service reference is already set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && serviceStarted == false) {
			serviceStarted = true;
			Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223457.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// audioService may still be null here; onServiceConnected syncs the controls again once
		// the binding arrives.
		updateSeekBar();
	}

	/**
	 * Acts on the manager's last recorded status when an expandable list comes back from being
	 * stopped: EXPANDED runs the expansion again, and SAVED reloads the file with a one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio223457_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000); // one day
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then undoes everything
	 * onStart set up: the cleanup task, the service binding and the three receivers. Setting
	 * titleView and seekBar to null forces fresh lookups the next time they are used.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The time blinks again once the screen is bound again.
		blinker.stop();
		if (playlistExpandable && Audio223457_PlaylistManager.isSavingOrExpanding(this) != true) {
			savePlaylist();
		}
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

		// The connection is unbound as soon as bindService has been called, even if
		// onServiceConnected has not run yet.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Also clears the pending flag, so a later menu creation does not restart a spinner that was
	 * already stopped.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressOnReady = false;
	}

	/**
	 * Adds nothing for an invalid index. The track-info entry needs a non-null item; the ringtone
	 * entry also needs a phone radio according to hasTelephony. The other entries depend only on
	 * their enable flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_BASE, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(RINGTONE_MENU_BASE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_BASE, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(ALARM_SOUND_MENU_BASE, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_MENU_BASE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Items built in `onCreateContextMenu` store the track index as the item id and the action as
		// the group id. A position of -1 means no track, and the menu is passed to the superclass.
		int position = menuItem.getItemId(), groupId = menuItem.getGroupId();
		Intent intent;
		AudioItem item;

		if (position != -1) {
			switch (groupId) {
				case PLAY_MENU_BASE:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case RESUME_MENU_BASE:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Sound actions run in two steps: first write-settings access through the system
				// screen, then storage permission in requestAudioPermission. The type and position
				// travel between the steps in the pending fields.
				case RINGTONE_MENU_BASE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings() == true) {
							requestAudioPermission(RINGTONE_MENU_BASE, position);
						} else {
							requestWriteSettingsPermission(RINGTONE_MENU_BASE, position);
						}
					}
					break;

				case NOTIFICATION_SOUND_MENU_BASE:
					if (notificationMenuEnabled) {
						if (canWriteSettings() == true) {
							requestAudioPermission(NOTIFICATION_SOUND_MENU_BASE, position);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_SOUND_MENU_BASE, position);
						}
					}
					break;

				case ALARM_SOUND_MENU_BASE:
					if (alarmMenuEnabled) {
						if (canWriteSettings() == true) {
							requestAudioPermission(ALARM_SOUND_MENU_BASE, position);
						} else {
							requestWriteSettingsPermission(ALARM_SOUND_MENU_BASE, position);
						}
					}
					break;

				case SHARE_MENU_BASE:
					if (shareMenuEnabled) {
						intent = null;

						if (playlist != null) {
							item = playlist.getItem(position);

							if (item != null) {
								String text = buildNowPlayingText(item);

								// Falls back to a "listening to" line naming the theme when the
								// built text is empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Records the item and shows the progress dialog; onPrepareDialog for
				// PROGRESS_DIALOG then starts the fetch for pendingInfoItem.
				case TRACK_INFO_MENU_BASE:
					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null) {
							item.type.isLiveStream();
							pendingInfoItem = item;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				// Only remote items that are not live streams can be downloaded. A bound cache
				// service is called directly; otherwise the request is sent as an intent with
				// autoplay set to true.
				case ADD_TO_DOWNLOADS_MENU_BASE:
					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null && item.isRemote() && item.type.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true);
							} else {
								Intent i = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", item.uri);
								i.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", true);
								startService(i);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}

					}
					break;

				// Same as the download entry but with autoplay false, so the download is only
				// queued for later playback.
				case ADD_TO_QUEUE_MENU_BASE:
					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null && item.isRemote() && item.type.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, false);
							} else {
								Intent i = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", item.uri);
								i.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;

				// Deletes the cached copy by uri, directly or through an intent when the cache
				// service is not bound.
				case REMOVE_MENU_BASE:
					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteItem(item.uri);
							} else {
								Intent i = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", item.uri);
								startService(i);
							}
						}
					}
					break;

				// Cancelling works only with a bound cache service; there is no intent fallback.
				case CANCEL_MENU_BASE:
					if (playlist != null && cacheService != null) {
						item = playlist.getItem(position);

						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service holds. Auto-play is switched off before the command is sent.
				case PAUSE_MENU_BASE:
					if (audioService != null && playlist != null) {
						boolean pause = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

						if (pause) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case STOP_MENU_BASE:
					if (audioService != null && playlist != null) {
						boolean stop = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);

						if (stop) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// For the playing track, the service seeks to 0 and the cached progress is reset.
				// For any other track only the cached progress is reset, which needs a bound cache
				// service. Rows are redrawn only when something changed.
				case REWIND_MENU_BASE:
					if (audioService != null && playlist != null) {
						boolean rewind = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
						boolean refresh = false;

						if (rewind) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								refresh = true;
							}
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets the playlist's current index before the adapter is asked for the item. Nothing is sent
	 * unless both the item and the service exist. The index travels in the play intent. If the
	 * service is not bound, the same intent is used to bind it; otherwise the seek bar is
	 * refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar take the title from the service,
			// because it sets the title only when titleView is null.
			titleView = null;

			if (serviceBound == false) {
				serviceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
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
	 * Builds each dialog once. The info dialog's OK button and cancel both clear showingTrackInfo
	 * so the dialog is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		ProgressDialog pDialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;

			case PROGRESS_DIALOG:
				pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task is running. With no task, the dialog
						// simply closes.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = pDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs every time showDialog is called. For the info dialog, each section (artist, album,
	 * year, stream and description) shows its heading, divider and text only when its text is
	 * non-empty. For the progress dialog it starts a metadata fetch for pendingInfoItem that suits
	 * the item type, and every path ends in showTrackInfo, which removes the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View scrollv;
		TextView textView;
		View headingView;

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && infoDialogView != null) {
				textView = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title is shown as the "no title" string instead of a
					// blank heading.
					if (infoTitle != null && infoTitle.length() > 0) {
						textView.setText(infoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				headingView = infoDialogView.findViewById(R.id.artist_heading);
				View lineView = infoDialogView.findViewById(R.id.artist_line);
				textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = infoDialogView.findViewById(R.id.album_heading);
				lineView = infoDialogView.findViewById(R.id.album_line);
				textView = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = infoDialogView.findViewById(R.id.year_heading);
				lineView = infoDialogView.findViewById(R.id.year_line);
				textView = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = infoDialogView.findViewById(R.id.shoutcast_heading);
				lineView = infoDialogView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

				if (infoShoutcast == null || infoShoutcast.length() == 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				headingView = infoDialogView.findViewById(R.id.description_heading);
				lineView = infoDialogView.findViewById(R.id.description_line);
				textView = (TextView) infoDialogView.findViewById(R.id.description_text);

				if (infoDescription == null || infoDescription.length() == 0) {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);

						scrollv = infoDialogView.findViewById(R.id.scrollview);

						if (scrollv != null) {
							final ScrollView scrollView = (ScrollView) scrollv;

							// The scroll is posted so that it runs after the description has been
							// laid out; a scroll made before layout would have no content height
							// to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			AudioItem item = pendingInfoItem;

			if (item != null) {
				boolean isLive = item.type.isLiveStream();

				// For a live stream the stream metadata is fetched only when isHtmlChanged reports
				// a new uri. Otherwise the dialog opens at once with empty data.
				if (isLive == true) {
					if (isHtmlChanged(item.uri)) {
						pendingInfoItem = item;
						MediaCallback.ItemLoadListener callback = new MediaCallback.ItemLoadListener() {
							@Override
							public void onLoaded(TrackData metadata) {
								showTrackInfo(item, metadata);
							}
						};
						MediaCallback shoutcastTask = new MediaCallback(callback);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, TrackData.empty());
					}
				} else {
					// Non-live items use an asset fetcher for bundled assets and a local task for
					// other uris. Both callbacks call showTrackInfo with null track data, so the
					// dialog shows the item title and description without a stream section.
					pendingInfoItem = item;
					TrackInfoListener infoCallback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(item, null);
						}
					};

					if (item.isAsset()) {
						final AssetMetadataFetcher assetFetcher = new AssetMetadataFetcher(infoCallback);
						infoTask = assetFetcher;

						try {
							String path = item.uri;

							// Asset paths are prefixed by the playlist folder when it is
							// non-empty. For example, folder "audio" and url "a.mp3" give
							// "audio/a.mp3".
							// Before the list is back after a rotation, the manager's list gives the folder.
							Playlist list = (playlist != null) ? playlist : Audio223457_PlaylistManager.getCurrentPlaylist();
							String folder = (list != null) ? list.folder : null;
							if (folder != null && "".equals(folder) == false) {
								path = folder + "/" + path;
							}

							// The descriptor is opened here on the UI thread and handed to the
							// task, so a missing asset fails at once with IOException instead of
							// inside the task.
							assetFetcher.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// dialog still opens with empty data; it is posted so it runs after
							// onPrepareDialog has returned.
							e.printStackTrace();

							infoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackData.empty());
									}
								});
							}
						}
					} else {
						LocalMetadataTask localMetadataTask = new LocalMetadataTask(infoCallback);
						infoTask = localMetadataTask;
						localMetadataTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no pending item, for example after a restore without one, the progress
				// dialog removes itself on the next turn of the UI thread.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * The share action is always shown in the toolbar when enabled and removed otherwise. The
	 * refresh action is kept only for expandable lists, and a spinner requested before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running metadata task so that its callback no longer reaches this activity, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * Checks the submenu entry that matches each mode currently stored in preferences. Any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//Adjust shuffle menu
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItemId = R.id.shuffle_mode_off;
				} else {
					modeItemId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(modeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		//Adjust repeat menu
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeItemId;
				switch (repeatMode) {
					case OFF:
						modeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						modeItemId = R.id.repeat_mode_off;
						break;
				}

				menuItem = subMenu.findItem(modeItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The position comes from pendingPosition, because the result carries only the request code.
	 * The pending pair is cleared after every result, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_MENU_BASE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_SOUND_MENU_BASE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case ALARM_SOUND_MENU_BASE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * After the write-settings screen closes, the request moves on to the storage step only if
	 * settings are now writable and a type and position are both pending; otherwise the request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SETTINGS_PERMISSION: {
				if (canWriteSettings() == false) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				} else if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestAudioPermission(pendingRequestCode, pendingPosition);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands this list to the service and sends its current index, or 0 when there is
			// no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);

					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(i);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it is playing this list.
				// Otherwise they move the local playlist's cursor and redraw the rows without
				// starting playback.
				if (isPlayingThisPlaylist() == true) {
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist() == true) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.RepeatMode newMode = null;
				String message = null;
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the
				// new mode.
				switch (repeatMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
				}

				if (newMode != null) {
					setRepeatMode(newMode, message);
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder's reference, syncs the controls and resumes
	 * blinking if paused. An empty service receives this list. A service already holding the same
	 * playlist wins, and its instance replaces the activity's in both the field and the adapter,
	 * so both work on one object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder)serviceBinder).serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					// start blinking
					blinker.start();
				}
			}

			// Update playlist and get save info
			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no list, or an empty one, takes this list with auto-play off, so
				// connecting never starts playback by itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A pending refresh starts track 0 once the service is available.
				if (refreshOnResume == true) {
					playTrackAt(0);

					refreshOnResume = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Switches the cache service to this activity's cache file as soon as it binds, so every later
	 * cache call acts on that file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Walks the playlist in the background and brings cache entries in line with the current
	 * state. It clears downloaded flags for files that are not kept or are missing, restarts
	 * queued downloads when auto-download is on, marks PLAYING or STREAMING entries STOPPED when
	 * they are not the current item, and sets the current item's state from the service. It
	 * returns whether anything changed so that onPostExecute redraws the list only when needed.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Audio223457 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCacheEnabled = CachePreferences.isKeepCacheEnabled();
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in as the current
					// item, so no entry here matches it.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;

					// The loop checks isCancelled on each pass, so cancelling in onStop ends the
					// walk between items.
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.contains(itemUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(itemUrl);

								// clear the downloaded flag unless keeping the cache is enabled and the cached file exists
								if (cacheItem.downloaded && (keepCacheEnabled && activity.isCachedFilePresent(itemUrl)) == false) {
									activity.cacheService.setDownloaded(itemUrl, false);
									changed = true;
								}

								CacheItem.CacheState playerState = cacheItem.state;

								// Queued entries restart only when auto-download is enabled, and
								// only for remote items that are not live streams.
								if (resumeQueued && playerState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && item.type.isLiveStream() == false) {
										// start queued download
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((playerState == CacheItem.CacheState.PLAYING || playerState == CacheItem.CacheState.STREAMING) && (isCurrentPlaylist == false || isCurrentItem == false)) {
									// just update and set state to stopped
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Runs after the stale-state check, so the current item's PLAYING,
							// STREAMING or PAUSED state is written last.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Update without worrying about playing items
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrl = item.uri;

							// Without a service only the downloaded flags are brought in line with
							// the files; play states are left as they are.
							if (activity.cacheService.contains(itemUrl) && activity.cacheService.getItem(itemUrl).downloaded
								&& (keepCacheEnabled && activity.isCachedFilePresent(itemUrl)) == false) {
								activity.cacheService.setDownloaded(itemUrl, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object changed) {
			// The redraw is skipped when the task was cancelled or when nothing changed.
			if (isCancelled() == false && (Boolean) changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Checks in order: external storage mounted, a valid item, not a live stream, and a phone
	 * radio when the type is a ringtone. Each failure shows a toast. On success the item, the
	 * playlist folder and the type are sent to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the sound menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Write-settings access needs a runtime grant only from API 23 (M); below that it is treated
	 * as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this) == false) {
				canWrite = false;
			}
		}
		return canWrite;
	}

	/**
	 * Stores the request like requestAudioPermission does, then offers the system write-settings
	 * screen for this package. The result returns through onActivityResult with
	 * SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingRequestCode = type;
		pendingPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.quamefen.dangdutkoplofullalbum"));
						startActivityForResult(settingsIntent, SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 * Dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there is
	 * no phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.share:
				String text = "";

				// Share text prefers the service's current title, unless it is the no-track
				// message, and adds the uri when the item asks for it. Next comes the playlist's
				// current item, and last a line naming the theme.
				if (audioService != null && audioService.isPrepared()) {
					String curTitle = audioService.getTrackTitle();

					if (curTitle != null && curTitle.length() > 0 && curTitle.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, curTitle);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						if (item.showUri()) {
							if (text.length() > 0) {
								text += " ";
							}

							text += item.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					text = buildNowPlayingText(item);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;

			// Saves the scroll position and state before expanding, so refreshList can restore the
			// position when the expanded list arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The shuffle entries leave handled false, so the superclass also receives these menu
			// items.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * The stored preference decides, and OFF is the default when nothing is stored. The playlist,
	 * the service or OFF are used only when the preferences object itself is null. An unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Sets the mode on both this list and the service's list and shuffles this list when turning
	 * shuffle on. The adapter is then redrawn, the indicator updated and the mode stored.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from this playlist,
				// which was shuffled just above. Otherwise it is left as is.
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
					servicePlaylist.shuffle();
				}
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		updateShuffleIndicator(newShuffleMode);

		// commit stores the mode synchronously, so getShuffleMode returns the new value at once.
		SharedPreferences prefs = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PLAYLIST_MODE, newShuffleMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused afterwards.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with the theme color. SEQUENTIAL and any other
	 * mode reset the icon and use the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * The service's repeat mode is updated first, then the local list's. The indicator follows,
	 * and the mode is stored and read back later by getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIndicator(newRepeatMode);

		SharedPreferences prefs = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(REPEAT_MODE, newRepeatMode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. The active modes end with the theme color as
	 * tint, while OFF and any other mode use the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
}
