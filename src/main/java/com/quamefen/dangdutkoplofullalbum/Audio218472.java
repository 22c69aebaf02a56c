/*
 * Shows a list of audio tracks and drives a separately bound AudioService for playback. Taps on
 * the control bar, the options menu and the per-track context menu become intents sent to that
 * service. The playlist is either built at once from resource arrays or, when those arrays are
 * expandable, loaded or expanded by Audio218472_PlaylistManager. That manager hands the result
 * back through its static current-playlist slot, and PlaylistManagerReceiver picks it up on a
 * broadcast. Binding and receiver registration happen in onStart and are undone in onStop, so
 * audioService, seekBar and the receivers may be null and are checked before use. Pending
 * track-info and permission requests live in fields that onSaveInstanceState carries across
 * rotation.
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

public class Audio218472 extends AndromoActivity
		implements View.OnClickListener,  TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnContextMenuListener {

	/**
	 * Background colour from the latest toolbar swatch, painted onto the music_controls layout.
	 */
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private static boolean isFirstRun = true;
	/**
	 * Pending "set as sound" request: the sound type (1 ringtone, 2 notification, 3 alarm) and the
	 * track position. Both are -1 when nothing is pending. They are read back after the
	 * asynchronous permission or write-settings answer arrives.
	 */
	private int permissionRequestCode = -1, permissionRequestPosition = -1;
	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	/**
	 * One Toast reused by showToast, so successive shuffle or repeat messages update a single
	 * toast object instead of creating new ones.
	 */
	private Toast toast = null;
	private ImageButton playButton, pauseButton;
	
	/**
	 * Recomputed by applyToolbarColors. The active colour tints play, pause, prev, next and the
	 * time and title texts, and marks shuffle or repeat when they are on.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for shuffle and repeat when they are off. It equals activeColor when the theme gives no
	 * toolbar theme.
	 */
	private int inactiveColor = -536870913;
	
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
	 * before the connection arrives. onStop unbinds when either flag is set, then clears both.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility state flipped by blinkTimer on each tick.
	 */
	private boolean blinkVisible = false;
	private TextView titleView;
	/**
	 * Last text put into the track title. It is saved across rotation and compared with the
	 * no_track string by the receiver.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheStore cacheStore;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A no-argument Handler is tied to the looper of the thread that builds the activity. Task
	 * callbacks use it to run dialog updates on that thread.
	 */
	private final Handler handler = new Handler();
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStatusTask cacheStatusTask;
	private int displayRotation = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track info dialog (id 2). They are kept in fields so onSaveInstanceState can
	 * store them and onPrepareDialog can redraw them after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
	 * about "material".
	 */
	private static AndromoActivity.NavigationChecker materialChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Set when the refresh progress should show but refreshMenuItem does not exist yet.
	 * onCreateOptionsMenu applies it once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;
	/**
	 * When set, the next refreshPlaylistView or service connection starts track 0 and clears it.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
	 * parcelable so the fetch restarts after rotation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * isTrackInfoChanged compares a live stream's uri with this value; an equal uri skips the
	 * network fetch. It is saved under "LastBad7Html" and volatile so reads on other threads see
	 * the latest write.
	 */
	volatile String lastHtml;

	/**
	 * Refresh action from the options menu. It is null before the menu exists or when the menu has
	 * no refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means the theme index has not been read yet.
	 */
	int themeIndex = -1;

	/**
	 * Called when the activity is first created. This is where you should do all
	 * of your normal static set up: create views, bind data to lists, and so
	 * on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 * 
	 * @param  savedInstanceState  Bundle object that contains saved activity
	 *                             data, if any.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// True when the restored state had the info dialog open or a fetch pending. In that case
		// the playlist load below passes a max age of 0 instead of 24 hours.
		boolean isShowingTrackInfo;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio218472_activity_title);

		// With an inflated id of NO_ID the inflated root keeps the id from its own layout rather
		// than taking the stub's. If inflation yields no view, the stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev, next, shuffle and repeat all go to onClick, which dispatches on the view id.
		ImageButton button = (ImageButton) findViewById(R.id.prev);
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

		// The following ensures recycler view performance
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the list itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppColors.getThemeIndex(this);
		}

		if (savedInstanceState != null) {
			// orientation change - we don't want to lose state
			isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item here means the progress dialog was up during rotation.
			// onPrepareDialog for id 3 restarts the fetch from this item.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				// A pending fetch counts as showing info, so the playlist reload below uses a max
				// age of 0.
				isShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back, and records it in statusText again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			isShowingTrackInfo = false;
		}

		// If the manager is already loading or expanding, for example one started before a
		// rotation, no new request is sent. Its broadcast will deliver the list.
		refreshPending = false;
		if (!Audio218472_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218472_track_types, R.array.Audio218472_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a fresh launch has neither flag set, so the max age is 24*60*60*1000 =
				// 86,400,000 ms. With the info dialog restored it is 0.
				loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 24 * 60 * 60 * 1000L /*24 hours*/ : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the saved shuffle and repeat modes. It is shown straight away, without the
				// manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio218472/playlist_696827_647284_218472";
				expander = expander.withResources(this, R.array.Audio218472_track_files, R.array.Audio218472_track_titles, R.array.Audio218472_track_descriptions, R.array.Audio218472_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();

				this.playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// No saved state while the manager is busy means a new instance. The flags are
			// computed here because there are no saved values to restore.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio218472_track_types, R.array.Audio218472_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio218472_PlaylistManager.isExpanding(this)) {
				// The menu is not built yet in onCreate, so this usually only sets
				// startProgressWhenReady for onCreateOptionsMenu.
				showRefreshAction();
			}
		}

		// Hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Stores the request so the answer, which arrives later in onRequestPermissionsResult or
	 * onActivityResult, can still act on it. Types 1, 2 and 3 choose ringtone, notification and
	 * alarm sound, and double as the request code; position is the track position. Both are
	 * reset to -1 once the request ends, whether granted, declined or cancelled.
	 */
	private void ensureStoragePermission(int type, int position) {
		permissionRequestCode = type;
		permissionRequestPosition = position;
		// If the permission is already granted, the sound is applied right away and the pending
		// pair is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a dialog explains the request first. OK
			// asks for the permission with the stored type as request code; Cancel or back drops
			// the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Both buttons share this listener (see showConfirmDialog), so the default
						// branch is the Cancel button.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							// Prompt the user once explanation has been shown
								ActivityCompat.requestPermissions(Audio218472.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestPosition = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio218472.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Types other than 1 to 3 do nothing here but still clear the pending pair.
			switch (type) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRequestPosition = -1;
		}
	}

	/**
	 * Asks Audio218472_PlaylistManager to load the playlist JSON file, passing maxAgeMillis
	 * through unchanged. Callers pass 24 hours, or 0 when a track info dialog is being restored.
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.LOAD", null, this, Audio218472_PlaylistManager.class);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218472_playlist.json");
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Builds the info dialog's text and shows it. It may be called from a fetch callback, so the
	 * pending fields are cleared at once and the view work is posted to handler. Artist, album and
	 * year are always emptied here, so those sections stay hidden. removeDialog(3) drops the
	 * progress dialog so the next showDialog(3) builds a new one.
	 */
	void showTrackInfo(final AudioItem item, final TrackData trackData) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// 3 is the progress dialog, 2 the track info dialog
					removeDialog(3);
					// The comparison with TrackData.empty() is by reference, so only the shared
					// empty instance counts as no data.
					if (trackData != null && trackData != TrackData.empty()) {
						String sep = System.getProperty("line.separator");
						// Example: item title "Radio" and song title "Song" give "Radio", two line
						// separators, then "Song".
						if (trackData.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep + trackData.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Five lines: online or offline (any streamStatus other than 0 is online),
						// current and unique listeners, peak, max and bitrate.
						trackInfoShoutcast = (trackData.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
								getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, trackData.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, trackData.maxListeners) + sep +
								getString(R.string.metadata_bitrate, trackData.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null url that differs from lastHtml. While lastHtml is null, any
	 * non-null url counts as changed.
	 */
	private boolean isTrackInfoChanged(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * OK and Cancel share one click listener, so callers switch on the button id. The cancel
	 * listener covers back-press and tap-outside dismissal, which fire no button.
	 */
	private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(question);

		dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder.setOnCancelListener(cancelListener);

		dialogBuilder.create().show();
	}

	/**
	 * Null or empty messages are ignored. The single toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Pause shows only when playing is true and the service holds this playlist's tracks; play
	 * shows otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Compares playlists only, through isSameAs. It says nothing about whether playback is
	 * running, and is false whenever the service is unbound or there is no playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		} else {
			return playlist.isSameAs(audioService.getPlaylist());
		}
	}
	
	/**
	 * Used on API 23 and later when this app may not write system settings. OK opens the system
	 * write-settings screen for this package with request code 50. onActivityResult then continues
	 * with ensureStoragePermission. Cancel or dismissal clears the pending pair.
	 */
	private void ensureWriteSettings(int type, int position) {
		permissionRequestCode = type;
		permissionRequestPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Prompt the user
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quamefen.dangdutkoplofullalbum"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionRequestPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		});
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * With currentColor -1 the active colour comes from the toolbar theme attribute; otherwise
	 * currentColor is used as is. The inactive colour is the theme's secondary colour for that
	 * active colour. Play, pause, prev, next and the time and title texts take the active tint;
	 * shuffle and repeat take the inactive one until updateShuffleIcon or updateRepeatIcon retints
	 * them.
	 */
	private void applyToolbarColors(int currentColor) {
		if (currentColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = currentColor;
		}

		// Fallback for when the theme attribute does not resolve: both colours are the same.
		inactiveColor = activeColor;

		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

		ImageView button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist loaded, a valid index, not a live
	 * stream, and phone support when a ringtone is wanted. Each failure shows a long toast and
	 * stops. If all pass, SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type. getSoundTypeName throws for any type other than ringtone, notification
	 * or alarm.
	 */
	private void setAsSound(int index, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(index)) {
				selectedItem = playlist.getItem(index);
			}
			
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Below API 23 there is no runtime check for writing system settings, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Moves our playlist's cursor to index, then asks the adapter for that row to confirm it
	 * exists. If the row exists and a service is bound, the playlist goes to the service and a
	 * play intent carries the index. startService keeps the service running after this screen
	 * unbinds. Clearing titleView makes the next updateSeekBar reload the title from the service.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;

			// If the connection has not arrived yet, binding here lets onServiceConnected refresh
			// the seek bar. Otherwise it is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name;

		switch (soundType) {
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
	 * Also stores the text in statusText so it survives rotation. The title view is looked up
	 * lazily and cached.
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
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the track position and its group id is the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share). onContextItemSelected decodes both. An invalid
	 * position or no playlist gives an empty menu. The ringtone entry also needs phone support.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio218472_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Parent class names come from the activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return materialChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request 50 is the return from the write-settings screen. If writing is now allowed, the
	 * stored type and position go through ensureStoragePermission. If not, the pending pair is
	 * dropped. Other request codes only reach super, which is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean retry = false;

		// 50 is the write settings request
		if (requestCode == 50) {
			if (canWriteSettings()) {
				retry = true;
			} else {
				permissionRequestCode = -1;
				permissionRequestPosition = -1;
			}
		}

		if (retry) {
			if (permissionRequestCode != -1 && permissionRequestPosition != -1) {
				ensureStoragePermission(permissionRequestCode, permissionRequestPosition);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	
	/**
	 * Play hands our playlist and its current index (0 without a playlist) to the service and
	 * starts it with PLAYER_TYPE 0. Play, pause and stop do nothing while no service is bound.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, prev and next go to the service.
				// Otherwise only the local cursor moves and the list redraws; nothing starts
				// playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				// Two-way toggle between SEQUENTIAL and SHUFFLE. The toast text says the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a saved mode of
				// OFF becomes ONE_TRACK with the "repeating current song" toast.
				Playlist.RepeatMode mode = getRepeatMode();
				String message;
				switch (mode) {
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				default:
					mode = null;
					message = null;
					break;
				}

				if (mode != null) {
					setRepeatMode(mode, message);
				}
			}
		}
	}
	
	/**
	 * Item id -1 marks items not built from a track position, and they go to super. Otherwise the
	 * group id picks the action and the item id is the playlist position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = true;

		if (position == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				// Cases 1 to 3 first need write-settings access. Without it, ensureWriteSettings
				// runs and onActivityResult continues with the storage permission step.
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, position);
						} else {
							ensureWriteSettings(1, position);
						}
					}
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, position);
						} else {
							ensureWriteSettings(2, position);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, position);
						} else {
							ensureWriteSettings(3, position);
						}
					}
					break;
				case 4: // share
					if (shareMenuEnabled) {
						// Shares the track text as plain text through ACTION_SEND. It falls back
						// to a line built from the theme name when getListeningText returns an
						// empty string.
						Intent intent = null;
						String shareText;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								shareText = getListeningText(selectedItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Downloads only remote, non-live items. Start (11) passes autoplay true and queue
				// (12) passes false. Without a bound cache service, the same request goes as a
				// DOWNLOAD intent to AudioCacheService.
				case 11: // start download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // queue download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; otherwise nothing happens.
				case 13: // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Start playing and queue play both go through playTrackAt.
				case 14: // start playing
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // queue play
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service holds this playlist and position is its
				// current track. Other rows are left alone.
				case 16: // pause
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop playing
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current track of this playlist, the service seeks to 0 and the stored
				// progress is zeroed when the cache service is bound. For any other row only the
				// stored progress is reset, which needs the cache service. The list redraws only
				// when something changed.
				case 18: // reset position
					if (audioService != null && playlist != null) {
						boolean updated= false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}

							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								updated = true;
							}
						}

						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Records the item and shows progress dialog 3. onPrepareDialog then starts the
				// fetch, and showTrackInfo swaps the progress for dialog 2.
				case 6: // track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							boolean isShoutcastEnabled = selectedItem.type.isLiveStream();
							pendingTrackItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Deletes the cached file through the bound cache service, or sends it a DELETE
				// intent when it is not bound.
				case 19: // delete file
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.uri);
							} else {
								Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}

		return handled;
	}
	
	/**
	 * Managed dialogs are built once per id until removeDialog. Their per-show content is filled
	 * in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 3: // progress while getting track info
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so a later showDialog(3)
					// builds a new one and fetches again.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel clear showingTrackInfo, so saved state no longer marks the
					// dialog as open.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled, share is always shown in the action bar with the share icon.
		// Otherwise the item is removed.
		if (shareActionEnabled) {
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

		// The refresh item is kept only for expandable playlists. Progress requested before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Unbinding and receiver cleanup happen in onStop. Here the pending fetch is cancelled and the
	 * service reference dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	
	/**
	 * For share, the service's now-playing title plus the track uri (when the item allows showing
	 * it) is used while the service is prepared. Otherwise our current track's text is used, and
	 * if that is empty, a line with the theme name. Repeat items count as handled only when a
	 * playlist exists. Unhandled items go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String shareText;
		Intent intent;
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share:
			shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlayingText = audioService.getTrackTitle();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem audio = audioService.getCurrentItem();
				if (audio != null && audio.showUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += audio.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getListeningText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true;
			break;

		// Saves the scroll position and playback state first, then asks the manager to expand the
		// playlist again from the resource arrays.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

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

		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Keeps the list position and playback state in the activity's preferences, so
	 * refreshPlaylistView can scroll back later.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}
	
	/**
	 * Runs on every showDialog, unlike onCreateDialog. For id 2 each section (album, artist, year,
	 * stream status, description) shows its heading, rule and text only when its field is
	 * non-empty, and hides all three otherwise. For id 3 it starts the fetch that fits the pending
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Without a saved title the dialog shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}

					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}

					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}

					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text is laid out.
							// trackInfoScrollY is 0 for fresh info and the saved offset after
							// rotation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}

					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams are fetched with MediaCallback only when the uri differs from lastHtml;
			// otherwise the dialog shows at once without stream status. Assets use
			// AssetMetadataFetcher on an asset file descriptor. Anything else uses
			// LocalMetadataTask on the uri.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isTrackInfoChanged(trackItem.uri)) {
						pendingTrackItem = trackItem;

						MediaCallback shoutcastTask = new MediaCallback(new MediaCallback.ItemLoadListener() {
							@Override
							public void onLoaded(TrackData trackData) {
								showTrackInfo(trackItem, trackData);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { trackItem.uri });
					} else {
						showTrackInfo(trackItem, TrackData.empty());
					}
				} else {
					pendingTrackItem = trackItem;

					// The fetched TrackInfo is not passed on. showTrackInfo gets
					// TrackData.empty(), so the dialog shows the item's own title and description.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(trackItem, TrackData.empty());
						}
					};

					if (trackItem.isAsset()) {
						AssetMetadataFetcher assetFetcher = new AssetMetadataFetcher(callback);
						trackInfoTask = assetFetcher;

						try {
							String path = trackItem.uri;
							// Before the list is back after a rotation, the manager's list gives the folder.
							Playlist list = (playlist != null) ? playlist : Audio218472_PlaylistManager.getCurrentPlaylist();
							String folder = (list != null) ? list.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3". A null
							// or empty folder opens "a.mp3".
							String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

							assetFetcher.execute(new AssetFileDescriptor[] { getAssets().openFd(fullPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, TrackData.empty());
									}
								});
							}
						}
					} else {
						LocalMetadataTask localTask = new LocalMetadataTask(callback);
						trackInfoTask = localTask;
						localTask.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// A null pending item, for example after a cancelled fetch, closes the progress
				// dialog instead of leaving it spinning.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Ticks the shuffle and repeat submenu entries that match the saved modes. Unknown repeat
	 * values tick "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parent = menu.findItem(R.id.shuffle_mode);
		if (parent != null) {
			SubMenu sub = parent.getSubMenu();
			if (sub != null) {
				int id;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		parent = menu.findItem(R.id.repeat_mode);
		if (parent != null) {
			SubMenu sub = parent.getSubMenu();
			if (sub != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * requestCode is the sound type 1 to 3 given to requestPermissions, and
     * permissionRequestPosition holds the track position. A denial, or an empty result from an
     * interrupted prompt, just drops the request. The pending pair is reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(
	int requestCode,
	String permissions[],
	int[] grantResults) {

	// Every request code other than 1 to 3 goes to super. Those three count as handled whether the
	// permission was granted or not.
	boolean handled = false;

	switch (requestCode) {
	case 1:
	    if (grantResults.length > 0) {
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    handled = true;
		    setAsSound(permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
		} else {
		    handled = true;
		}
	    } else {
		handled = true;
	    }
	    break;
	case 2:
	    if (grantResults.length > 0) {
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    handled = true;
		    setAsSound(permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
		} else {
		    handled = true;
		}
	    } else {
		handled = true;
	    }
	    break;
	case 3:
	    if (grantResults.length > 0) {
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    handled = true;
		    setAsSound(permissionRequestPosition, RingtoneManager.TYPE_ALARM);
		} else {
		    handled = true;
		}
	    } else {
		handled = true;
	    }
	    break;
	}

	if (!handled) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	permissionRequestCode = -1;
	permissionRequestPosition = -1;
    }

	
	/**
	 * Coming back from stopped, an expandable playlist is brought up to date from the manager's
	 * status: EXPANDED expands again, SAVED reloads with a 24-hour max age. Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio218472_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L /*24 hours*/);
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

	/**
	 * Records that a configuration change is keeping this instance's state. onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes the same keys onCreate reads. The dialog's scroll offset is stored only while the
	 * info dialog is showing; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService unless a bind is already under way. The three receivers are registered
	 * only when not yet registered, and onStop unregisters and nulls each. The final updateSeekBar
	 * usually finds no service on a first start; onServiceConnected refreshes the seek bar again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
	}
	
	/**
	 * Teardown order: stop blinking, publish the playlist to the manager for saving (unless it is
	 * already saving or expanding), cancel the cache task, unbind, then unregister receivers.
	 * Cached title and seek bar views are dropped so they are looked up again after a restart. Any
	 * refresh progress is collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The time blinks again once the screen is bound again.
		blinkTimer.stop();

		if (playlistExpandable && !Audio218472_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToService();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the control bar colour as it is. textColor goes to
	 * applyToolbarColors, where -1 means use the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int textColor) {
		if (background != -1) {
			toolbarColor = background;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Supplies the layout for AndromoActivity to install.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Publishes a playlist built from the expander (without the resource arrays) as the manager's
	 * current playlist. The arrays themselves travel as resource-id extras, and the manager is
	 * told to save the result to the JSON file after expanding. Refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218472_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio218472/playlist_696827_647284_218472";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		
		Audio218472_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218472_track_files);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218472_track_titles);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218472_track_descriptions);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218472_track_types);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218472_playlist.json");
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use, and afterwards only swaps its playlist. It then scrolls to
	 * the row saved under "listIndex" by savePlaylistState, defaulting to 0. A pending refresh
	 * starts track 0 when the service is stopped, or paused on a different set of tracks.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return; 
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218472));
		} else {
			TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (trackListAdapter != null) {
				trackListAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences playerSettings = getPreferences(MODE_PRIVATE);
		if (playerSettings != null) {
			int listIndex = playerSettings.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (refreshPending && playlist != null && audioService != null) {
			boolean isSameTracks = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSameTracks)) {
				playTrackAt(0);
			}

			refreshPending = false;
		}
	}

	/**
	 * The saved REPEAT_MODE wins and defaults to OFF. valueOf throws if the stored name is not a
	 * RepeatMode constant. The playlist, service and OFF fallbacks apply only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences playerSettings = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (playerSettings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(playerSettings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences playerSettings = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (playerSettings != null) {
			mode = Playlist.ShuffleMode.valueOf(playerSettings.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, along with the
	 * playlist's playback state and current index when a playlist exists. commit writes
	 * synchronously, so the values are on disk before the screen goes away.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences playerSettings = getPreferences(MODE_PRIVATE);
			if (playerSettings != null) {
				SharedPreferences.Editor editor = playerSettings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot because the SAVE intent carries only the
	 * file name.
	 */
	private void savePlaylistToService() {
		Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.action.SAVE", null, this, Audio218472_PlaylistManager.class);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218472_playlist.json");
		Audio218472_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expanding the refresh item's action view shows progress. If the menu is not built yet, the
	 * request is deferred through startProgressWhenReady.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current image. Every other mode resets the
	 * shuffle image and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on our playlist and on the service's playlist. The service's list is shuffled
	 * only when its order differs from ours after our shuffle, so a list shared by both, or one
	 * already in the same order, is shuffled once. The mode is saved as PLAYLIST_MODE, and the
	 * toast shows only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		updateShuffleIcon(mode);
		
		SharedPreferences playerSettings = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (playerSettings != null) {
			SharedPreferences.Editor editor = playerSettings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one image. ALL_TRACKS and ONE_TRACK take the active tint,
	 * and OFF and unknown modes the inactive one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and our playlist, updates the icon, and saves it as
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences playerSettings = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (playerSettings != null) {
			SharedPreferences.Editor editor = playerSettings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Looks the seek bar up again on each call and disables it unless the bound service holds this
	 * playlist. When the service is prepared, max is the duration, and a position or duration of
	 * -1 shows "0:00". While playing, a one-second progressUpdater loop is started. User drags
	 * seek the service only for this playlist, but the time text follows the thumb either way.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
		} else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

				if (titleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}

				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int trackDuration = audioService.getDuration();
				if (trackDuration != -1) {
					setTotalTimeText(TimeFormatter.format(trackDuration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			// Also brings the play and pause buttons in line with the service.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Builds the share text. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)",
	 * with the uri appended after a space when showUri allows. With no title the text is the uri
	 * alone, or empty. The result is always wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem selectedItem) {
		String title = "";
		if (selectedItem != null) {
			title = selectedItem.title;

			if (title != null && title.length() > 0) {
				String artist = selectedItem.artist;
				String album = selectedItem.album;
				String year = selectedItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAny = hasArtist || hasAlbum || hasYear;

				if (hasAny) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasAlbum) {
							title += album;

							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}

					title += ")";
				}

				String url = selectedItem.uri;
				if (selectedItem.showUri()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += url;
				}
			} else {
				String url = selectedItem.uri;
				if (url != null && url.length() > 0) {
					title = selectedItem.uri;
				} else {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}
	
	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when the cache service is bound and the file at its path for url exists on disk.
	 */
	private boolean isCachedFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track position when both playlists hold the same tracks.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist, nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				// If the service's list already matches ours, only the playback state is copied.
				// Otherwise the new list is used only when it holds the same tracks. The current
				// index is then carried over: the service's own index if it still points at its
				// current item, else a search of the new list by item and then by uri.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A different set of tracks leaves the service's playlist untouched.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audio = audioService.getCurrentItem();
						if (audio != null) {
							index = newPlaylist.indexOf(audio);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audio.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied onto the new list before it is handed
				// over.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
    * Defines callbacks for service binding, passed to bindService()
    */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef and refreshes the seek bar. A paused
        // service restarts the blink. An empty service gets our playlist. If it already holds the
        // same tracks, we adopt the service's instance so both share one cursor and the adapter
        // shows it. A pending refresh then starts track 0, and the shuffle and repeat icons are
        // redrawn.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// On connect, the cache service is switched to this screen's cache file.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("Audio218472_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// cacheStore is dropped with the connection.
			cacheStore = null;
		}
	};

	// Toggles the current time text on each tick while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until currentTimeView has been looked up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Receive updates from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts about another playlist are dropped, so this screen reacts only while the
		 * service holds its tracks.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				// Ignore action if we're not the selected audio item
				return;
			}

			if ("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.STATE");
				intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or not a PlaybackState name.
				// Preparing shows pause and resets the time. Playing refreshes the seek bar.
				// Paused starts blinking. Stopped resets the time and clears the title unless it
				// is null or no_track. The list redraws for every state.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					updatePlayPauseButtons(true);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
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

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText == null || statusText.equals(
							getString(R.string.no_track))) {
						// no-op
					} else {
						setTrackTitle("");
					}
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored while the seek bar is not looked up, for example after onStop.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped, any other incoming
				// text is shown as blank, unless the title is null or already no_track.
				String nowPlayingText = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText == null || statusText.equals(
								getString(R.string.no_track))) {
							// no-op
						} else {
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
				// no-op
			} else if ("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR".equals(action)) {
				// Error text replaces the track title; a missing message leaves the title alone.
				String message = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
    /**
     * Reposts itself every 1000 ms while the service plays. The loop ends when playback stops, the
     * service is gone or seekBar is null (after onStop). A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
	 * Receive updates from AudioCacheService. Currently not registered.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Receive updates from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither broadcast needs any handling here.
			if (!"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's broadcasts. LOADED and EXPANDED adopt the manager's current playlist
	 * with the saved modes, sync the service and redraw. LOADED also publishes the list back to
	 * the manager for saving. NOT_LOADED starts an expansion. EXPANDED and ERROR_EXPANDING hide
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it tests whether the service held
				// nothing or the previous list's tracks.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist)
				);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist preloadedPlaylist = Audio218472_PlaylistManager.getCurrentPlaylist();
				if (preloadedPlaylist != null) {
					playlist = preloadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistToService();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Once the service may hold the new list, the seek bar and the paused blink
					// are refreshed.
					updateSeekBar();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)
				);


				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio218472_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.quamefen.dangdutkoplofullalbum.Audio218472.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status name that is not a PlaylistStatus. Only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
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

	/**
	 * Reconciles the cache service's entries with the playlist and playback state off the UI
	 * thread, reading through activity, which must be set before execute. It returns whether
	 * anything changed, and onPostExecute redraws the list only for a true result from a task that
	 * was not cancelled. Each loop stops early once the task is cancelled.
	 */
	final class CacheStatusTask extends AsyncTask {
        Audio218472 activity;

		@Override
		protected final void onCancelled() {
			
		}

		@Override
		protected final Object doInBackground(Object... args) {
			boolean updated;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCache = CachePreferences.isKeepCacheEnabled();
				boolean shouldDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isServicePlaylistSameTracks = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands for the
					// current item, so the isSameAs check in the loop never matches it.
					AudioItem currentAudioItem = isServicePlaylistSameTracks ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					updated = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isActive = item.isSameAs(currentAudioItem);
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// Example: a downloaded entry with keepCache off is marked not
								// downloaded. With keepCache on it stays downloaded only while its
								// file still exists.
								if (cacheItem.downloaded && !(keepCache && activity.isCachedFileAvailable(url))) {
									activity.audioCacheService.setDownloaded(url, false);
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued remote non-live items start
								// downloading. Otherwise an entry marked playing or streaming that
								// is not the active item is set to STOPPED.
								if (shouldDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isServicePlaylistSameTracks || !isActive)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The active item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (isServicePlaylistSameTracks && isActive) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flags are checked.
					int n = activity.playlist.size();
					updated = false;
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).downloaded
									&& !(keepCache && activity.isCachedFileAvailable(url))) {
								activity.audioCacheService.setDownloaded(url, false);
								updated = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				updated = false;
			}
			return Boolean.valueOf(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// Skips the redraw if the task was cancelled, for example by onStop, or if the list
			// view is gone.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
}
