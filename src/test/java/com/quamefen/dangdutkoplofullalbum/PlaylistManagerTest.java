/*
 * Exercises the eight per-album playlist manager services. They are found by name through
 * reflection, because each is its own class with static getters and setters, and one album uses
 * different method names. request() builds an album's action intent with its file name. run()
 * clears the recorded broadcasts, handles one intent on a newly created service and returns the
 * broadcasts as "ACTION" or "ACTION STATUS". The stored status is read from each manager's shared
 * preferences. Expand, save and load run in sequence, because each step reads the file or static
 * list the one before left.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String PKG = "com.quamefen.dangdutkoplofullalbum";
	static final String[] ALBUMS = {"218470", "218472", "218476", "218477", "223453", "223454", "223455", "223457"};
	final Application app = RuntimeEnvironment.getApplication();

	@SuppressWarnings("unchecked")
	static Class<? extends IntentService> manager(String album) throws Exception {
		return (Class<? extends IntentService>) Class.forName(PKG + ".Audio" + album + "_PlaylistManager");
	}

	// the manager's static list, under its own getter and setter names
	static Playlist current(String album) throws Exception {
		// invoke(null) because the methods are static; only 223454 uses the getPlaylist and
		// setPlaylist names.
		return (Playlist) manager(album).getDeclaredMethod(album.equals("223454") ? "getPlaylist" : "getCurrentPlaylist").invoke(null);
	}

	static void setCurrent(String album, Playlist playlist) throws Exception {
		manager(album).getDeclaredMethod(album.equals("223454") ? "setPlaylist" : "setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	static Intent request(String album, String action) {
		// Action names are per album while extra keys are shared; for 218470, LOAD becomes PKG +
		// ".Audio218470.PlaylistManager.action.LOAD" with the file Audio218470_playlist.json.
		return new Intent(PKG + ".Audio" + album + ".PlaylistManager.action." + action)
				.putExtra(PKG + ".PlaylistManager.extra.FILENAME", "Audio" + album + "_playlist.json");
	}

	static Intent load(String album, long maxAge) {
		// The maximum age is a long in milliseconds; 86400000 is one day.
		return request(album, "LOAD").putExtra(PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	}

	// as the screens send it: the empty list with the key first, then the four array ids
	Intent expand(String album) throws Exception {
		Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
		skeleton.key = "Audio" + album + "/playlist_696827_647284_" + album;
		// The manager expands the list it already holds, so the empty list with the key has to be
		// set before the EXPAND intent runs.
		setCurrent(album, skeleton.build());
		Intent intent = request(album, "EXPAND").putExtra(PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		for (String[] kind : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
			intent.putExtra(PKG + ".PlaylistManager.extra." + kind[0] + "_RES_ID", app.getResources().getIdentifier("Audio" + album + "_track_" + kind[1], "array", PKG));
		return intent;
	}

	/** Runs one request on a new manager and returns what it broadcast: "ACTION" or "ACTION STATUS". */
	List<String> run(String album, Intent intent) throws Exception {
		// Clearing first means only this request's broadcasts come back.
		shadowOf(app).clearBroadcastIntents();
		// handleIntent runs the work on the test thread, so every broadcast has been recorded by
		// the time it returns.
		Robolectric.buildIntentService(manager(album), intent).create().handleIntent();
		return broadcasts();
	}

	List<String> broadcasts() {
		List<String> sent = new ArrayList<String>();
		for (Intent b : shadowOf(app).getBroadcastIntents()) {
			String status = b.getStringExtra(PKG + ".PlaylistManager.extra.STATUS");
			// Keeps the text after the last dot and adds any status, giving for example
			// "PLAYLIST_NOT_LOADED STALE".
			sent.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return sent;
	}

	SharedPreferences status(String album) {
		// Each manager has its own preference file, and its status is kept under the key STATUS.
		return app.getSharedPreferences(PKG + ".Audio" + album + ".PlaylistManager", 0);
	}

	void writeFile(String text) throws Exception {
		writeFile("218470", text);
	}

	void writeFile(String album, String text) throws Exception {
		// Mode 0 is private and overwrites any earlier file of the same name.
		FileOutputStream out = app.openFileOutput("Audio" + album + "_playlist.json", 0);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void eachManagerExpandsItsAlbumSavesAndLoadsIt() throws Exception {
		for (String album : ALBUMS) {
			assertEquals(album, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(album, expand(album)));
			Playlist expanded = current(album);
			assertEquals(album, 3, expanded.size());
			// Each album's arrays hold three tracks; the folder is the part of the key before the
			// slash, so "Audio218470/playlist_..." gives "Audio218470".
			assertEquals("Track 3", expanded.getItem(2).title);
			assertEquals("track3.wav", expanded.getUri(2));
			assertEquals("Audio" + album, expanded.folder);
			assertTrue(new File(app.getFilesDir(), "Audio" + album + "_playlist.json").exists());

			// The index is changed before SAVE, so the later load must bring back 1.
			expanded.setCurrentIndex(1);
			assertEquals(album, List.of("PLAYLIST_SAVED"), run(album, request(album, "SAVE")));
			// Clearing the static list shows that LOAD reads the file and not the list still held.
			setCurrent(album, null);
			assertEquals(album, List.of("PLAYLIST_LOADED"), run(album, load(album, 86400000)));
			assertTrue(album, current(album).hasSameOrder(expanded));
			assertEquals(1, current(album).getCurrentIndex());
			// A file loaded within its maximum age leaves the status FRESH.
			assertEquals("FRESH", status(album).getString("STATUS", null));
		}
	}

	@Test
	public void loadTellsOldMissingAndBadFilesApart() throws Exception {
		// The saved time is two days back, past the one-day limit, so the load reports STALE and
		// leaves the list null.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		Audio218470_PlaylistManager.setCurrentPlaylist(null);
		writeFile("{\"saved\":" + twoDaysAgo + ",\"id\":\"A/b\",\"items\":[{\"title\":\"T\",\"uri\":\"t.wav\",\"type\":\"asset\"}]}");
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run("218470", load("218470", 86400000)));
		assertNull(Audio218470_PlaylistManager.getCurrentPlaylist());
		// a max age of 0 takes a file of any age
		assertEquals(List.of("PLAYLIST_LOADED"), run("218470", load("218470", 0)));
		assertEquals("t.wav", Audio218470_PlaylistManager.getCurrentPlaylist().getUri(0));
		// The id "A/b" gives the folder "A", the same split as the key.
		assertEquals("A", Audio218470_PlaylistManager.getCurrentPlaylist().folder);

		// a file that is not a saved playlist fails the load without an exception: ERROR_LOADING, in every manager
		for (String album : ALBUMS) {
			// JSON with no saved time and no id is not taken as a saved playlist.
			writeFile(album, "{\"items\":[]}");
			assertEquals(album, List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(album, load(album, 0)));
			assertEquals(album, "ERROR_LOADING", status(album).getString("STATUS", null));
		}
		// delete() returning true also confirms the earlier loads left the file in place.
		assertTrue(new File(app.getFilesDir(), "Audio218470_playlist.json").delete());
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run("218470", load("218470", 0)));
	}

	@Test
	public void multiByteTitlesComeBackFromAFileOfSeveralBuffers() throws Exception {
		String[] titles = new String[200], files = new String[200], types = new String[200];
		for (int i = 0; i < 200; i++) {
			// 50 pairs of a 2-byte and a 3-byte UTF-8 character make each title over 250 bytes, so
			// some characters fall across the reader's buffer ends.
			titles[i] = "Lagu " + "\u00fc\u20ac".repeat(50) + i; // 2- and 3-byte characters over each buffer's end
			files[i] = "track" + i + ".wav";
			types[i] = "asset";
		}
		// The titles serve as descriptions too, which doubles the file's size.
		setCurrent("218470", new Playlist.PlaylistExpander("A/b", "t").expand(app, files, titles, titles, types).build());
		assertEquals(List.of("PLAYLIST_SAVED"), run("218470", request("218470", "SAVE")));
		// More than 4096 bytes means the file can't be read in a single buffer.
		assertTrue(new File(app.getFilesDir(), "Audio218470_playlist.json").length() > 4096);
		setCurrent("218470", null);
		assertEquals(List.of("PLAYLIST_LOADED"), run("218470", load("218470", 0)));
		for (int i = 0; i < 200; i++)
			assertEquals(titles[i], current("218470").getItem(i).title);
	}

	@Test
	public void cancelStopsTheManagerAndWhatComesAfter() throws Exception {
		for (String album : ALBUMS) {
			// as the system hands it on: onStartCommand, where CANCEL is acted on, before the queued EXPAND
			IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(album), expand(album)).create();
			controller.get().onStartCommand(request(album, "CANCEL"), 0, 1);
			assertTrue(shadowOf(controller.get()).isStoppedBySelf());

			shadowOf(app).clearBroadcastIntents();
			// The queued EXPAND still runs afterwards and must end in the cancel error.
			controller.handleIntent();
			// one error, and the status stays CANCELLED_EXPANDING
			assertEquals(album, List.of("ERROR CANCELLED_EXPANDING"), broadcasts());
			assertEquals(album, "CANCELLED_EXPANDING", status(album).getString("STATUS", null));
		}
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// With no STATUS stored, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio218470_PlaylistManager.getStatus(app));
		status("218470").edit().putString("STATUS", "EXPANDING").commit();
		// EXPANDING counts as loading, saving and expanding at once, while SAVING counts only as
		// saving.
		assertTrue(Audio218470_PlaylistManager.isLoading(app) && Audio218470_PlaylistManager.isSaving(app) && Audio218470_PlaylistManager.isExpanding(app));
		status("218470").edit().putString("STATUS", "SAVING").commit();
		assertTrue(Audio218470_PlaylistManager.isSaving(app));
		assertFalse(Audio218470_PlaylistManager.isLoading(app) || Audio218470_PlaylistManager.isExpanding(app));
	}

	@Test
	public void playlistEntriesExpandIntoTheirTracks() throws Exception {
		// This checks the track types and files arrays: the first album's arrays can be expanded
		// and the second album's can't.
		assertTrue(Playlist.isExpandable(app, R.array.Audio218470_track_types, R.array.Audio218470_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio218472_track_types, R.array.Audio218472_track_files));

		File list = new File(app.getFilesDir(), "radio.m3u");
		FileOutputStream out = new FileOutputStream(list);
		// Three entries: an EXTINF length of -1 makes a live stream titled Radio; the relative
		// song.mp3 is resolved against the playlist's own directory as a FILE; and /abs/x.mp3,
		// with no EXTINF, takes its file name as its title.
		out.write("#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n#EXTINF:5,Song\nsong.mp3\n/abs/x.mp3\n".getBytes("UTF-8"));
		out.close();
		String[] one = {"d"};
		Playlist playlist = new Playlist.PlaylistExpander("A/b", "t").expand(app, new String[] {list.getPath()}, one, one, new String[] {"playlist"}).build();
		assertEquals(3, playlist.size());
		assertEquals("Radio", playlist.getItem(0).title);
		assertTrue(playlist.getItem(0).type.isLiveStream());
		assertEquals(AudioItem.TrackType.FILE, playlist.getItem(1).type);
		assertEquals(list.getParent() + "/song.mp3", playlist.getUri(1));
		assertEquals("x.mp3", playlist.getItem(2).title);

		// a playlist file that can't be read fails the expansion
		assertNull(new Playlist.PlaylistExpander("A/b", "t").expand(app, new String[] {"/no/such.m3u"}, one, one, new String[] {"playlist"}).build());
	}
}
