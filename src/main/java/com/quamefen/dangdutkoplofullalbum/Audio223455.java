/*
 * Runs a playlist screen that lists tracks in a RecyclerView and controls a bound AudioService by
 * sending it start-service intents. It listens for the service's broadcasts to update the play and
 * pause buttons, the seek bar, the time labels and the title. The playlist comes from
 * Audio223455_PlaylistManager, either loaded from a saved JSON file or expanded from the
 * Audio223455 resource arrays. It arrives back through PlaylistManagerReceiver, which copies the
 * stored shuffle and repeat modes onto it and passes it on to the service. onStart binds the
 * service and registers three receivers, and onStop unregisters them and unbinds, so broadcasts
 * reach the screen only between those two calls. Context-menu actions set a track as a system
 * sound after the settings and storage permission steps, share it, show its metadata dialog, or
 * drive the cache service.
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
 * The activity is its own click listener and also TrackListAdapter's track-selection and
 * context-menu listener. Row taps arrive in onTrackSelected, and long-press menus are built in
 * onCreateContextMenu.
 */
public class Audio223455 extends AndromoActivity
implements View.OnClickListener,
    TrackListAdapter.OnTrackSelectedListener,
    TrackListAdapter.OnContextMenuListener {

    /**
     * refreshList scrolls this manager to the listIndex row stored by savePosition, which reads
     * the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * playlistView is dereferenced without a null check in several handlers, so it must have been
     * set by onCreate before any broadcast or click is handled.
     */
    protected RecyclerView playlistView;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. It is created and registered in onStart and
     * unregistered in onStop, so nothing is updated while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this screen's list, so
            // playback started from another list never moves this seek bar or title.
            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.STATE");
                int playerType = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a state string that names no
                // PlaybackState, and NullPointerException if the STATE extra is missing, so the
                // service must always send a valid name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop nulls progressBar, so it is looked up again here before it is
                        // reset to zero.
                        if (progressBar == null) { progressBar = (SeekBar)findViewById(R.id.seekbar); }
                        if (progressBar != null) { progressBar.setProgress(0); }
                        setCurrentTime("0:00");
                        updateControls(false);
                        // Stopping the blink timer can leave the time label hidden in the middle
                        // of a blink, so its visibility is forced back to VISIBLE each time the
                        // timer is stopped.
                        if (blinkTimer != null && currentTimeView != null) { blinkTimer.stop(); currentTimeView.setVisibility(View.VISIBLE); }
                        // The title is blanked only if it does not already show the no-track text,
                        // so a "no track" message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads the duration and position again and starts the
                        // once-a-second progressUpdater loop while the service is playing.
                        updateSeekBar();
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) { blinkTimer.stop(); currentTimeView.setVisibility(View.VISIBLE); }
                        break;
                    case Paused:
                        updateControls(false);
                        // While paused, each tick of the blink timer shows or hides the
                        // current-time label through the runnable passed to blinkTimer.
                        if (blinkTimer != null) { blinkTimer.start(); }
                        break;
                    case Preparing:
                        // Preparing shows the new track's title before any position is known, and
                        // resets the bar and clock to zero so the old track's time does not
                        // linger.
                        if (audioService != null) { setTrackTitle(audioService.getTrackTitle()); }
                        updateControls(true);
                        if (blinkTimer != null && currentTimeView != null) { blinkTimer.stop(); currentTimeView.setVisibility(View.VISIBLE); }
                        if (progressBar != null) { progressBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;
                }

                // All rows are redrawn after every state change so the list reflects the new
                // playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while progressBar is null. That is the case after
                // onStop until updateSeekBar looks the bar up again.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.NOW_PLAYING_TEXT");

                // A missing or empty title is replaced by the no-track text. A non-empty title is
                // blanked instead when the service is stopped and the label does not already say
                // no track, which matches the Stopped branch above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE");
                // A null error message leaves the current title text unchanged.
                if (message != null) { setTrackTitle(message); }
            }
        }
    }

    /**
     * Receives the load, expand, save and error results of Audio223455_PlaylistManager. The
     * finished list is read from the manager's static getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restart is computed before playlist is replaced. The service gets the new list
                // only if it had none or was playing the list this screen showed, so playback of
                // an unrelated list is left alone.
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap and then copied onto the list
                // the manager returns, so the user's stored choices override the fields on that
                // list.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio223455_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // When the service holds an equal list, syncCurrentIndex moves the new list's
                    // current index to the service's track and copies the playback state. In most
                    // cases it also hands the list to the service.
                    syncCurrentIndex(playlist);

                    refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    // The loaded list is written back to Audio223455_playlist.json through the
                    // manager's SAVE action.
                    savePlaylist();

                    // update service
                    if (restart == true) {
                        audioService.setPlaylist(playlist);
                        // Each place in this class that hands the service a playlist also resets
                        // startIndex to 0.
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // update the blink timer if necessary depending on the playback state
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) { blinkTimer.start(); }
                        }
                    }
                }
            }
            else if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources. The result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same steps as the loaded branch but does not save here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio223455_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncCurrentIndex(playlist);

                    refreshList();
                    applyShuffleIcon(getShuffleMode());
                    applyRepeatIcon(getRepeatMode());

                    // update service
                    if (restart == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // turn off action bar progress spinner
                disableRefresh();
            }
            else if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.STATUS");

                if (strStatus != null) {
                    // valueOf throws if STATUS names no PlaylistStatus. Only ERROR_EXPANDING is
                    // acted on, by stopping the spinner; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefresh();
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
            }
            else if ("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * disk and with the service's current track. It returns Boolean true when any record changed,
     * so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since every step reads the activity's playlist, services and
         * view through this reference.
         */
        Audio223455 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // If either the playlist or the bound cache service is missing, no record is checked
            // and the task returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache preferences are read once per run, so a change made during a pass
                // takes effect on the next run.
                boolean keepCached = CachePreferences.isKeepCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), so no row is treated as the playing track.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // isCancelled is tested on each iteration, so onStop's cancel(true) ends the
                    // pass between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean playingSameTrack = item.isSameAs(playingItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // if keeping cache and item is downloaded, make sure it really exists on disk
                                if (cacheItem.downloaded == true) {
                                    // A record marked downloaded stays marked only if keep-cache
                                    // is on and the file at getPath(uri) exists. With keepCached
                                    // false, exists is false for every downloaded item, so all of
                                    // them are cleared.
                                    boolean exists = (keepCached == true &&
                                                      activity.cacheService != null &&
                                                      uri != null &&
                                                      uri.length() > 0 &&
                                                      new File(activity.cacheService.getPath(uri)).exists() == true) ? true : false;

                                    if (exists == false) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued remote tracks start downloading only when auto-download
                                // is on. Live streams are never downloaded here.
                                if (autoDownload == true && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !playingSameTrack)) {
                                    // stopped playing, so update status
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the track the service is on, the record follows the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the record unchanged.
                            if (samePlaylist && playingSameTrack) {
                                // this cache item is currently playing, so keep status in sync
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused() == true) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the on-disk check runs, and play states are
                    // left untouched.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // if keeping cache and item is downloaded, make sure it really exists on disk
                                if (cacheItem.downloaded == true) {
                                    boolean exists = (keepCached == true &&
                                                      activity.cacheService != null &&
                                                      uri != null &&
                                                      uri.length() > 0 &&
                                                      new File(activity.cacheService.getPath(uri)).exists() == true) ? true : false;

                                    if (exists == false) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            // The flag is boxed so it can travel through AsyncTask's untyped Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be notified here. The
            // redraw happens only if the pass was not cancelled and at least one record changed.
            Boolean changed = (Boolean)result;

            if (isCancelled() == false) {
                if (changed == true && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // static fields
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean initialFlag = true;
    /**
     * This checker is shared by all instances. isParentReachable asks it whether up-navigation has
     * a parent screen to reach.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    // instance fields
    private boolean playlistExpandable;

    /**
     * The list shown in playlistView. Load and expand broadcasts replace it, and on connect it
     * becomes the service's own instance when the two lists are the same list, after which both
     * sides share one object.
     */
    private Playlist playlist;

    /**
     * Set only in onCreateOptionsMenu when a refresh action is wanted. Until then, spinner
     * requests are recorded in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    private boolean retainingConfig;
    /**
     * onCreateOptionsMenu keeps the refresh item only when this is true. onCreate sets it for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * When true, refreshList or the service connection plays track 0 and clears the flag. onCreate
     * sets it to false on every creation.
     */
    private boolean expandPending;

    /**
     * -1 means not yet resolved. onCreate fills it from AppColors, and the share text uses its
     * theme name as a fallback.
     */
    int themeIndex = -1;

    /**
     * Both pending fields use -1 for "nothing pending" and are reset on every path that ends a
     * permission request. pendingPosition holds the playlist position chosen in the context
     * menu.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Read again from the player preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by onToolbarSwatchReady and used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * showToast reuses this one Toast instance for successive messages.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same mostly opaque white (alpha 0xDF) until applyColors replaces
     * them. activeColor tints controls that are on, inactiveColor controls that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private AudioCacheStore cacheRequest;

    /**
     * True from the moment bindService is called until onStop. Together with serviceBound it stops
     * onStart from binding twice, and it lets onStop unbind a connection that has not connected
     * yet.
     */
    private boolean serviceStarting = false;

    /**
     * Taken from the binder in playbackConnection. It is null until connected and set back to null
     * in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, the context-menu cache actions send intents to
     * AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels the task and drops this reference.
     */
    private CacheSyncTask cacheSyncTask;

    private boolean serviceBound = false;
    private boolean cacheBound;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar share item is kept in onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;

    // album info dialog
    boolean showingTrackInfo;
    /**
     * Text fields of the track-info dialog. applyTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved across recreation under the TrackInfo keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, saved in onSaveInstanceState and restored by a posted
     * scrollTo once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * The track whose info dialog 3 is fetching. It is saved as GettingTrackInfo, so
     * onPrepareDialog can start the fetch again when dialog 3 is shown after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, cancelled by dialog 3's cancel listener and by onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * hasNewHtml compares a live stream's URI with this value. A match skips the network fetch and
     * shows the dialog with empty data.
     */
    volatile String lastBadHtml;

    /**
     * The views below are looked up lazily and cached. onStop nulls progressBar and
     * trackTitleView, so they are looked up again after a restart.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle. It is saved as StatusText and compared with the
     * no-track string when deciding whether to blank the title.
     */
    private String statusText;
    private boolean blinkVisible = false;

    private int displayRotation = -1;

    /**
     * The field is initialised while the activity is constructed, so the handler posts to that
     * thread's looper. It is used to run dialog changes from metadata callbacks.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Each tick shows or hides the current-time label. The timer is started while paused and
     * stopped on play, stop, prepare and in onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after it is used. Starting from false, the ticks go hidden,
                // shown, hidden, so the label blinks.
                blinkVisible = (blinkVisible) ? false : true;
            }
        }
    });

    /**
     * Loop that reschedules itself: each run reads the service position and posts itself again one
     * second later only while the service is playing, so it ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is available, and the clock then shows 0:00.
                    if (position != -1) { progressBar.setProgress(position); setCurrentTime(TimeFormatter.format(position)); }
                    else { progressBar.setProgress(position); setCurrentTime("0:00"); }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to read Audio223455_playlist.json, with maxAgeMilliseconds
     * limiting how old the saved copy may be. onCreate passes 0 when track info was showing and 24
     * hours otherwise. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.LOAD", null, this, Audio223455_PlaylistManager.class);
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio223455_playlist.json");
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Returns "audio_event", the lower-cased type name followed by a suffix.
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type) {
        String name = null;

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
     * Records the pending request, then asks whether to open the system screen for modifying
     * system settings. OK goes there, and the outcome returns to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS. Cancel, back or any other button clears both pending fields.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app's own
                        // package.
                        i.setData(Uri.parse("package:com.quamefen.dangdutkoplofullalbum"));
                        startActivityForResult(i, REQUEST_CODE_WRITE_SETTINGS);
                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Requests storage write access, explaining first when the system says a rationale should be
     * shown. If access is already granted, the sound is set at once. Otherwise
     * onRequestPermissionsResult continues with the same code. Request codes 1, 2 and 3 select
     * ringtone, notification and alarm, and position is the playlist position.
     */
    private void requestStoragePermission(int requestCode, int position) {
        // The pending fields are written even when permission is already granted. The else branch
        // below clears them again after setting the sound.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is needed, the request is sent only after the user presses OK,
            // using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio223455.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            }
                            break;
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else {
                // The result arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // A code other than 1, 2 or 3 sets no sound, but the pending fields are still cleared.
            switch (requestCode) {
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

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Fills the dialog's text fields from the item and, for live streams, the fetched stream data.
     * With stream data and a song title, the title is the item title, a blank line, then the song.
     * For example "Radio", separator, separator, "Song". Artist, album and year are always
     * blanked, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackData trackData) {
        // trackData is compared by reference with TrackData.empty(), so only the exact object that
        // method returns is treated as having no data.
        if (trackData != null && trackData != TrackData.empty()) {
            String separator = System.getProperty("line.separator");

            if (trackData.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + trackData.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // The stream summary says online when streamStatus is non-zero, then lists current and
            // unique listeners, peak, max and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackData.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackData.currentListeners), Integer.valueOf(trackData.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackData.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackData.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackData.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the metadata callbacks. It clears the task and the pending item at once, then
     * posts the dialog swap to the handler, so dialog 3 is removed and dialog 2 shown on the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackData trackData) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, trackData);
                    // A newly shown dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Aligns the new list's current index with the service's current track when the service holds
     * an equal list under another object. It then copies the service's playback state onto the
     * list and hands it to the service. With no service list, the new list is handed over
     * directly.
     */
    private void syncCurrentIndex(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();

                // When the service's list matches the screen's old list, the index search is
                // skipped, and only the state and the list are passed on.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated list is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service list's index is unset, or points at an item other than the
                    // one the service plays, the index is searched in the new list, first by item
                    // and then by URI. Neither match gives -1. Otherwise the service list's index
                    // is reused as it is.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) { toast.setText(message); toast.show(); }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Dismissing
     * with back goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Collapses the refresh action view, which ends the spinner shown by enableRefresh, and drops
     * any deferred start.
     */
    void disableRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * If the menu is not built yet, the request is kept in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void enableRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 there is no runtime write-settings grant, so the method returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { canWrite = Settings.System.canWrite(this); }

        return canWrite;
    }

    /**
     * Applies the mode to the screen's list and the service's list, redraws the rows and the icon,
     * stores the mode under PLAYLIST_MODE, and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no screen list or its order
                // differs from the screen list just shuffled.
                if (playlist != null ? (servicePlaylist.hasSameOrder(playlist) == false) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The rows are redrawn so they show the new order.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }

        applyShuffleIcon(mode);

        SharedPreferences p = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor ed = p.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, so the next getShuffleMode reads
                // the new mode.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and onto the screen's list. It is
     * then stored under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }
        applyRepeatIcon(mode);

        SharedPreferences p = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor ed = p.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in the inactive tint. SHUFFLE only
     * retints the current drawable in the active color.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (mode) {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending in the active tint.
     */
    private void applyRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && url.equals(lastBadHtml) == false;
    }

    /**
     * Moves the screen list to index, hands the list to the service with autoplay off, and sends
     * the play action with TRACK_INDEX. The item is taken from the adapter, so an index the
     * adapter cannot resolve only moves the current index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // send selected item to service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar with a prepared track
            // set the title from the service.
            trackTitleView = null;

            // If not yet bound, binding with the same play intent lets onServiceConnected finish
            // the setup. Otherwise the seek bar is refreshed at once.
            if (serviceBound == false) {
                serviceStarting = true;
                // connect to audio service
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * A color of -1 takes the active color from the toolbar theme; any other value is used as
     * given. inactiveColor starts equal to activeColor and becomes the theme's secondary color
     * when a toolbar theme exists. Transport buttons and times get the active tint, and the
     * shuffle and repeat indicators the inactive one.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarThemeIndex = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) { activeColor = ThemeUtils.getColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex)); }
        }
        else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarThemeIndex = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeIndex != 0) { inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex), activeColor); }

        ImageView buttonPlay = (ImageView)findViewById(R.id.play);
        if (buttonPlay != null) { buttonPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        ImageView buttonPause = (ImageView)findViewById(R.id.pause);
        if (buttonPause != null) { buttonPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) { trackTitle.setTextColor(activeColor); }
        TextView curTime = (TextView)findViewById(R.id.time_current);
        if (curTime != null) { curTime.setTextColor(activeColor); }
        ImageView buttonPrev = (ImageView)findViewById(R.id.prev);
        if (buttonPrev != null) { buttonPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        ImageView buttonNext = (ImageView)findViewById(R.id.next);
        if (buttonNext != null) { buttonNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) { indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) { indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) { totalTime.setTextColor(activeColor); }
    }

    private void updateControls(boolean isPlaying) {
        // Pause is shown and play hidden only when isPlaying is true and the service plays this
        // screen's list. In every other case play is shown and pause hidden.
        boolean playPlaylist = (isPlaying && isPlayingPlaylist()) ? true : false;

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { if (playPlaylist) { playButton.setVisibility(View.GONE); } else { playButton.setVisibility(View.VISIBLE); } }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { if (playPlaylist) { pauseButton.setVisibility(View.VISIBLE); } else { pauseButton.setVisibility(View.GONE); } }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when no title view exists, so onSaveInstanceState
        // can save it.
        statusText = text;

        if (trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws if the stored name is not a
     * ShuffleMode. The fallback to the list or the service runs only when the preferences object
     * is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);

        if (p != null) {
            String valueString = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(valueString);
        }

        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, using REPEAT_MODE and defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getSharedPreferences("com.quamefen.dangdutkoplofullalbum.AudioActivity", MODE_PRIVATE);

        if (p != null) {
            String valueString = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(valueString);
        }

        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Publishes an expander with the list key, automatic source, stored modes and this class name
     * as the manager's current playlist. It then asks the manager to expand it from the four
     * Audio223455 resource arrays and save the result to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223455_PlaylistManager.class);
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.key = "Audio223455/playlist_696827_647284_223455";
        exp.source = Playlist.PlaylistSource.AUTOMATIC;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = getRepeatMode();
        exp.className = getClass().getName();
        Audio223455_PlaylistManager.setCurrentPlaylist(exp.build());
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223455_track_files);
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223455_track_titles);
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223455_track_descriptions);
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223455_track_types);
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio223455_playlist.json");
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now and is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING
        // status.
        enableRefresh();
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current list, then scrolls to
     * the stored listIndex row (0 by default). With an expand pending, track 0 starts when the
     * service is stopped, or paused on another list.
     */
    void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223455));
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (expandPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false))) {
                    playTrack(0);
                }

                // The flag is cleared whether or not playback started, so the first track is tried
                // only once.
                expandPending = false;
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder ref) {
            // The service instance is taken from the binder's serviceRef and cast to AudioService.
            audioService = (AudioService)((ServiceBinder)ref).serviceRef.get();
            serviceBound = true;

            // get the duration to set on the progressBar, etc
            updateSeekBar();

            // update the blink timer if necessary depending on the playback state
            AudioService.PlaybackState state = audioService.getPlaybackState();

            // Starts the blink timer while paused, as the Paused broadcast does.
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) { blinkTimer.start(); }
            }

            // Reconciles the lists. If the service has a non-empty list equal to the screen's, the
            // screen adopts the service's instance. If it has none or an empty one, it receives
            // the screen's list. A different non-empty service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the screen and the service share one Playlist object, so
                        // index and mode changes made through either are seen by both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // update the listview
                        TrackListAdapter adapter = (TrackListAdapter)playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // start playing track immediately if expand pending
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }

            // The icons show the stored modes, not the fields of the list just adopted.
            applyShuffleIcon(getShuffleMode());
            applyRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder ref) {
            cacheService = (AudioCacheService)((ServiceBinder)ref).serviceRef.get();
            cacheBound = true;
            // On each connect the cache service is switched to this screen's own store file.
            cacheService.switchCache("Audio223455_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache request is dropped together with the connection.
            cacheRequest = null;
        }
    };

    /**
     * Checks in order that external storage is mounted, a list exists, the position is valid, the
     * item is not a live stream and, for ringtones, that a phone radio exists. The first failed
     * check shows a long toast. Otherwise SetRingtoneService receives the item, the list's folder
     * and the sound type.
     */
    private void setAsSound(int position, int soundType) {
        boolean hasStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (hasStorage == true) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhone() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need telephony, so devices without a phone radio are refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE", soundType);
                        // SetRingtoneReceiver listens for the service's RINGTONE_SET and ERROR
                        // broadcasts.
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // True when the phone type is anything but NONE, and also when no TelephonyManager is
        // returned.
        return (telManager == null || (telManager != null && telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void updateSeekBar() {
        // The seek bar is always looked up again, since onStop nulls the cached reference.
        progressBar = (SeekBar)findViewById(R.id.seekbar);

        if (progressBar != null) {
            // With the service on this list the bar is enabled. A prepared track sets the maximum
            // to its duration and fills the position and both clocks, and while playing
            // progressUpdater is posted. Otherwise the bar is disabled.
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the cached title view was
                    // cleared, by playTrack or onStop.
                    if (trackTitleView == null) { setTrackTitle(audioService.getTrackTitle()); }

                    int position = audioService.getPosition();
                    if (position != -1) { progressBar.setProgress(position); setCurrentTime(TimeFormatter.format(position)); }
                    else { progressBar.setProgress(0); setCurrentTime("0:00"); }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) { setTotalTime(TimeFormatter.format(duration)); }
                    else { setTotalTime("0:00"); }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are forwarded. Progress set from code by progressUpdater
                        // or broadcasts arrives with fromUser false, and seeking on it would feed
                        // back into playback.
                        if (fromUser && audioService != null) {
                            // only process user-initiated changes
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag.
                updateControls(audioService.isPlaying());
            }
            else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the screen's list as the manager's current playlist and sends SAVE. The manager's
     * PLAYLIST_SAVED reply has no handling in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.action.SAVE", null, this, Audio223455_PlaylistManager.class);
        intent.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", "Audio223455_playlist.json");
        Audio223455_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 if none) and, when a list exists, its playback state
     * and current index in the activity's private preferences. refreshList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != RecyclerView.NO_POSITION) ? index : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Builds the share text: the title, then a parenthesized list of whichever of artist, album
     * and year are present, then the URI if showUri is set. Title "Song", artist "A" and year
     * "2000" give "Song (A, 2000)". Without a title only the URI is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) { text += ", " + album; }
                        if (hasYear) { text += ", " + year; }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) { text += ", " + year; }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.showUri()) {
                    if (text.length() > 0) { text += " "; }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                text = (uri != null && uri.length() > 0) ? item.uri : "";
            }
        }

        // The text is always passed through the listening_to format string, also for a null item,
        // where the argument is empty.
        return getString(R.string.listening_to, text);
    }

    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service's list is the same as the screen's by
        // isSameAs. Most broadcast and control paths check this first.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) ? true : false;
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on the group. The info entry
     * needs a non-null item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) { menu.add(1, position, 0, R.string.audio_context_menu_ringtone); }
            if (notificationEnabled) { menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); }
            if (alarmEnabled) { menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); }
            if (shareEnabled) { menu.add(4, position, 0, R.string.audio_context_menu_share); }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio223455_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return String.valueOf("Audio"); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * On return from the write-settings screen, if writing is now allowed and a request is
     * pending, the storage step continues with the saved code and position. If it is still not
     * allowed, the request is dropped. Every code is passed to the superclass too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play always hands the screen's list to
     * the service and plays its current index, or 0 without a list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int buttonId = view.getId();

        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                // send selected item to service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (buttonId == R.id.prev) {
            // Prev and next go to the service only when it plays this list. Otherwise they just
            // move the list's current index and redraw the rows, so the next play starts there.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                // refresh the listview to show the current track
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceType.MANUAL);

                // refresh the listview to show the current track
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else if (buttonId == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not a list field, so it agrees with the icon and
            // the menu check marks.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio223455_activity_title);

        // The music controls are inflated in place of the stub. With setInflatedId(NO_ID) the
        // inflated layout keeps the id from its own layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) { prev.setOnClickListener(this); }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) { next.setOnClickListener(this); }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) { shuffle.setOnClickListener(this); }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) { repeat.setOnClickListener(this); }

        // The recycler must exist in audio_main, because it is dereferenced here without a check.
        playlistView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1) { themeIndex = AppColors.getThemeIndex(this); }

        // restore album info previously shown to user, if any
        boolean wasTrackInfo = false;

        // Restores the dialog, title and refresh state. A pending track-info fetch also counts as
        // info having been shown.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                wasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandPending = false;

        // Unless the manager is already loading or expanding, start a load or build the list
        // directly.
        if (Audio223455_PlaylistManager.isLoadingOrExpanding(this) == false) {
            // Expandable lists go through the manager: loadPlaylist reads the saved copy, and the
            // receiver expands from resources on PLAYLIST_NOT_LOADED. Other lists are built here
            // at once from the resource arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223455_track_types, R.array.Audio223455_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMilliseconds = 60 * 60 * 1000 * 24;  // 60 seconds * 60 minutes * 24 hours (in milliseconds)

                if (showingTrackInfo || wasTrackInfo) {
                    maxAgeMilliseconds = 0;
                }

                // With track info showing, maxAgeMilliseconds is 0 instead of 86,400,000.
                loadPlaylist(maxAgeMilliseconds);
            }
            else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.key = "Audio223455/playlist_696827_647284_223455";
                exp = exp.withResources(this, R.array.Audio223455_track_files, R.array.Audio223455_track_titles, R.array.Audio223455_track_descriptions, R.array.Audio223455_track_types);
                exp.source = Playlist.PlaylistSource.AUTOMATIC;
                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.className = getClass().getName();
                playlist = exp.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, only a fresh start works out the expandable flags again,
            // and after recreation the restored values are kept. An expand in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio223455_track_types, R.array.Audio223455_track_files);
            }

            if (Audio223455_PlaylistManager.isExpanding(this)) {
                // show progress bar
                enableRefresh();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) displayRotation = display.getRotation();

        // -1 makes applyColors take its colors from the toolbar theme until onToolbarSwatchReady
        // provides one.
        applyColors(-1);
    }

    /**
     * Dialog 2 shows the track info in trackInfoView, which onPrepareDialog fills. Closing it with
     * OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setCancelable(true).setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the dialog, so the next showDialog(3) builds a
                            // new one and onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                return d;
            }
            default: return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as a toolbar icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) { enableRefresh(); }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference. The connection was already
     * released in onStop.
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
     * Items not handled here go to the superclass. The shuffle items apply the mode but leave
     * handled false, so they reach it as well. Repeat items count as handled only when a list
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;

            case R.id.share: {
                String text = "";

                // With a prepared track, the service's title and URI are used, skipping a no-track
                // title. Otherwise the list's current item goes through buildNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) { text = getString(R.string.listening_to, title); }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showUri()) {
                        if (text.length() > 0) { text += " "; }
                        text += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    // Empty text falls back to listening_to with the theme name.
                    text = String.valueOf(getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex)));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll row is saved first, so refreshList can return to it when the expanded
                // list arrives.
                savePosition();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            default: {
                handled = false;
            }
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are stored every time the screen loses focus.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Runs before each managed dialog is shown. For 2 it fills each section and hides its heading,
     * divider and text when the field is null or empty. For 3 it starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the new text has been laid out.
                            // Before that the scroll view has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live streams are fetched over the network unless their URI equals lastBadHtml,
                // in which case the dialog shows empty data at once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri) == true) {
                        pendingTrackItem = item;
                        MediaCallback.ItemLoadListener listener = new MediaCallback.ItemLoadListener() {
                            @Override
                            public final void onLoaded(TrackData trackData) {
                                showTrackInfo(item, trackData);
                            }
                        };

                        MediaCallback task = new MediaCallback(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, TrackData.empty());
                    }
                }
                else {
                    // Other tracks read metadata from an asset or a local URI. Those callbacks
                    // pass null data, so only the title and description show.
                    pendingTrackItem = item;
                    TrackInfoListener localListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, null);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataFetcher task = new AssetMetadataFetcher(localListener);
                        trackInfoTask = task;

                        try {
                            String itemUri = item.uri;
                            // Before the list is back after a rotation, the manager's list gives the folder.
                            Playlist list = (playlist != null) ? playlist : Audio223455_PlaylistManager.getCurrentPlaylist();
                            String assetPath = (list != null) ? list.folder : null;
                            // The asset path is folder, slash, uri when the list has a non-empty
                            // folder. For example "tracks" and "a.mp3" give "tracks/a.mp3";
                            // otherwise the bare uri is used.
                            assetPath = (assetPath != null && !"".equals(assetPath)) ? (assetPath + "/" + itemUri) : itemUri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackData.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalMetadataTask task = new LocalMetadataTask(localListener);
                        trackInfoTask = task;
                        // A local track is read by URI in the background task.
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // remove progress dialog
                if (handler != null) {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // after this prepare call has returned.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set checkmark that matches playlist-mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleOptions = shuffleModeItem.getSubMenu();

            if (shuffleOptions != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleOptions.findItem(itemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // set checkmark that matches repeat-mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatOptions = repeatModeItem.getSubMenu();

            if (repeatOptions != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch(mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }

                MenuItem checkedItem = repeatOptions.findItem(itemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the row position and the group id the action. Id -1 goes straight to the
     * superclass. Groups 1 to 3 get write-settings access and then storage access before
     * setAsSound. Groups 11 to 19 act on that row's cache record or playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;
        int position = item.getItemId();

        if (position == -1) { return super.onContextItemSelected(item); }

        int groupId = item.getGroupId();

        switch (groupId) {
            // Each sound group passes its own number as the request code, so 1, 2 and 3 stay
            // ringtone, notification and alarm through onActivityResult and
            // onRequestPermissionsResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings() == false) {
                        requestSettingsPermission(1, position);
                    }
                    else {
                        requestStoragePermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings() == false) {
                        requestSettingsPermission(2, position);
                    }
                    else {
                        requestStoragePermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings() == false) {
                        requestSettingsPermission(3, position);
                    }
                    else {
                        requestStoragePermission(3, position);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The row is stored as pending and the progress dialog shown, and
                        // onPrepareDialog then starts the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);

                            if (text.length() == 0) {
                                text = String.valueOf(getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex)));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            // Downloads a remote, non-live track with the third argument true. When the cache
            // service is not bound, the same request goes as a DOWNLOAD intent with AUTOPLAY true.
            // Group 12 below does the same with false.
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling is done only through the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Deletes the row's cache entry, falling back to a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups play the chosen row.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the service's current track on this
                    // list; other rows are ignored.
                    boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the stored progress to 0. For the current track it also seeks to the start.
            // For any other row only the cached progress is cleared, which needs the cache
            // service. The rows are redrawn only if something was cleared.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    boolean progressCleared = false;

                    if (isSameTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }

                        progressCleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        progressCleared = true;
                    }

                    if (progressCleared == true) {
                        // refresh the listview to show changes to track
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            }
            default: {
                returnValue = super.onContextItemSelected(item);
                break;
            }
        }

        return returnValue;
    }

    /**
     * Codes 1, 2 and 3 match those passed to requestPermissions. An empty grantResults array, as
     * on a cancelled request, counts as denied. pendingPosition holds the row position. The
     * pending fields are cleared on every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unknown codes go to the superclass, and the pending fields are cleared afterwards in
        // every case.
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, on returning from the background, an EXPANDED status starts a new
        // expand and a SAVED status reloads the file with a max age of 86,400,000 ms.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio223455_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 60 * 60 * 1000 * 24;  // 60 seconds * 60 minutes * 24 hours (in milliseconds)
                loadPlaylist(maxAgeMilliseconds);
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
        // Records that the instance is being kept across a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action unless already bound or binding. playbackConnection then
        // completes the list handoff.
        if (!serviceBound && serviceStarting == false) {
            serviceStarting = true;
            Intent intent = new Intent("com.quamefen.dangdutkoplofullalbum.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quamefen.dangdutkoplofullalbum.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if absent, so a repeated onStart does not
        // register twice.
        if (audioServiceReceiver == null) {
            // register for intents
            IntentFilter audioServiceFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.quamefen.dangdutkoplofullalbum.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            // register for intents
            IntentFilter ringtoneFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // register for intents
            IntentFilter playlistFilter = new IntentFilter("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quamefen.dangdutkoplofullalbum.Audio223455.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the seek bar at once, and refreshes it again when the service connects.
        updateSeekBar();
    }

    /**
     * Undoes onStart: stops blinking, cancels the cache sync, unbinds, unregisters the receivers,
     * forgets the cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The time blinks again once the screen is bound again.
        blinkTimer.stop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && Audio223455_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting also covers a bind that has not connected yet, so that pending bind is
        // released as well.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are forgotten so they are looked up again after a restart.
        trackTitleView = null;
        progressBar = null;

        disableRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int currentColor, int effectiveColor) {
        // A currentColor of -1 leaves the controls' background alone. The effective color always
        // tints the controls again.
        if (currentColor != -1) {
            toolbarColor = currentColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(effectiveColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Loads audio_main, which holds the recycler, the music controls stub and the ad layout.
        setContentView(R.layout.audio_main);
    }
}
