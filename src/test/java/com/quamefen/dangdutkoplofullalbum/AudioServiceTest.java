/*
 * Drives the playback service under Robolectric with a two-track playlist and checks how it
 * behaves when tracks end or fail, using the broadcasts it sends. setUp registers one receiver for
 * all five broadcast actions, and extras() reads values back out of them in delivery order. play()
 * builds a service, gives it a playlist and sends the play action with a track index. idle() then
 * advances the main looper so the shadow media players reach their ends or their scheduled errors.
 * Each test sets the shadow media info or exceptions before calling play().
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Package prefix that both broadcast actions and extra keys are built from, so the error
	 * broadcast is P + "broadcast.ERROR" and its message is P + "extra.ERROR_MESSAGE".
	 */
	static final String P = "com.quamefen.dangdutkoplofullalbum.";
	final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in delivery order and never cleared, so within one test extras() sees
	 * every broadcast since setUp.
	 */
	final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String name : "STATE_CHANGED POSITION_CHANGED NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED ERROR".split(" ")) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent filter matches only when it lists every category the intent carries, so this
		// lets broadcasts that have the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Titles are fixed as "One" and "Two" with empty descriptions, so files and types must have
	 * two entries each to line up; the repeat mode is set on the built list afterwards.
	 */
	Playlist playlist(Playlist.RepeatMode mode, String[] files, String[] types) {
		Playlist list = new Playlist.PlaylistExpander("Audio218472/playlist_696827_647284_218472", "Album")
				.expand(app, files, new String[] {"One", "Two"}, new String[] {"", ""}, types).build();
		list.repeatMode = mode;
		return list;
	}

	Playlist album(Playlist.RepeatMode mode) {
		return playlist(mode, new String[] {"track1.wav", "track2.wav"}, new String[] {"asset", "asset"});
	}

	AudioService play(Playlist list, int index) {
		// setPlaylist comes before onStartCommand so the play action finds the list, and the track
		// index goes in as an extra.
		AudioService service = Robolectric.buildService(AudioService.class, new Intent(P + "audio.action.START")).create().get();
		service.setPlaylist(list);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		return service;
	}

	static void idle(int ms) {
		// Moves the looper clock forward by ms and runs whatever became due, which is how a 1500
		// ms track reaches its end.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	List<String> extras(String broadcast, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + "broadcast." + broadcast)) {
				// String.valueOf turns an enum into its name and a missing extra into "null".
				values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
			}
		}
		return values;
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// Every data source gets a 1500 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// OFF goes on to the next track, and stops after the last one.
		Playlist list = album(Playlist.RepeatMode.OFF);
		AudioService service = play(list, 0);
		// 1600 ms is past the first track's 1500 ms, so it completes and OFF moves on to index 1.
		idle(1600);
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		// Entry 0 is the first track's text; entry 1 must be the second track's title.
		assertEquals("[Two]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").subList(1, 2).toString());
		assertEquals("[1000]", extras("POSITION_CHANGED", "SEEK_POSITION").toString());
		idle(1600);
		// After the last track ends in OFF mode, the index falls to -1 and each track has given
		// Preparing then Playing before the final Stopped.
		assertEquals(-1, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
		assertEquals("[Preparing, Playing, Preparing, Playing, Stopped]", extras("STATE_CHANGED", "STATE").toString());
		// ONE_TRACK plays the track again; ALL_TRACKS goes from the last track to the first.
		list = album(Playlist.RepeatMode.ONE_TRACK);
		// Starting on the last track means one track length shows the repeat rule: ONE_TRACK stays
		// on 1, ALL_TRACKS wraps to 0.
		play(list, 1);
		idle(1600);
		assertEquals(1, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
		list = album(Playlist.RepeatMode.ALL_TRACKS);
		play(list, 1);
		idle(1600);
		assertEquals(0, list.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
	}

	@Test
	public void unplayableTrackGivesError() {
		// A file that can't be opened, and a stream that fails while playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.wav"), new IOException("missing"));
		// With a duration of -1, the only event this stream gets is the error scheduled 500 ms
		// into playback.
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(-1, 0);
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:1/live"), broken);
		Playlist list = playlist(Playlist.RepeatMode.ALL_TRACKS, new String[] {"/sdcard/missing.wav", "http://127.0.0.1:1/live"},
				new String[] {"file", "stream"});
		AudioService service = play(list, 0);
		idle(100);
		assertTrue(service.isStopped());
		// The next action (start id 2) moves on to the stream, which plays until its error.
		service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
		idle(100);
		assertTrue(service.isPlaying());
		idle(500);
		assertTrue(service.isStopped());
		// One error broadcast per failed track, each built from that track's title.
		assertEquals("[Unable to play One, Unable to play Two]", extras("ERROR", "ERROR_MESSAGE").toString());
	}
}
