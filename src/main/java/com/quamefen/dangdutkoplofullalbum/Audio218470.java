/*
 * Runs an audio screen that lists a playlist's tracks in a RecyclerView and drives a bound
 * AudioService, keeping the local Playlist and the service's playlist in step. At creation the
 * playlist is either built at once from array resources or requested from the playlist manager
 * service, whose LOADED, NOT_LOADED, EXPANDED and ERROR broadcasts then install it or trigger an
 * expansion. Playback state, position and now-playing text come back from the service as
 * broadcasts, and shuffle and repeat modes live in shared preferences and are pushed to both
 * playlists and to the indicator icons. Row context-menu actions are routed by group id to a track
 * info dialog, ringtone, notification and alarm setting behind a write-settings then storage
 * permission chain, sharing, and cache downloads. onStart binds the service and registers the
 * receivers, and onStop undoes both, so broadcasts are handled only between those two calls.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, track-selection and context-menu listener; setupList passes this
 * three times to the TrackListAdapter, and onCreate attaches it to each media control button.
 */
public class Audio218470 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener, TrackListAdapter.OnContextMenuListener
{
   /**
    * Builds the share text as title followed by the non-empty parts among artist, album and year,
    * comma-joined in parentheses. For example title "A", album "B", no artist and year "1999"
    * gives "A (B, 1999)". A null item or an item with no title and no URI still goes through the
    * listening_to format, with an empty argument.
    */
   private String getNowPlayingText(AudioItem item)
   {
   	String trackText = "";

   	if (item != null)
   	{
   		if ((item.title != null) && (item.title.length() > 0))
   		{
   			String artist = item.artist;
   			String album = item.album;
   			String year = item.year;
   			boolean hasArtist = ((artist != null) && (artist.length() > 0));
   			boolean hasAlbum = ((album != null) && (album.length() > 0));
   			boolean hasYear = ((year != null) && (year.length() > 0));

   			trackText = item.title;

   			// The bracket is opened only when at least one of the three parts is present, so a
   			// bare title gets no empty "()".
   			if (hasArtist || hasAlbum || hasYear)
   			{
   				trackText += " (";

   				if (hasArtist)
   				{
   					trackText += artist;

   					if (hasAlbum)
   						trackText += ", " + album;

   					if (hasYear)
   						trackText += ", " + year;
   				}
   				else if (hasAlbum)
   				{
   					trackText += album;

   					if (hasYear)
   						trackText += ", " + year;
   				}
   				else if (hasYear)
   					trackText += year;

   				trackText += ")";
   			}
   			// The URI is appended only on the titled path; an untitled item already uses the URI
   			// as its whole text.
   			if (item.showUri())
   			{
   				if (trackText.length() > 0)
   					trackText += " ";

   				trackText += item.uri;
   			}
   		}
   		else if ((item.uri != null) && (item.uri.length() > 0))
   		{
   			trackText = item.uri;
   		}
   	}

   	return getString(R.string.listening_to, trackText);
   }

