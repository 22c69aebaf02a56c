/*
 * Playback runs on one MediaPlayer at a time. Play, next and previous all end in prepare, which
 * releases the old player, loads the chosen track asynchronously and lets onPrepared start it;
 * onCompletion and onError lead back into prepare or stop. Every state change goes through
 * setState, which mirrors the state into the playlist, restarts the one-second position ticker and
 * broadcasts STATE_CHANGED.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/*
 *	The playback service: plays the playlist set on it with a MediaPlayer, one track after the
 *	other as the repeat mode says, and broadcasts its state, position, now-playing text and errors.
 *	The screens bind it for its getters and start it with its actions.
 * */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.quamefen.dangdutkoplofullalbum.audio.action.";
	private static final String BROADCAST = "com.quamefen.dangdutkoplofullalbum.broadcast.";
	private static final String EXTRA = "com.quamefen.dangdutkoplofullalbum.extra.";

	/**
	 * Where the next track starts, in milliseconds; it is used once.
	 */
	public int startIndex;
	/**
	 * Shared with whoever called setPlaylist: the service moves its current index and writes its
	 * playbackState.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from PLAYER_TYPE on each action and otherwise kept, so STATE_CHANGED repeats the last
	 * one sent.
	 */
	private int playerType;
	private final Handler handler = new Handler();

	/**
	 * Broadcasts the position every second while playing.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			Intent intent = broadcastIntent("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
			sendBroadcast(intent);
			// Posts itself again after each run. Only setState and onDestroy remove it, so the
			// loop ends on any state other than Playing.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null ? intent.getAction() : null);
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction())) {
				play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (playlist != null && action.equals(getNextAction())) {
				playlist.advance(Playlist.AdvanceType.MANUAL);
				prepare(playlist.getCurrentIndex());
			} else if (playlist != null && action.equals(getPrevAction())) {
				playlist.previous();
				prepare(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPrevAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The list the actions play from; what plays now goes on until an action or its end.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * With true, the list set last starts playing at its current track unless something plays
	 * already; false leaves it to the play action.
	 */
	public void setAutoPlay(boolean autoPlay) {
		// false does nothing, and true while playing, paused or preparing leaves that track alone.
		if (autoPlay && isStopped())
			play(-1);
	}

	/**
	 * The track being played, or null when stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title (its URI when it has none); empty when stopped.
	 */
	public String getTrackTitle() {
		if (currentItem == null)
			return "";
		// A null or empty title falls back to the uri, e.g. an untitled remote track shows its
		// URL.
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Whether a track is ready, playing or paused, so its duration and position are known.
	 */
	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * Whether the current track comes over the network.
	 */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/**
	 * In milliseconds; -1 when unknown.
	 */
	public int getDuration() {
		// Also -1 while preparing and after stop, since releasePlayer clears prepared.
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * In milliseconds; -1 when unknown.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (prepared)
			player.seekTo(position);
	}

	/**
	 * The mode is the playlist's, which decides the next track at a track's end.
	 */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Resumes the paused or playing track if it is the one at index; else plays the track at
	 * index. An index of -1 means the list's current track, or its first.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		if (index == -1)
			index = Math.max(playlist.getCurrentIndex(), 0);
		// A Playing track is left as it is. Because prepared is false while preparing, a play
		// request during preparation reloads the track.
		if (prepared && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			if (isPaused()) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			prepare(index);
		}
	}

	private void pause() {
		// Pausing works only from Playing. During preparation the request is lost, and onPrepared
		// still starts playback.
		if (isPlaying()) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		// stopSelf ends the service only once no screen is bound to it.
		stopSelf();
	}

	/**
	 * Loads the track at index: an asset of the playlist's folder, a local file, or a URL. It
	 * starts once prepared; an index out of range stops.
	 */
	private void prepare(int index) {
		AudioItem item = (playlist != null ? playlist.getItem(index) : null);
		// A null item, whether from having no playlist or from getItem at that index, stops
		// playback instead of loading.
		if (item == null) {
			stop();
			return;
		}
		// The old player is released first so at most one MediaPlayer exists, and prepared stays
		// false until onPrepared.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		// These broadcasts and the Preparing state go out before the data source is set, so
		// screens show the new track even if loading then fails.
		sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle());
		sendBroadcast(text);
		try {
			if (item.isAsset()) {
				String folder = (playlist.folder != null ? playlist.folder : "");
				// Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; with no folder the
				// uri alone is the asset path.
				AssetFileDescriptor afd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Example: startIndex 30000 seeks to 30 s before starting; 0 or less starts at the
		// beginning. The reset makes the offset apply to one track only.
		if (startIndex > 0)
			mp.seekTo(startIndex);
		startIndex = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the playlist's repeat mode picks the next track, in its (shuffled) order;
	 * with none left playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null)
			playlist.advance(Playlist.AdvanceType.AUTOMATIC);
		prepare(playlist != null ? playlist.getCurrentIndex() : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
		// which would move on to the next track.
		return true;
	}

	/**
	 * The current track can't be played: playback stops and ERROR names the track.
	 */
	private void fail() {
		// The title is read first because stop clears currentItem. Receivers get STATE_CHANGED
		// Stopped before ERROR.
		String title = getTrackTitle();
		stop();
		Intent intent = broadcastIntent("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
		sendBroadcast(intent);
	}

	private void setState(PlaybackState state) {
		this.state = state;
		// The playlist keeps a copy of the state, so anyone holding it sees playback without
		// binding.
		if (playlist != null)
			playlist.playbackState = state;
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing)
			handler.postDelayed(positionUpdater, 1000);
		Intent intent = broadcastIntent("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		// prepared is cleared first, so getDuration, getPosition and seekTo treat the service as
		// unprepared from here on, even when there is no player.
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private Intent broadcastIntent(String name) {
		Intent intent = new Intent(BROADCAST + name);
		// Receivers must list CATEGORY_DEFAULT in their intent filter, since a broadcast only
		// matches filters that contain all of its categories.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