   /**
    * Records the action and row in the pending fields first, because the rationale dialog and
    * onRequestPermissionsResult run later and read them from there. The same requestCode is used
    * as the permission request code, so onRequestPermissionsResult's cases 1 to 3 line up with it.
    * When storage permission is already granted the item is set at once and the pending fields are
    * cleared.
    */
   private void checkPermissionAndSet(final int requestCode, final int index)
   {
   	pendingRequestCode = requestCode;
   	pendingItemIndex = index;

   	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
           PackageManager.PERMISSION_GRANTED)
   	{
       // Should we show an explanation?
       if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
       {
       	String message = getString(R.string.file_save_permission_request);
       	// The rationale dialog uses one listener for both buttons, so this switch tells OK from
       	// Cancel by the button id.
       	showPermissionDialog(message, new DialogInterface.OnClickListener()
       	{
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
	                // Only the positive button asks the system for the permission; it reads
	                // pendingRequestCode, which holds the requestCode stored above.
	                case DialogInterface.BUTTON_POSITIVE:
	                	// Prompt the user once explanation has been shown
	                	ActivityCompat.requestPermissions(Audio218470.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
	                	break;
                	default:
                		// Any other button drops the pending action so a later permission result
                		// cannot act on a stale row.
                		pendingRequestCode = -1;
                		pendingItemIndex = -1;
           				break;
                }
            }
        },
       	new DialogInterface.OnCancelListener()
       	{
				public void onCancel(DialogInterface dialog)
				{
					// Dismissing the dialog without a button also clears the pending action, the
					// same as Cancel.
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
       	});
       }
       else
       {
           // No explanation needed, we can request the permission.
           ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
       }
   	}
   	else
   	{
   		// Set the ringtone/notification sound/alarm sound
   		switch (requestCode)
   		{
   			// Codes 1, 2 and 3 are the context menu groups for ringtone, notification sound and
   			// alarm sound.
   			case 1:
   				setItemAs(index, RingtoneManager.TYPE_RINGTONE);
   				break;
   			case 2:
   				setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
   				break;
   			case 3:
   				setItemAs(index, RingtoneManager.TYPE_ALARM);
   				break;
   		}

   		// Minus one in both fields means nothing is pending; onActivityResult checks for exactly
   		// that.
   		pendingRequestCode = -1;
   		pendingItemIndex = -1;
   	}
   }

   /**
    * Sends a LOAD request for the playlist file to the playlist manager service; the outcome
    * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    * onCreate passes 0 when a track info dialog was shown before, otherwise 24 hours; onRestart
    * passes 24 hours.
    */
   private void startPlaylistLoad(long maxAgeMillis)
   {
   	Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.action.LOAD", null, this, Audio218470_PlaylistManager.class);
   	intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218470_playlist.json");
   	intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
   	startService(intent);
   }

    /**
     * Receives the result of a metadata task, possibly off the UI thread. The task and pending
     * item are cleared first so the state no longer shows a fetch in progress, then the UI work is
     * posted: the progress dialog 3 is removed, the trackInfo fields are filled, and dialog 2 is
     * shown, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackData data)
    {
    	metadataTask = null;
    	pendingTrackInfoItem = null;

	    if (handler != null)
	    {
		    // The URI is captured into a final local so the posted Runnable can use it.
		    final String htmlUrl = item.uri;

		    // Must run this on the UI thread
		    handler.post(new Runnable()
		    {
			    public void run()
			    {
				    // removeDialog drops the cached progress dialog, so the next showDialog(3)
				    // builds a new one through onCreateDialog.
				    removeDialog(3);

				    // The empty marker is compared by reference, so only that exact instance from
				    // TrackData.empty() counts as having no data.
				    if (data != null && data != TrackData.empty())
				    {
					    String newline = System.getProperty("line.separator");

					    // With a song title the dialog shows the item title, a blank line, then
					    // the song, for example "Radio" and "Song" give "Radio\n\nSong" on a Unix
					    // line separator.
					    if (data.getSongTitle().length() > 0)
						    trackInfoTitle = item.title + newline + newline + data.getSongTitle();
					    else
						    trackInfoTitle = item.title;
					    // Status reads online for any non-zero streamStatus, followed by current
					    // and unique listeners, peak, maximum and bitrate, one per line.
					    trackInfoShoutcast = (data.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								    getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newline +
								    getString(R.string.metadata_peak_listeners, data.peakListeners) + newline +
								    getString(R.string.metadata_max_listeners, data.maxListeners) + newline +
								    getString(R.string.metadata_bitrate, data.bitrate);
				    }
				    else
				    {
					    trackInfoTitle = item.title;
					    trackInfoShoutcast = "";
				    }

				    // Artist, album and year are always blanked here, so onPrepareDialog hides
				    // those three sections for every result shown through this method.
				    trackInfoArtist = "";
				    trackInfoAlbum = "";
				    trackInfoYear = "";
				    trackInfoDescription = item.description;
				    // A new result starts scrolled to the top; onSaveInstanceState records the
				    // live scroll offset so a rotation keeps it.
				    trackInfoScrollY = 0;

				    // Set before showDialog because onPrepareDialog fills the views only when this
				    // flag is true.
				    showingTrackInfo = true;

				    showDialog(2);

				    isNewHtml(htmlUrl);
				}
			});
    	}
    }

   /**
    * SHUFFLE keeps whatever drawable is showing and paints it in highlightColor; SEQUENTIAL and
    * any other mode restore the shuffle icon in the plainer tintColor. Both colors come from
    * applyTheme.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
   	ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

   	if (shuffleIndicator != null)
   	{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
   	}
   }

   /**
    * Applies a shuffle mode to the local playlist, shuffling it when turned on, then to the
    * service's playlist, redraws the list and indicator, stores the mode and shows the toast. The
    * stored name under PLAYLIST_MODE is what getShuffleMode reads later, so preferences, not the
    * playlists, are the source of the mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
   {
  	 // Get and set the playlist mode
   	if (playlist != null)
   	{
   		playlist.shuffleMode = shuffleMode;
   		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
   			playlist.shuffle();
   	}

   	Playlist servicePlaylist = null;
	   if (audioService != null)
		   servicePlaylist = audioService.getPlaylist();

	   if (servicePlaylist != null)
   	{
   		servicePlaylist.shuffleMode = shuffleMode;

   		// The service list is shuffled again only when turning shuffle on and either there is no
   		// local list or hasSameOrder reports that its order differs from the local one; turning
   		// shuffle off never reorders it here.
   		boolean reshuffle = false;

   		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
   		{
   			if (playlist != null)
   			{
   				if (!servicePlaylist.hasSameOrder(playlist))
   					reshuffle = true;
   			}
   			else
   				reshuffle = true;
   		}

   		if (reshuffle)
   			servicePlaylist.shuffle();
   	}

   	// Uses recyclerView as set in onCreate; notifyDataSetChanged redraws every row so the new
   	// order and highlight appear.
   	RecyclerView.Adapter adapter = recyclerView.getAdapter();
   	if (adapter != null)
   		adapter.notifyDataSetChanged();

		updateShuffleIndicator(shuffleMode);

		// This named preferences file is shared with setRepeatMode, getShuffleMode and
		// getRepeatMode, and the key names must match between writer and reader.
		SharedPreferences sharedPreferences = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a getShuffleMode call right after already sees
				// the new value.
				editor.commit();
			}
		}

   	// A null or empty toast text, as passed from the options menu, shows nothing.
   	if ((toast != null) && (toast.length() > 0))
   		showToast(toast);
   }

   /**
    * OFF shows the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in
    * highlightColor, ALL_TRACKS the plain icon in highlightColor, so the icon shape tells one from
    * all and the color tells on from off.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
   		switch (mode)
   		{
   			case OFF:
   				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
   				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
   				break;
   			case ONE_TRACK:
   				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
   				repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
   				break;
   			case ALL_TRACKS:
   				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
   				repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
   				repeatIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
   				break;
   			default:
   				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
   				repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
   				break;
   		}
   	}
	}

   /**
    * Sets repeat on the service first, then on the local playlist, then redraws the indicator and
    * stores the mode under REPEAT_MODE for getRepeatMode and onPrepareOptionsMenu to read back.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
   {
  	 // Set the repeat mode
   	if (audioService != null)
   		audioService.setRepeatMode(repeatMode);
   	if (playlist != null)
   		playlist.repeatMode = repeatMode;

   	updateRepeatIndicator(repeatMode);

   	SharedPreferences sharedPreferences = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

   	if ((toast != null) && (toast.length() > 0))
   		showToast(toast);
   }

   /**
    * Stores the pending action, then asks the user to grant the write-settings permission. OK
    * opens the system screen for this package with request code 50; onActivityResult picks that
    * code up and, if granted, resumes through checkPermissionAndSet, which then handles storage
    * permission.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int index)
   {
   	pendingRequestCode = requestCode;
   	pendingItemIndex = index;
   	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
   	{
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
            	case DialogInterface.BUTTON_POSITIVE:
            	{
           			// The system settings screen returns no data of its own; canWriteSettings is
           			// checked again in onActivityResult to learn the outcome.
           			Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
           			intent.setData(Uri.parse("package:com.quamefen.dangdutkoplofullalbum"));
           			startActivityForResult(intent, 50);
           			break;
            	}
            	default:
            		pendingRequestCode = -1;
            		pendingItemIndex = -1;
       				break;
            }
        }
    },
   	new DialogInterface.OnCancelListener()
   	{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
   	});
   }

   /**
    * One Toast is kept and its text replaced, so quick repeated shuffle or repeat taps update a
    * single message instead of queuing several.
    */
   private Toast toast = null;

   /**
    * Empty or null text is ignored; the Toast is made lazily on first use and then reused.
    */
   private void showToast(String text)
   {
   	if ((text != null) && (text.length() > 0))
   	{
      	if (toast == null)
      		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

   		if (toast != null)
   		{
   			toast.setText(text);
   			toast.show();
   		}
   	}
   }

   /**
    * A color of -1 means take the highlight from the toolbar theme attribute; any other value is
    * used as given. tintColor starts equal to the highlight and is replaced by a secondary color
    * derived from it when the toolbar theme resolves. Play, pause, prev, next and the time and
    * title texts get the highlight, the shuffle and repeat indicators the tint, until
    * updateShuffleIndicator or updateRepeatIndicator recolor them for their mode.
    */
   private void applyTheme(int color)
   {
		if (color == -1)
		{
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			// If the theme attribute does not resolve (0), highlightColor keeps its earlier value,
			// initially the field default.
			if (theme != 0)
				highlightColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			highlightColor = color;

		tintColor = highlightColor;

		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

  		if (theme != 0)
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), highlightColor);

  		ImageView imageView = (ImageView)findViewById(R.id.play);
   	if (imageView != null)
   		imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

   	imageView = (ImageView)findViewById(R.id.pause);
   	if (imageView != null)
   		imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

   	TextView textView = (TextView)findViewById(R.id.track_title);
   	if (textView != null)
   		textView.setTextColor(highlightColor);

   	textView = (TextView)findViewById(R.id.time_current);
   	if (textView != null)
   		textView.setTextColor(highlightColor);

   	imageView = (ImageView)findViewById(R.id.prev);
   	if (imageView != null)
   		imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

   	imageView = (ImageView)findViewById(R.id.next);
   	if (imageView != null)
   		imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

   	imageView = (ImageView)findViewById(R.id.indicator_shuffle);
   	if (imageView != null)
   		imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

   	textView = (TextView)findViewById(R.id.time_total);
   	if (textView != null)
   		textView.setTextColor(highlightColor);
   }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml, so a stream URL already
     * recorded as bad is not fetched again; null gives false.
     */
    private boolean isNewHtml(final String HTMLUrl)
    {
    	return ((HTMLUrl != null) && (!HTMLUrl.equals(lastBadHtml)));
    }

   /**
    * State of the track info dialog 2, filled by showTrackInfo, read by onPrepareDialog and
    * carried across rotation through onSaveInstanceState and onCreate.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   int trackInfoScrollY;

   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The row whose info is being fetched: set by the context menu, read by onPrepareDialog(3),
    * cleared when the fetch ends or is cancelled, and saved as a Parcelable while set.
    */
   AudioItem pendingTrackInfoItem;

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the row stored as listIndex by savePreferences in the activity's own preferences. With a
     * reload pending, a playlist and a bound service, playback may start at track 0.
     */
    void setupList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio218470));
			else
			{
				TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// getPreferences is private to this activity, unlike the named file used for shuffle
			// and repeat modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int viewIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(viewIndex);
			}

			// Start the first track if a reload was requested
			if (reloadPending && (playlist != null) && (audioService != null))
			{
				// isSameAs compares the tracks of the two lists, not their identity.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Java binds && tighter than ||, so this plays when the service is stopped, or
				// when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);

				// Cleared so only one playback start follows a single reload.
				reloadPending = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing is stored. Enum valueOf throws
	 * IllegalArgumentException for a name that is not a RepeatMode constant. The playlist, then
	 * the service, then OFF are consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPreferences = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPreferences = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

   /**
    * Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the playback state
    * name and current index when a playlist exists. Runs from onPause and before a refresh, and
    * writes nothing when there is no layout manager.
    */
   private void savePreferences()
   {
   	if (layoutManager != null)
   	{
   		int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
   		if (viewIndex == RecyclerView.NO_POSITION)
   			viewIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
   		if (preferences != null)
   		{
   			SharedPreferences.Editor editor = preferences.edit();
   			if (editor != null)
   			{
   				editor.putInt("listIndex", viewIndex);

   				if (playlist != null)
   				{
   					editor.putString("playerState", playlist.playbackState.name());
   					editor.putInt("currentTrack", playlist.getCurrentIndex());
   				}

   				editor.commit();
   			}
   		}
   	}
   }

   /**
    * One listener serves both buttons so callers switch on the button id; a back press or outside
    * tap goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
   	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Both fields are set together and reset together to -1; onActivityResult acts only when both
    * differ from -1.
    */
   private int pendingRequestCode = -1;
   private int pendingItemIndex = -1;

   /**
    * Resolved from AppColors in onCreate while still -1; used for the share fallback text.
    */
   int themeIndex = -1;

   /**
    * volatile so a value written on another thread is seen by isNewHtml on the UI thread; saved
    * and restored as LastBad7Html.
    */
   volatile String lastBadHtml;

   private Playlist playlist;
   /**
    * Replaced in onStart with the value from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * True when the track resources need the playlist manager to build the list; gates the load in
    * onCreate, the re-check in onRestart and the save in onStop, and survives rotation in the
    * saved state.
    */
   private boolean playlistExpandable;
   /**
    * Checked by setupList and the playback connection before starting track 0; each consumer
    * clears it.
    */
   private boolean reloadPending;

   /**
    * Set true when the activity hands over a non-configuration instance and false again in
    * onPause.
    */
   private boolean retainingInstance;

   /**
    * Static, so one checker is shared by every instance of this activity.
    */
   private static NavigationChecker navigationChecker = new NavigationChecker();

   // List view
   protected RecyclerView recyclerView;
   /**
    * Also read by setupList and savePreferences to restore and record the scroll position.
    */
   protected LinearLayoutManager layoutManager;

   // Services
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheStore cacheStore;

   // Service receivers
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested marks
    * that bindService was called, so onStart does not bind twice while a connection is still
    * pending. onStop unbinds when either is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Tracks the cache service connection the same way serviceBound tracks playback.
    */
   private boolean cacheBound = false;

   // List options menu items
   private MenuItem refreshItem;
   /**
    * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
    * starts it once the item is found, and the value survives rotation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
    */
   private boolean refreshNeeded;

   // Time views
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;

   // Playback views
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   // Playlist tasks
   MetadataTask metadataTask;
	private CacheSyncTask cacheSyncTask;

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, well within int range.
    */
   private static final int DETAILS_REFRESH_ON_ACTIVITY_START = (24 * 60 * 60 * 1000);  // 24 hours in milliseconds

   /**
    * The last text given to setTrackTitle; stop handling compares it with the no_track string to
    * decide whether to blank the title.
    */
   private String statusText;
   private static boolean enableReceivers = true;

	private int toolbarColor;
	/**
	 * Default colors used until applyTheme sets them from the theme or the toolbar swatch.
	 */
	private int highlightColor = 0xdfffffff;
   private int tintColor = 0xdfffffff;

	/**
	 * Each action flag is checked both when building the context menu and when handling the chosen
	 * item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * The runnable flips the current time view between visible and invisible on each tick while
	 * paused; callers that stop the timer force the view visible again so it does not stay hidden.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Built on the thread that creates the activity, so posted Runnables from metadata callbacks
	 * run there and may touch views.
	 */
	private final Handler handler = new Handler();
   /**
    * Reads the service position once a second and reschedules itself only while the service is
    * playing, so the loop ends on its own at pause or stop. A position of -1 shows "0:00".
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               if (position != -1)
               {
               	seekBar.setProgress(position);
               	setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * On connect it takes the service from the binder, refreshes the progress UI, starts blinking
    * if paused, then reconciles playlists. An empty service list receives the local one without
    * autoplay; a service list with the same tracks replaces the local object, so the activity and
    * adapter share the service's instance and its state. A different non-empty list is left
    * playing as is.
    */
   private ServiceConnection playbackConnection = new ServiceConnection()
   {
      @Override public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The binder holds a reference to the service; its get() result is cast to AudioService.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         updateProgressUi();

			// Blink the time while paused
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

         if (playlist != null)
         {
            if (audioService != null)
            {
               Playlist servicePlaylist = audioService.getPlaylist();

               if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
               }
               else
               {
               	// Sharing the service's object means later index and playback changes made by the
               	// service appear in the list without copying.
               	if (playlist.isSameAs(servicePlaylist))
               	{
               		playlist = servicePlaylist;
               		audioService.startIndex = 0;
                     audioService.setAutoPlay(false);

               		TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
               		if (adapter != null)
               			adapter.setPlaylist(servicePlaylist);
               	}
               }

               // Reload the list
               if (reloadPending)
               {
               	playTrack(0);

               	reloadPending = false;
               }
            }
         }

			// Indicators reflect the stored modes, not those of whichever playlist was adopted.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
       }

      @Override public final void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * When connected it switches the service to this screen's cache file; a disconnect also drops
    * cacheStore.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         cacheService.switchCache("Audio218470_cache.dat");
      }

      @Override public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         cacheStore = null;
      }
   };

   /**
    * The view is looked up once and then reused; setTotalTime and setTrackTitle follow the same
    * pattern.
    */
   private void setCurrentTime(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);

      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   private void setTotalTime(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);

      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   /**
    * statusText is recorded even when the title view cannot be found, so the saved state still
    * carries it.
    */
   private void setTrackTitle(String text)
   {
   	statusText = text;

      if (titleView == null)
         titleView = (TextView)findViewById(R.id.track_title);

      if (titleView != null)
         titleView.setText(text);
   }

   /**
    * Moves the local cursor to index, then, only if the adapter has an item there and the service
    * exists, gives the service this playlist and starts its play action with TRACK_INDEX. If not
    * yet bound, it binds with the same intent and the connection refreshes the UI; otherwise the
    * UI is refreshed directly.
    */
   private void playTrack(int index)
   {
   	if (playlist != null)
   		playlist.setCurrentIndex(index);

	   TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", index);

				startService(intent);

				// Clearing the cached title view makes updateProgressUi fetch the new track title
				// from the service, since it sets the title only when titleView is null.
				titleView = null;
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateProgressUi();
			}
		}
	}

	/**
	 * If the menu is not built yet the request is kept in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Always clears the deferred flag so a stopped refresh is not restarted when the menu is built
	 * later.
	 */
	void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each time because onStop clears it. The bar is enabled only when the
	 * service holds a playlist with the same tracks as this one. Once the service is prepared, the
	 * maximum, position, both time labels and the title are filled and the once-a-second updater
	 * is scheduled while playing.
	 */
	private void updateProgressUi()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
      	if ((audioService != null) && (isCurrentPlaylistPlaying()))
         {
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());

               // The title is fetched from the service only when no title view is cached, which
               // playTrack and onStop arrange by nulling it.
               if (titleView == null)
               	setTrackTitle(audioService.getTrackTitle());

               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }

               int duration = audioService.getDuration();
               if (duration != -1)
                  setTotalTime(TimeFormatter.format(duration));
               else
                  setTotalTime("0:00");

               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
               seekBar.setProgress(0);

            // Only user drags seek, and only while the service holds this playlist; the time label
            // follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser)
                  {
                     if (audioService != null)
                     {
	                     if (isCurrentPlaylistPlaying())
	                     	audioService.seekTo(progress);

	                     setCurrentTime(TimeFormatter.format(progress));
	                  }
                  }
               }

               @Override public void onStartTrackingTouch(SeekBar seekBar) { }
               @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
            seekBar.setEnabled(false);
      }
   }

	/**
	 * Answers whether the service holds a playlist with the same tracks as the local one, by
	 * isSameAs, not whether audio is currently playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean canPlay = (audioService != null) && (playlist != null);

		if (canPlay)
		{
	      Playlist servicePlaylist = audioService.getPlaylist();

	      canPlay = (playlist.isSameAs(servicePlaylist));
		}

		return canPlay;
	}

	/**
	 * Shows exactly one of play or pause; the playing flag is forced false when the service is on
	 * another playlist, so play appears there.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
         	playButton.setVisibility(View.GONE);
         else
         	playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
         	pauseButton.setVisibility(View.VISIBLE);
         else
         	pauseButton.setVisibility(View.GONE);
		}
	}

   @Override
   public final void onTrackSelected(int index)
   {
      // Negative indexes are ignored.
      if (index >= 0)
      {
   		playTrack(index);

   		getEventName();
   		getActivityTitleForAnalytics();
      }
   }

   /**
    * Runs one pass over the playlist off the UI thread, reconciling each cache entry with the
    * keep-cache and auto-download preferences and with what the service is playing. The activity
    * field must be assigned before execute, because doInBackground reads it. Returns whether any
    * entry changed so onPostExecute can redraw; onStop cancels the running task.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio218470 activity;

      @Override protected final Object doInBackground(Object[] params)
      {
         boolean updated;

         // Without a playlist or a cache service nothing is checked and false is returned.
         if ((activity.playlist != null) && (activity.cacheService != null))
         {
            boolean keepCached = CachePreferences.isKeepCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service is on another playlist, nowPlaying is compared with
               // AudioItem.empty(), and the status updates below are gated by playlistPlaying as
               // well.
               AudioItem nowPlayingItem = (playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

               int numItems = activity.playlist.size();
               updated = false;

               // The loop checks isCancelled on each row so cancel(true) from onStop ends it
               // early.
               for (int index = 0; (index < numItems) && (!isCancelled()); index++)
               {
                  AudioItem playlistItem = activity.playlist.getItem(index);

                  if (playlistItem != null)
                  {
                     String playlistUri = playlistItem.uri;

                     boolean nowPlaying = playlistItem.isSameAs(nowPlayingItem);

                     if (activity.cacheService.contains(playlistUri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(playlistUri);

                        // Drop cached entries that should not be kept or whose file is gone
                        if ((cacheItem.downloaded) && !(keepCached && activity.isCacheFilePresent(playlistUri)))
                        {
                           activity.cacheService.setDownloaded(playlistUri, false);
                           updated = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // With auto-download on, an entry still QUEUED is downloaded here. Live
                        // streams and uncacheable items are left alone.
                        if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                           if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                              activity.cacheService.download(playlistItem.uri, false, false);
                        }
                        else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playlistPlaying) || (!nowPlaying)))
                        {
                           activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
                           updated = true;
                        }
                     }

                     // The current row gets STREAMING or PLAYING while playing and PAUSED while
                     // paused; a stopped service leaves its status unchanged.
                     if ((playlistPlaying) && (nowPlaying))
                     {
                        // Update player
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.STREAMING);
                              updated = true;
                           }
                           else
                           {
                              activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.PLAYING);
                              updated = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setStatus(playlistUri, CacheItem.CacheState.PAUSED);
                           updated = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the service only the downloaded flags are reconciled, with the same
               // keep-cache test as above.
               int numItems = activity.playlist.size();
               updated = false;

               for (int index = 0; (index < numItems) && (!isCancelled()); index++)
               {
                  AudioItem playlistItem = activity.playlist.getItem(index);

                  if (playlistItem != null)
                  {
                     String playlistUri = playlistItem.uri;

                     if (activity.cacheService.contains(playlistUri) && activity.cacheService.getItem(playlistUri).downloaded && !(keepCached && activity.isCacheFilePresent(playlistUri)))
                     {
                        activity.cacheService.setDownloaded(playlistUri, false);
                        updated = true;
                     }
                  }
               }
            }
         }
         else
            updated = false;

         // AsyncTask is used raw here, so the result is boxed as an Object and cast back in
         // onPostExecute.
         return new Boolean(updated);
      }

      @Override protected final void onCancelled()
      {
      }

      /**
       * Runs on the UI thread; the list is redrawn only when something changed and the task was
       * not cancelled.
       */
      @Override protected final void onPostExecute(Object result)
      {
         Boolean updated = (Boolean)result;

         if (!isCancelled() && updated && (activity.recyclerView != null))
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Ignores every broadcast while the service holds a playlist with different tracks, so another
    * screen's playback does not change this UI.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isCurrentPlaylistPlaying())
         {
            if ("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED".equals(action))
            {
               // The state name must be an exact PlaybackState constant; Enum valueOf throws for
               // null or an unknown name.
               String stateName = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.STATE");
               intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);

               switch (AudioService.PlaybackState.valueOf(stateName))
               {
               	// Preparing already shows the pause button and resets position and time, before
               	// audio starts.
               	case Preparing:
               		if (audioService != null)
               			setTrackTitle(audioService.getTrackTitle());

     						updatePlayPauseButtons(true);
                  if (blinkTimer != null)
                  {
                  	if (currentTimeView != null)
                  	{
                  		blinkTimer.stop();
                  		currentTimeView.setVisibility(View.VISIBLE);
                  	}
                  }

                  if (seekBar != null)
                  	seekBar.setProgress(0);

               		setCurrentTime("0:00");
                     break;
      				// Playing goes through updateProgressUi so the seek bar range and the
      				// once-a-second updater are set up.
      				case Playing:
      					// Make sure the progress seek bar is set
      					updateProgressUi();

      					updatePlayPauseButtons(true);
                  if (blinkTimer != null)
                  {
                  	if (currentTimeView != null)
                  	{
                  		blinkTimer.stop();
                  		currentTimeView.setVisibility(View.VISIBLE);
                  	}
                  }
      					break;
                  // Paused starts the blinking of the current time; the other states stop it and
                  // leave the time visible.
                  case Paused:
      					updatePlayPauseButtons(false);
		               if (blinkTimer != null)
		                  blinkTimer.start();
                  	break;
                  // Stopped resets the bar and time and blanks the title, unless the title already
                  // reads no_track.
                  case Stopped:
                  	// Make sure the progress seek bar is reset
                  	if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);

                  	if (seekBar != null)
                     	seekBar.setProgress(0);

            			setCurrentTime("0:00");

     						updatePlayPauseButtons(false);
                  if (blinkTimer != null)
                  {
                  	if (currentTimeView != null)
                  	{
                  		blinkTimer.stop();
                  		currentTimeView.setVisibility(View.VISIBLE);
                  	}
                  }

      					if (statusText != null)
      					{
      						if (!statusText.equals(getString(R.string.no_track)))
      							setTrackTitle("");
      					}
      					break;
                  default:
                     break;
              }

               // Each state change redraws all rows so their playing markers follow the service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if (adapter != null)
               	adapter.notifyDataSetChanged();
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // A missing position extra is read as 0, which rewinds the bar and shows "0:00".
                  int position = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);

                  setCurrentTime(TimeFormatter.format(position));
               }
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	// Empty text becomes no_track. While the service is stopped, any other text is
            	// blanked unless the title currently reads no_track, for example "Song" arriving
            	// after a stop shows nothing.
            	String nowPlayingText = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.NOW_PLAYING_TEXT");

            	if (nowPlayingText == null || nowPlayingText.length() == 0)
            		nowPlayingText = getString(R.string.no_track);
            	else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            	{
            		if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            			nowPlayingText = "";
            	}

            	setTrackTitle(nowPlayingText);
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR".equals(action))
            {
               // Only a present error message replaces the title.
               String message = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");

               if (message != null)
               	setTrackTitle(message);
            }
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

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
   	@Override
   	public void onReceive(Context context, Intent intent)
   	{
   		String action = intent.getAction();

   		if ("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET".equals(action))
   		{
   		}
   		else if ("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR".equals(action))
   		{
   		}
   	}
   }

   /**
    * Receives playlist manager broadcasts. LOADED and EXPANDED both install the manager's current
    * playlist with the stored modes, sync it with the service, rebuild the list and indicators,
    * and hand it to the service when appropriate. NOT_LOADED starts an expansion, and an ERROR
    * with ERROR_EXPANDING ends the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
   	@Override
   	public void onReceive(Context context, Intent intent)
   	{
   		String action = intent.getAction();

   		if ("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
   		{
   			// Evaluated before the local playlist is replaced, so it compares the service list
   			// with the old local list: hand-over happens when the service has none or was on the
   			// same tracks.
   			boolean shouldReshuffle = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio218470_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylists runs after playlist is reassigned, so inside it the local
					// playlist and the source are the same list.
					syncPlaylists(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back through the manager; the resulting
					// PLAYLIST_SAVED broadcast is ignored.
					savePlaylist();

					if (shouldReshuffle)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the progress UI (e.g. total time)
					updateProgressUi();

					// Paused playback of this playlist resumes the time blink that onStop stopped.
					if (audioService != null && isCurrentPlaylistPlaying())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
   		else if ("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
   		{
            // Start expanding the playlist
   			expandPlaylist();
   		}
   		else if ("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
   		{
   			// Same hand-over test as for LOADED; no save is sent here because expandPlaylist asked
   			// the manager to save after expanding.
   			boolean reshuffle = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio218470_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylists(playlist);

					setupList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (reshuffle)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

   			// The refresh animation ends even when the manager returned no playlist.
   			stopRefreshAnimation();
   		}
   		else if ("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
   		{
   		}
   		else if ("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.ERROR".equals(action))
   		{
   			String message = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS");

   			if (message != null)
   			{
   				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
   				// an effect.
   				PlaylistStatus status = PlaylistStatus.valueOf(message);

   				switch (status)
   				{
   					case ERROR_EXPANDING:
   	            	stopRefreshAnimation();
   						break;
   					default:
   						break;
					}
   			}
   		}
   	}
   }

   /**
    * Builds an empty playlist with this screen's key and stored modes, installs it as the
    * manager's current playlist before sending the intent, and passes the resource ids of the
    * track files, titles, descriptions and types for expansion. SAVE_AFTER_EXPANDING asks the
    * manager to write the file; completion arrives as PLAYLIST_EXPANDED.
    */
   private void expandPlaylist()
   {
		Intent expanderIntent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio218470_PlaylistManager.class);

    	// Create a new empty playlist
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   	expander.key = "Audio218470/playlist_696827_647284_218470";
   	expander.source = Playlist.PlaylistSource.AUTOMATIC;
   	expander.shuffleMode = getShuffleMode();
   	expander.repeatMode = getRepeatMode();
   	expander.className = getClass().getName();

		Audio218470_PlaylistManager.setCurrentPlaylist(expander.build());

		expanderIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio218470_track_files);
		expanderIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio218470_track_titles);
		expanderIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio218470_track_descriptions);
		expanderIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio218470_track_types);
		expanderIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218470_playlist.json");
		expanderIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expanderIntent);

		// The refresh animation runs until an EXPANDED or ERROR_EXPANDING broadcast or onStop
		// stops it.
		startRefreshAnimation();
	}

   /**
    * The list to save is passed through the manager's static current playlist, which is set before
    * the intent is sent.
    */
   private void savePlaylist()
   {
		Intent playlistIntent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.action.SAVE", null, this, Audio218470_PlaylistManager.class);
		playlistIntent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio218470_playlist.json");

		Audio218470_PlaylistManager.setCurrentPlaylist(playlist);

   	startService(playlistIntent);
	}

	/**
	 * Hands sourcePlaylist to the service and, when the service already has a list that does not
	 * match the local one, carries over the track the service is on. That happens only if both
	 * lists hold the same tracks; otherwise the method returns and the service keeps its own list.
	 * The position comes from the service's index if it points at the item the service is playing,
	 * else from looking that item up in the source, first as an item and then by URI.
	 */
	private void syncPlaylists(Playlist sourcePlaylist)
	{
		if ((audioService != null) && (sourcePlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.init();

				if (!servicePlaylist.matches(playlist))
				{
					// Only carry over the current track if both lists hold the same tracks
					if (!servicePlaylist.isSameAs(sourcePlaylist))
						return;

					// For example an index of -1 with the playing item at source index 4 gives 4
					// from the lookup.
					int currentPosition = servicePlaylist.getCurrentIndex();

					if ((currentPosition == -1) || (!AudioItem.isSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem())))
					{
						AudioItem nowPlaying = audioService.getCurrentItem();

						if (nowPlaying != null)
						{
							currentPosition = sourcePlaylist.indexOf(nowPlaying);
							if (currentPosition == -1)
								currentPosition = sourcePlaylist.indexOfUri(nowPlaying.uri);
						}
						else
							currentPosition = -1;
					}

					// An index not valid for the source, such as -1 from both lookups, leaves the
					// source's current index unchanged.
					if (sourcePlaylist.isValidIndex(currentPosition))
						sourcePlaylist.setCurrentIndex(currentPosition);
				}

				// Set the current player state
				sourcePlaylist.playbackState = audioService.getPlaybackState();
			}

			// startIndex is reset to 0 with each hand-over, as elsewhere in this activity.
			audioService.setPlaylist(sourcePlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a cache service or with a null or empty URI; otherwise whether the service's
	 * cache path for the URI exists as a file.
	 */
	private boolean isCacheFilePresent(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
	}

   /**
    * Handles the return from the write-settings screen (code 50). If the permission is now granted
    * and an action is pending, checkPermissionAndSet continues with the storage permission; if
    * not, the pending action is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
   	if (requestCode == 50)
   	{
   		// Check permission first
   		if (canWriteSettings())
   		{
   			if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
   			{
   				checkPermissionAndSet(pendingRequestCode, pendingItemIndex);
   			}
   		}
   		else
   		{
   			pendingRequestCode = -1;
   			pendingItemIndex = -1;
   		}
   	}

   	super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Before Android M no runtime check exists, so true is returned; from M on it asks
    * Settings.System.canWrite.
    */
   private boolean canWriteSettings()
   {
   	return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
   }

   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio218470_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      return navigationChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Play gives the service this playlist and plays its current index. Pause and stop forward to
    * the service. Prev and next go to the service only when it holds this playlist; otherwise they
    * just move the local cursor and redraw. Shuffle toggles and repeat cycles through its three
    * modes.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int buttonId = view.getId();
         if (buttonId == R.id.play)
         {
         	if (audioService != null)
         	{
         		audioService.setPlaylist(playlist);
         		audioService.startIndex = 0;

   					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
   					// With no playlist the index sent is 0.
   					intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
   					startService(intent);

   					getEventName();
   					getActivityTitleForAnalytics();
         	}
         }
         else if (buttonId == R.id.pause)
         {
             // Pause playing
          if (audioService != null)
             startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         else if (buttonId == R.id.stop)
         {
             // Stop playing
          if (audioService != null)
             startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         else if (buttonId == R.id.prev)
         {
            if (isCurrentPlaylistPlaying())
            {
               // Play the previous track
         		startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               // Moving the local cursor starts no playback; the new position is used by the next
               // play tap.
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               	adapter.notifyDataSetChanged();
            }
            else
      			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (buttonId == R.id.next)
         {
            if (isCurrentPlaylistPlaying())
            {
               // Play the next track
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceType.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               	adapter.notifyDataSetChanged();
            }
            else
      			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else if (buttonId == R.id.indicator_shuffle)
				{
					// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
   			else if (buttonId == R.id.indicator_repeat)
				{
					// OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF, each
					// with its own toast.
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
				}
      }
   }

   /**
    * The item id carries the track position and the group id carries the action. The groups match
    * onCreateContextMenu: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Groups 11 to 19 are
    * cache and playback actions. Unknown groups are passed to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Any item with an id other than -1 starts as handled; the default branch clears that so
      // super receives unknown groups.
      boolean handled = false;

      int position = item.getItemId();

      if (position != -1)
      {
         handled = true;

         int group = item.getGroupId();

         switch (group)
         {
            // Shows the progress dialog 3; onPrepareDialog(3) then starts the fetch for
            // pendingTrackInfoItem.
            case 6:
               // Track info
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);

                  if (audioItem != null)
                  {
                     audioItem.type.isLiveStream();
                     pendingTrackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               break;
            // Write-settings permission is asked for first; checkPermissionAndSet then handles
            // storage permission and sets the ringtone. Groups 2 and 3 follow the same chain with
            // their own codes.
            case 1:
            	if (ringtoneEnabled)
            	{
            		if (canWriteSettings())
            		{
            			checkPermissionAndSet(1, position);
            		}
            		else
            		{
            			requestWriteSettingsPermission(1, position);
            		}
            	}
            	break;
            case 2:
            	if (notificationEnabled)
            	{
            		if (canWriteSettings())
            		{
            			checkPermissionAndSet(2, position);
            		}
            		else
            		{
            			requestWriteSettingsPermission(2, position);
            		}
            	}
            	break;
            case 3:
            	if (alarmEnabled)
            	{
            		if (canWriteSettings())
            		{
            			checkPermissionAndSet(3, position);
            		}
            		else
            		{
            			requestWriteSettingsPermission(3, position);
            		}
            	}
            	break;
            // The share text comes from getNowPlayingText for the chosen row, and is sent as plain
            // text through a chooser-free ACTION_SEND.
            case 4:
            	if (shareEnabled)
            	{
               	Intent intent = null;

            		if (playlist != null)
            		{
            			AudioItem audioItem = playlist.getItem(position);
            			if (audioItem != null)
            			{
            				String trackText = getNowPlayingText(audioItem);

            				if (trackText.length() == 0)
            					trackText = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));

            				intent = new Intent(Intent.ACTION_SEND);
        						intent.setType("text/plain");
        						intent.putExtra(Intent.EXTRA_TEXT, trackText);
            			}
            			else
            				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            		}
            		else
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            		if (intent != null)
            			startActivity(intent);
            	}
            	break;
            // Only remote, non-live items can be cached. The bound cache service is used when
            // present; otherwise a DOWNLOAD intent starts the service with the URI and AUTOPLAY
            // true.
            case 11:
					// Download to the cache and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true);
							else
							{
								Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
            // Same as group 11 but with AUTOPLAY false, so the file is only cached.
            case 12:
					// Download to the cache only
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, false);
							else
							{
								Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}

					break;
				// Groups 14 and 15 both play the chosen row.
				case 14:
				case 15:
					{
						playTrack(position);

						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				// Pauses only when the row is the current track of the playlist the service holds;
				// other rows are left alone.
				case 16:
					if ((audioService != null) && (playlist != null))
					{
						if (isCurrentPlaylistPlaying() && (playlist.isCurrentIndex(position)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}

					break;
				// Stops under the same condition as the pause action above.
				case 17:
					if ((audioService != null) && (playlist != null))
					{
						if (isCurrentPlaylistPlaying() && (playlist.isCurrentIndex(position)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}

					break;
				// For the current track the player seeks to 0 and the cached progress is reset;
				// for any other row only the cached progress is reset, which needs the cache
				// service.
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean updated = false;
						if (isCurrentPlaylistPlaying() && (playlist.isCurrentIndex(position)))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(position), 0);

							updated = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				// Deletes through the bound service or, without it, through a DELETE intent to the
				// cache service.
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}

					break;
            default:
               handled = false;
         }
      }

      // Reached only for items the switch did not take, so the result is super's answer.
      if (!handled)
         handled |= super.onContextItemSelected(item);

      return handled;
   }

   /**
    * Inflates the media controls, wires their buttons, sets up the list, restores dialog and
    * status state from a bundle, then gets the playlist. If the playlist manager is not already
    * loading, an expandable playlist is loaded through the manager and a plain one is built here
    * from resources. Volume keys, the ad, rotation and theme are set last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Set the toolbar
      setToolbarTitle(R.string.Audio218470_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its layout instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);

			// If inflation yields nothing the stub is hidden so no empty space stays in the
			// layout.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Media controls view
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      	playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      	pauseButton.setOnClickListener(this);

      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null)
      	button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.next);
      if (button != null)
      	button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null)
      	button.setOnClickListener(this);

      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null)
      	button.setOnClickListener(this);

      // Set up the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// setHasFixedSize lets the RecyclerView skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

      if (themeIndex == -1)
         themeIndex = AppColors.getThemeIndex(this);

		// Marks that a track info dialog or fetch was active before recreation; it changes the
		// load age below.
		boolean dialogPreviouslyShown = false;
		if (savedInstanceState != null)
      {
   		// Check for displayed dialogs
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
   		// The key LastBad7Html must stay equal to the one written in onSaveInstanceState.
   		lastBadHtml = savedInstanceState.getString("LastBad7Html");

   		pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
   		dialogPreviouslyShown = (pendingTrackInfoItem != null) || showingTrackInfo;

   		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
   		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
   		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
   		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
   		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
   		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
   		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Set the status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
   		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
   		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

   	// Load the playlist unless the playlist manager is already loading it
		reloadPending = false;
   	// When the manager is already loading, the playlist will arrive by broadcast instead, so
   	// nothing is started here.
   	if (!Audio218470_PlaylistManager.isLoading(this))
   	{
   		playlistExpandable = Playlist.isExpandable(this, R.array.Audio218470_track_types, R.array.Audio218470_track_files);
   		if (playlistExpandable)
   		{
   			refreshNeeded = true;

      		// For example a fresh start gives 86,400,000 ms, while a restart with the track info
      		// dialog showing gives 0.
      		long maxAge = (((!showingTrackInfo) && (!dialogPreviouslyShown)) ? DETAILS_REFRESH_ON_ACTIVITY_START : 0);

   			startPlaylistLoad(maxAge);
   		}
   		else
   		{
      		// Non-expandable tracks are built directly from the four resource arrays, so the list
      		// appears without any broadcast.
      		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      		expander.key = "Audio218470/playlist_696827_647284_218470";

				expander = expander.withResources(this, R.array.Audio218470_track_files, R.array.Audio218470_track_titles, R.array.Audio218470_track_descriptions, R.array.Audio218470_track_types);

      		expander.source = Playlist.PlaylistSource.AUTOMATIC;
      		expander.shuffleMode = getShuffleMode();
      		expander.repeatMode = getRepeatMode();
      		expander.className = getClass().getName();

      		playlist = expander.build();

   			setupList();
   		}
   	}
   	else
   	{
   		// A fresh start recomputes expandability; after recreation the saved value is kept.
   		if (savedInstanceState == null)
   		{
   			playlistExpandable = Playlist.isExpandable(this, R.array.Audio218470_track_types, R.array.Audio218470_track_files);
     			refreshNeeded = playlistExpandable;
   		}

   		// An expansion already running keeps the refresh animation going on the recreated screen.
   		if (Audio218470_PlaylistManager.isExpanding(this))
   		{
   			startRefreshAnimation();
   		}
   	}

   	// Set up to change the music volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load the ad into the content layout
      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read from the default display of the window service.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyTheme take the toolbar theme's color; onToolbarSwatchReady may apply a
		// swatch color later.
		applyTheme(-1);
   }

   /**
    * Sets the track at index as ringtone, notification or alarm sound by starting
    * SetRingtoneService with the item, the playlist folder and the type. It requires mounted
    * external storage, a valid index, a non-live item and, for ringtones, telephony; each failure
    * shows its own toast.
    */
   private void setItemAs(int index, int type)
   {
		String toastText = null;

   	// Check the external storage status
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
	   	// Check the playlist and index
	   	if (playlist != null)
	   	{
	   		AudioItem item = null;

	   		if (playlist.isValidIndex(index))
	   			item = playlist.getItem(index);

	   		if (item != null)
	   		{
	   			if (!item.type.isLiveStream())
	   			{
	   				// Check for telephony if setting a ringtone
	   				boolean telephony = (type != RingtoneManager.TYPE_RINGTONE || hasTelephony());
	   				if (telephony)
	   				{
		   				Intent intent = new Intent(this, SetRingtoneService.class);
		   				intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM", item);
		   				intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		   				intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE", type);
		   				startService(intent);
	   				}
	   				else
	   				{
	   					if (type == RingtoneManager.TYPE_RINGTONE)
	   					{
	   						// Show a notice that ringtones can't be set on WiFi-only devices
		   					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	   					}
	   				}
	   			}
	   			else
	   			{
	   				// getTypeLabel names the sound type, for example "ringtone", inside the
	   				// live-stream message.
	   				toastText = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
	   			}
	   		}
	   		else
	   			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	   	}
	   	else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			toastText = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

		if (toastText != null)
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
   }

	/**
	 * True when no TelephonyManager is available or when its phone type is anything but NONE.
	 */
	private boolean hasTelephony()
	{
		// Check the telephony manager if available
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps the three RingtoneManager types to labels; any other type throws
	 * IllegalArgumentException, and callers pass only these three.
	 */
	private String getTypeLabel(int type)
	{
		String label;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

   /**
    * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog; OK and cancel
    * both clear showingTrackInfo so it is not reopened after rotation. Dialog 3 is the
    * indeterminate progress shown while metadata loads; cancelling it cancels the task and removes
    * the dialog.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
   	Dialog dialog;

      switch (id)
      {
         case 2:
            // Track Info dialog
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            // The view is inflated with no parent because the dialog owns it.
            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
         	new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
               	showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
            break;
         case 3:
            {
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	dialog = progressDialog;
            	progressDialog.setMessage(getString(R.string.getting_track_info));
            	progressDialog.setIndeterminate(true);
            	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            	{
						public void onCancel(DialogInterface dialog)
						{
       					if (metadataTask != null)
       					{
       						// Cancel the in-progress AsyncTask
       						metadataTask.cancel(true);
       						metadataTask = null;
       						pendingTrackInfoItem = null;

       						removeDialog(3);
								}
       				}
            	});
            }
            break;
         default:
         	dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Share is shown as an action with its icon or removed, and refresh is kept only when
    * refreshNeeded, picking up any animation requested before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			// Keeping refreshItem lets startRefreshAnimation and stopRefreshAnimation find the
			// item later.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Initialize the menu
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels any running metadata fetch so its callback does not show a dialog on a destroyed
    * activity.
    */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      if (metadataTask != null)
      {
      	metadataTask.cancel(true);
      	metadataTask = null;
      }

      pendingTrackInfoItem = null;

      audioService = null;
   }

   /**
    * Share builds its text and starts ACTION_SEND, stop forwards to the service, refresh stores
    * the scroll position then re-expands, and the mode submenu items apply a mode. The shuffle
    * items leave handled false, so super also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      switch (item.getItemId())
      {
         case R.id.share:
            {
               String trackText = "";

               // The text prefers the service's now-playing text, plus the URI for remote items.
               // Without a prepared service it uses the local current item. If both give nothing,
               // the theme's name fills in.
               if ((audioService != null) && (audioService.isPrepared()))
               {
		               String trackName = audioService.getTrackTitle();
		               if (trackName != null)
		               {
		            	   // The service's no_track text does not count as a track name.
		            	   if ((trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track))))
		            	   {
		            		   trackText = getString(R.string.listening_to, trackName);
		            	   }
		               }

		               AudioItem audioItem = audioService.getCurrentItem();
		               if ((audioItem != null) && (audioItem.showUri()))
		               {
		            	   if (trackText.length() > 0)
		            		   trackText += " ";

		            	   trackText += audioItem.uri;
		               }
		            }
		            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		            {
		               AudioItem audioItem = playlist.getCurrentItem();

		               // Without a prepared service the local current item is described, only when
		               // the playlist has a current index.
		               trackText = getNowPlayingText(audioItem);
		            }

		            if (trackText.length() == 0)
		            	trackText = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, trackText);
					startActivity(intent);

	               handled = true;
               }

            break;

         case R.id.stop:
    					// Stop playing
    				if (audioService != null)
    					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            handled = true;
            break;
         case R.id.refresh:
            {
					savePreferences();
					expandPlaylist();

					getEventName();
					getActivityTitleForAnalytics();

            	handled = true;
            }
            break;

         case R.id.shuffle_mode_on:
        	 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
        	 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

   		case R.id.repeat_mode_off:
   			// Repeat items take effect only with a playlist, unlike the shuffle items above.
   			if (playlist != null)
   			{
   				setRepeatMode(Playlist.RepeatMode.OFF, null);
   				handled = true;
   			}

   			break;
   		case R.id.repeat_mode_single:
   			if (playlist != null)
   			{
   				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
   				handled = true;
   			}

   			break;
   		case R.id.repeat_mode_all:
   			if (playlist != null)
   			{
   				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
   				handled = true;
   			}

   			break;

         // This item shows a no-current-track message in every case.
         case R.id.goto_current_track:
   			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   			handled = true;
         	break;

         default:
         	// Do nothing
      }

      return (handled ? handled : super.onOptionsItemSelected(item));
   }

   @Override
   protected void onPause()
   {
      super.onPause();

		// Saved here so scroll position and playback cursor survive leaving the screen.
		savePreferences();

		retainingInstance = false;
   }

   /**
    * For dialog 2, each section's heading, divider and text are shown together when the field has
    * text and hidden together when it does not. For dialog 3, the fetch for pendingTrackInfoItem
    * starts: stream metadata for live streams, asset or file metadata otherwise.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         if (showingTrackInfo)
         {
            if (trackInfoView != null)
            {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null)
               {
            	   // An empty title shows the track_has_no_title string instead of a blank line.
            	   if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            		   textView.setText(trackInfoTitle);
            	   else
            		   textView.setText(getString(R.string.track_has_no_title));
               }

               View subheading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.VISIBLE);
            	   if (line != null)
            		   line.setVisibility(View.VISIBLE);
            	   if (textView != null)
            	   {
            		   textView.setText(trackInfoArtist);
            		   textView.setVisibility(View.VISIBLE);
      				   }
               }
               else
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.GONE);
            	   if (line != null)
            		   line.setVisibility(View.GONE);
            	   if (textView != null)
            		   textView.setVisibility(View.GONE);
               }

               subheading = trackInfoView.findViewById(R.id.album_heading);
               line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.VISIBLE);
            	   if (line != null)
            		   line.setVisibility(View.VISIBLE);
            	   if (textView != null)
            	   {
            		   textView.setText(trackInfoAlbum);
            		   textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.GONE);
            	   if (line != null)
            		   line.setVisibility(View.GONE);
            	   if (textView != null)
            		   textView.setVisibility(View.GONE);
               }

               subheading = trackInfoView.findViewById(R.id.year_heading);
               line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.VISIBLE);
            	   if (line != null)
            		   line.setVisibility(View.VISIBLE);
            	   if (textView != null)
            	   {
            		   textView.setText(trackInfoYear);
            		   textView.setVisibility(View.VISIBLE);
               		}
               }
               else
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.GONE);
            	   if (line != null)
            		   line.setVisibility(View.GONE);
            	   if (textView != null)
            		   textView.setVisibility(View.GONE);
               }

               subheading = trackInfoView.findViewById(R.id.shoutcast_heading);
               line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.VISIBLE);
            	   if (line != null)
            		   line.setVisibility(View.VISIBLE);
            	   if (textView != null)
            	   {
            		   textView.setText(trackInfoShoutcast);
            		   textView.setVisibility(View.VISIBLE);
      				   }
               }
               else
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.GONE);
            	   if (line != null)
            		   line.setVisibility(View.GONE);
            	   if (textView != null)
            		   textView.setVisibility(View.GONE);
               }

               subheading = trackInfoView.findViewById(R.id.description_heading);
               line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.VISIBLE);
            	   if (line != null)
            		   line.setVisibility(View.VISIBLE);
            	   if (textView != null)
            	   {
            		   textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the dialog's views have been laid out
                     // and the saved offset can be reached.
                     scrollView.post(new Runnable()
                     {
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
               }
               else
               {
            	   if (subheading != null)
            		   subheading.setVisibility(View.GONE);
            	   if (line != null)
            		   line.setVisibility(View.GONE);
            	   if (textView != null)
            		   textView.setVisibility(View.GONE);
               }
            	}
      	}
      }
      else if (id == 3)
      {
      	// With no pending item there is nothing to fetch and the progress dialog is removed at
      	// once.
      	final AudioItem item = pendingTrackInfoItem;

      	if (item != null)
      	{
				// A stream URL recorded as bad is not fetched again; the dialog opens straight
				// away with empty data.
				if (item.type.isLiveStream())
				{
				   // Only fetch stream metadata for URLs not known to be bad
				   if (isNewHtml(item.uri))
				   {
				   	pendingTrackInfoItem = item;
				   	MediaCallback streamTask = new MediaCallback(new MediaCallback.ItemLoadListener()
				      {
	    					public void onLoaded(TrackData data)
	    					{
	    						showTrackInfo(item, data);
	    					}
				      });
				   	// metadataTask is kept so cancelling the progress dialog or onDestroy can
				   	// cancel the fetch.
				   	metadataTask = streamTask;

				      streamTask.execute(new String[]{item.uri});
				   }
					else
						showTrackInfo(item, TrackData.empty());
				}
				else
				{
					pendingTrackInfoItem = item;
					// The callback ignores the TrackInfo it gets and passes null data, so for
					// non-stream items the dialog shows the title and description only.
					TrackInfoListener callback = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(item, null);
						}
					};

					if (item.isAsset())
					{
						AssetMetadataFetcher assetTask = new AssetMetadataFetcher(callback);
						metadataTask = assetTask;
			         try
			         {
							String uri = item.uri;
							// Before the list is back after a rotation, the manager's list gives the folder.
							Playlist list = (playlist != null) ? playlist : Audio218470_PlaylistManager.getCurrentPlaylist();
							String folder = (list != null) ? list.folder : null;
							// For example folder "music" and uri "a.mp3" give "music/a.mp3"; a
							// null or empty folder uses the uri alone.
							String path = ((folder != null && !"".equals(folder)) ? folder + "/" + uri : uri);
			        		 assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
			        	 }
			        	 catch (IOException exception)
			        	 {
			        		 // Opening the asset failed, so the fetch state is cleared and the
			        		 // progress dialog removed on the handler.
			        		 exception.printStackTrace();
			        		 metadataTask = null;
			        		 pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(3);
									}
								});
			        	 }
					}
					else
					{
						// Load the local file metadata
						LocalMetadataTask localTask = new LocalMetadataTask(callback);
						metadataTask = localTask;
						localTask.execute(new String[]{item.uri});
					}
				}
      	}
      	else
      	{
				if (handler != null)
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
						}
					});
      	}
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is shown; an unexpected repeat mode checks off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
   	MenuItem item;

   	item = menu.findItem(R.id.shuffle_mode);
   	if (item != null)
   	{
   		SubMenu submenu = item.getSubMenu();
   		if (submenu != null)
   		{
   			int selectId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
   			item = submenu.findItem(selectId);

   			if (item != null)
   				item.setChecked(true);
   		}
   	}

   	item = menu.findItem(R.id.repeat_mode);
   	if (item != null)
   	{
   		SubMenu submenu = item.getSubMenu();
   		if (submenu != null)
   		{
   			int selectId;

   			Playlist.RepeatMode repeatMode = getRepeatMode();

   			switch (repeatMode)
   			{
   				case OFF:
   					selectId = R.id.repeat_mode_off;
   					break;
   				case ONE_TRACK:
   					selectId = R.id.repeat_mode_single;
   					break;
   				case ALL_TRACKS:
   					selectId = R.id.repeat_mode_all;
   					break;
   				default:
   					selectId = R.id.repeat_mode_off;
   			}

   			item = submenu.findItem(selectId);

   			if (item != null)
   				item.setChecked(true);
   		}
   	}

   	return super.onPrepareOptionsMenu(menu);
   }

	/**
	 * Codes 1 to 3 come from checkPermissionAndSet. A grant sets the pending row as the matching
	 * sound type; an empty result array, as for a cancelled request, does nothing. The pending
	 * fields are cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted, so set the ringtone
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted, so set the notification sound
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted, so set the alarm sound
					setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

   /**
    * Only expandable playlists are rechecked. A manager left at EXPANDED causes another expansion,
    * and one at SAVED a load with the 24-hour age.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
   		AdLoader.resume();

   	    // Check to see if there's a playlist manager still running
   	    PlaylistStatus status = Audio218470_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         	expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
         	startPlaylistLoad(DETAILS_REFRESH_ON_ACTIVITY_START);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining an instance; onPause clears it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

   /**
    * Writes the dialog state, bad stream URL, refresh flags, expandability and status text under
    * the keys onCreate reads back. The scroll offset is read from the live view only while the
    * track info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

   	// Check for displayed dialogs
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

   	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
   	if ((showingTrackInfo) && (trackInfoView != null))
   	{
         View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

   	outState.putString("StatusText", statusText);
   }

   /**
    * Reads the player type, binds the playback service unless bound or already requested, and
    * registers the three receivers. Each receiver is created only while its field is null and
    * onStop nulls it after unregistering, so a start and stop pair registers and unregisters each
    * receiver once.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Get the playerType
		playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the player service
      if ((!serviceBound) && (!bindRequested))
      {
		bindRequested = true;
		// The START intent targets AudioService directly; BIND_AUTO_CREATE creates the service if
		// it is not running.
		Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      }

      // Receive broadcasts from the audio service
      if (audioServiceReceiver == null)
      {
         IntentFilter audioIntentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED");
         audioIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR");
         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, audioIntentFilter);
      }

		// Receive broadcasts from the ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
		}

		// Receive broadcasts from the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio218470.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}

      // Update the progress UI
      updateProgressUi();
   }

   /**
    * Stops blinking, saves an expandable playlist unless the manager is already saving, cancels
    * the cache sync, unbinds, unregisters the receivers, drops cached views and stops the refresh
    * animation. onStart must rebind and re-register afterwards.
    */
   @Override
   protected void onStop()
   {
      super.onStop();
      // The time blinks again once the screen is bound again.
      blinkTimer.stop();

      // Save the playlist
	   if ((playlistExpandable) && (!Audio218470_PlaylistManager.isSaving(this)))
	   	savePlaylist();

      if (cacheSyncTask != null)
      {
      	cacheSyncTask.cancel(true);
      	cacheSyncTask = null;
      }

      // Unbind from the services
      if (serviceBound || bindRequested)
      {
         // bindRequested also covers a bind still waiting for onServiceConnected, so that
         // connection is released too.
         unbindService(playbackConnection);

         serviceBound = false;
         bindRequested = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

      // The cached views are dropped so updateProgressUi and setTrackTitle look them up again
      // after the next start.
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the swatch is still passed
	 * to applyTheme, where -1 means use the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		applyTheme(swatchColor);
	}

	@Override
   protected void onUserLeaveHint()
   {

   }

   @Override
   protected void setContentView()
   {
   	setContentView(R.layout.audio_main);
   }

   /**
    * The item id carries the row position and the group id the action, matching the groups in
    * onContextItemSelected. Nothing is added for an invalid position, and the ringtone entry
    * appears only on devices with telephony.
    */
   @Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem audioItem = playlist.getItem(position);

			// A missing item falls back to the generic menu title and gets no track info entry.
			if (audioItem != null)
				menu.setHeaderTitle(audioItem.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioItem != null)
			{
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
}
