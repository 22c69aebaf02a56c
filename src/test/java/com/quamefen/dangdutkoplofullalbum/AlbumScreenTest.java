/*
 * Runs every test once for each album screen class in screens(). Each test drives the app as a
 * user would: it opens the screen through the launcher, taps rows, buttons and menus, and checks
 * both the views and the bound AudioService. After each action, run() drains the main looper and
 * delivers any started service intents, so the effects of the action are complete before the
 * assertions. Media playback is faked so that every track lasts 3000 ms, which makes the time
 * labels and end-of-track behaviour predictable.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every album screen offers, each on a screen opened from the launcher,
 * bound to a real AudioService. A screen joins by adding its class to screens(); its album's
 * list must give the three tracks "Track 1" to "Track 3" of 3 s each. The track info test gives
 * the live stream through the album's playlist file, which an expandable album loads; for another
 * the test has its playlist manager load it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest {

	/**
	 * The name pattern "{0}" labels each run with the screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each class listed here needs resources named after its simple name, which the tests find
		// by reflection: the _track_types and _track_files arrays and the _activity_title string.
		return Arrays.asList(new Object[][] { { Audio218470.class }, { Audio218472.class }, { Audio218476.class }, { Audio218477.class }, { Audio223453.class }, { Audio223454.class }, { Audio223455.class }, { Audio223457.class } });
	}

	final Class<? extends Activity> screen;
	/**
	 * Every helper uses the shared Robolectric application, so files, started services and
	 * bindings all go through it.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keeps one instance per service class, so repeated start commands reach the same object and
	 * its state.
	 */
	final Map<Class<?>, Service> services = new HashMap<>();
	AudioService player;
	ActivityController<? extends Activity> controller;
	Activity activity;

	public AlbumScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@Before
	public void bindPlayer() {
		// Every data source reports a duration of 3000 ms and is ready at once; this is where the
		// "0:03" totals and the 3100 ms waits in the tests come from.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The player is created here and registered before the screen opens, so the screen's
		// bindService connects to this exact instance. The tests can then inspect it directly.
		player = Robolectric.buildService(AudioService.class).create().get();
		services.put(AudioService.class, player);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
	}

	/** Opens the screen from the launcher, as a user would, and lets it load its list. */
	void open() throws Exception {
		Activity launcher = LauncherTest.launch();
		// The launcher row's position is the screen's index in MainActivity.ALBUM_CLASSES.
		// Clicking it records the intent that starts the screen.
		shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(Arrays.asList(MainActivity.ALBUM_CLASSES).indexOf(screen.getSimpleName()));
		// The screen is built from the launcher's actual intent, so any extras the launcher adds
		// reach it.
		controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		run();
	}

	/** Runs the main looper and hands each started service intent on to the service it names. */
	void run() throws Exception {
		// Repeats until the looper is idle and no service intent is pending, because handling one
		// intent can post new work or start more services.
		for (Intent intent; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null)
				return;
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// A fresh IntentService is built for each intent, and handleIntent runs its work on
			// this thread before the loop continues.
			if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent();
			else {
				if (!services.containsKey(cls))
					services.put(cls, Robolectric.buildService(cls.asSubclass(Service.class)).create().get());
				// Every start command is sent with startId 1.
				services.get(cls).onStartCommand(intent, 0, 1);
			}
		}
	}

	/** Lets ms of playback time pass. */
	void play(int ms) throws Exception {
		// Moves the main looper's clock forward by ms, so delayed posts such as time label updates
		// and track completion fire. run() then delivers whatever they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		run();
	}

	/** Whether the album's list is expanded by its playlist manager rather than built on the spot. */
	boolean expandable() throws Exception {
		String album = screen.getSimpleName();
		// Reads the resource ids of the album's "<album>_track_types" and "<album>_track_files"
		// arrays by reflection, for example Audio218470_track_types.
		return Playlist.isExpandable(app, R.array.class.getField(album + "_track_types").getInt(null), R.array.class.getField(album + "_track_files").getInt(null));
	}

	/** Saves the album's playlist file with these items. */
	void savePlaylist(String items) throws Exception {
		String album = screen.getSimpleName();
		try (FileOutputStream out = app.openFileOutput(album + "_playlist.json", Context.MODE_PRIVATE)) {
			// The id is built from the album name with its first five characters removed, for
			// example "Audio218470" gives "218470". The items are inserted as raw JSON, so the
			// caller must pass valid, comma-separated objects.
			out.write(("{\"saved\":" + System.currentTimeMillis() + ",\"id\":\"" + album + "/playlist_696827_647284_" + album.substring(5)
					+ "\",\"items\":[" + items + "]}").getBytes("UTF-8"));
		}
	}

	/** Has the album's playlist manager load that file, as an expandable album does on its own. */
	void load() throws Exception {
		String album = screen.getSimpleName();
		// The action and the "<screen>_PlaylistManager" class are derived from the screen's name,
		// so each album reaches its own manager.
		app.startService(new Intent("com.quamefen.dangdutkoplofullalbum." + album + ".PlaylistManager.action.LOAD", null, app, Class.forName(screen.getName() + "_PlaylistManager"))
				.putExtra("com.quamefen.dangdutkoplofullalbum.PlaylistManager.extra.FILENAME", album + "_playlist.json"));
		run();
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		run();
	}

	void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		run();
	}

	boolean checked(int id) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Called first so that the check marks reflect the player's current modes, not the state
		// from when the menu was built.
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	/** Long-presses a row and picks the entry of the context menu's group. */
	void contextMenu(int position, int group) throws Exception {
		pick(position, group);
		run();
	}

	void pick(int position, int group) throws Exception {
		RecyclerView list = list();
		// Converts the adapter position into a child index of the visible rows. The assertion
		// fails if the long press was not handled.
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		// Robolectric shows the context menu as an AlertDialog whose list entries are the
		// MenuItems.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Clicks every entry in the group, so a group is expected to hold a single entry.
			if (((MenuItem) entries.getItem(i)).getGroupId() == group)
				shadowOf(menu).clickOnItem(i);
		}
	}

	/** Waits while the track info is fetched off the main thread (its progress dialog is up). */
	void awaitInfo() throws Exception {
		// Gives up after 500 rounds of 10 ms, about 5 s. Each round's run() delivers the result
		// that the background fetch posted to the main looper.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(10);
			run();
		}
	}

	RecyclerView list() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	AudioItem item(int position) {
		return (AudioItem) ((TrackListAdapter) list().getAdapter()).getItem(position);
	}

	void tap(int position) throws Exception {
		RecyclerView list = list();
		list.getChildAt(position - list.getFirstVisiblePosition()).performClick();
		run();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	String shared() {
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsTheAlbumsTracks() throws Exception {
		open();
		// The title is looked up as the "<album>_activity_title" string by reflection.
		assertEquals(activity.getString(R.string.class.getField(screen.getSimpleName() + "_activity_title").getInt(null)), activity.getTitle());
		RecyclerView list = list();
		assertEquals(3, list.getCount());
		for (int i = 0; i < 3; i++)
			assertEquals("Track " + (i + 1), ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		// Confirms the screen handed its list to the bound player, not only to its own view.
		assertEquals(3, player.getPlaylist().size());
	}

	@Test
	public void tapPlaysTheTrackAndTheTimesMove() throws Exception {
		open();
		tap(1);
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// Only the tapped row carries the activated mark from TrackListAdapter.
		assertTrue(list().getChildAt(1).isActivated());
		assertFalse(list().getChildAt(0).isActivated());
		play(1000);
		assertEquals("0:01", text(R.id.time_current));
		// The total comes from the faked 3000 ms duration: 3000 / 1000 = 3 s, which shows as
		// "0:03".
		assertEquals("0:03", text(R.id.time_total));
	}

	@Test
	public void buttonsStopSeekAndBlinkWhilePaused() throws Exception {
		open();
		tap(0);
		click(R.id.next);
		assertEquals("Track 2", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Track 1", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(3000, seekBar.getMax());
		// A change with fromUser true seeks the player, so the position becomes 2000 and the label
		// becomes "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		run();
		assertEquals(2000, player.getPosition());
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(R.id.play));
		// While paused, the current time label is hidden after 500 ms and shown again after
		// another 500 ms.
		play(500);
		assertFalse(shown(R.id.time_current));
		play(500);
		assertTrue(shown(R.id.time_current));
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(shown(R.id.pause));

		menu(R.id.stop);
		assertTrue(player.isStopped());
		assertTrue(shown(R.id.play));
		// Stopping clears the title and resets the time label to zero.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleIsShownAndKept() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertTrue(checked(R.id.shuffle_mode_on));
		// Reshuffles up to 50 times while the first two rows keep their original order, so the
		// next check truly compares against a changed order.
		for (int i = 0; i < 50 && "Track 1".equals(item(0).title) && "Track 2".equals(item(1).title); i++)
			menu(R.id.shuffle_mode_on); // until the order differs from the rows drawn before
		for (int i = 0; i < 3; i++)
			assertEquals(item(i).title, ((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		// The tapped row must play the title it shows, not the title at that index in the
		// unshuffled order.
		String row = ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString();
		tap(2);
		assertEquals(row, text(R.id.track_title));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertTrue(checked(R.id.shuffle_mode_off));
	}

	@Test
	public void repeatDecidesWhatPlaysAtATracksEnd() throws Exception {
		open();
		// Each click of the indicator moves to the next repeat mode, which the toasts show:
		// single, then all, then off.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertTrue(checked(R.id.repeat_mode_single));
		tap(0);
		// 3100 ms is past the 3000 ms track, so the track ends; with single repeat, Track 1 plays
		// again.
		play(3100);
		assertEquals("Track 1", text(R.id.track_title));
		assertTrue(player.isPlaying());

		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		tap(2);
		// With repeat all, the end of the last track wraps around to Track 1.
		play(3100);
		assertEquals("Track 1", text(R.id.track_title));

		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertTrue(checked(R.id.repeat_mode_all));
		menu(R.id.repeat_mode_off);
		tap(2);
		play(3100);
		// With repeat off, the end of the last track stops the player.
		assertTrue(player.isStopped());
	}

	@Test
	public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
		open();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// Albums whose lists are built on the spot have no refresh item.
		if (!expandable()) {
			assertNull(refresh);
			return;
		}
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		// The refresh item's action view stays expanded until the EXPAND service intent has been
		// handled.
		assertTrue(refresh.isActionViewExpanded());
		// Only peeks at the intent, so the run() below still delivers it to the playlist manager.
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
		run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, list().getCount());
	}

	@Test
	public void sharesWhatPlaysAndOneTrack() throws Exception {
		open();
		tap(1);
		menu(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Track 2"), shared());
		// Changing the item's fields directly is enough for the share text to include them as
		// "(Artist, Album)".
		item(0).artist = "Artist";
		item(0).album = "Album";
		contextMenu(0, 4);
		assertEquals(activity.getString(R.string.listening_to, "Track 1 (Artist, Album)"), shared());
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLoadedListOfTheSameTracksKeepsTheTrackThatPlays() throws Exception {
		open();
		tap(1);
		// %<d reuses the previous argument, so the three copies become Track 1 to 3 with
		// track1.wav to track3.wav.
		String item = "{\"title\":\"Track %d\",\"uri\":\"track%<d.wav\",\"type\":\"asset\"}";
		savePlaylist(String.format(item + "," + item + "," + item, 1, 2, 3));
		load();
		// The loaded list has the same tracks in the same order, so index 1 remains current and
		// next moves to Track 3.
		assertTrue(list().getChildAt(1).isActivated());
		click(R.id.next);
		assertEquals("Track 3", text(R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
		// Port 0 lets the system pick a free loopback port. The handler answers only /7.html, with
		// a comma-separated status line.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream item's URI points at this test server, so the info fetch for the stream reads
		// the status line above.
		savePlaylist("{\"title\":\"Track 1\",\"description\":\"A tone\",\"uri\":\"track1.wav\",\"type\":\"asset\"},"
				+ "{\"title\":\"Radio\",\"description\":\"Live\",\"uri\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/live\",\"type\":\"stream\"}");
		try {
			open();
			if (!expandable())
				load();
			contextMenu(0, 6);
			Dialog info = ShadowDialog.getLatestDialog();
			assertEquals("Track 1", dialogText(R.id.title_text));
			assertEquals(item(0).description, dialogText(R.id.description_text));
			// An asset's info dialog hides the stream status section.
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			info.dismiss();
			activity.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it makes it

			contextMenu(1, 6);
			awaitInfo();
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			// The dialog before the info dialog must be the progress dialog, which shows that the
			// stream's info was fetched in the background.
			assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
			assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text));
			String status = dialogText(R.id.shoutcast_text);
			// The test expects 12 and 9 in the listener line and an online status; the title text
			// follows the numbers in the served line.
			assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online) + "\n" + activity.getString(R.string.metadata_current_listeners, 12, 9)));
		} finally {
			// Stops the server even if an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void setAsRingtoneAfterThePermissionSteps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Denying the WRITE_SETTINGS app op makes the screen ask for that permission first.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		contextMenu(0, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run();
		// Accepting the prompt opens the system's write-settings screen and waits for its result.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		// Once settings can be written, the screen requests a runtime permission with request code
		// 1.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Checked before the grant, so the assertion below shows that the grant itself set the
		// ringtone.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void rotationKeepsTheState() throws Exception {
		open();
		tap(1);
		contextMenu(0, 6);
		awaitInfo();
		// Recreating the activity simulates a rotation; the new instance must reconnect to the
		// same player and rebuild its list.
		controller.recreate();
		activity = controller.get();
		run();
		assertEquals("Track 2", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
		assertEquals(3, list().getCount());
		// The framework shows the kept info dialog again; Robolectric's managed dialogs keep none.
		activity.showDialog(2);
		assertEquals("Track 1", dialogText(R.id.title_text));
	}

	@Test
	public void rotationWhileAnAssetsInfoLoadsShowsItStill() throws Exception {
		open();
		pick(0, 6); // the fetch is still out when the screen turns
		controller.recreate();
		activity = controller.get();
		// The framework makes and prepares the kept progress dialog again, before the list is back.
		activity.showDialog(3);
		awaitInfo();
		assertEquals("Track 1", dialogText(R.id.title_text));
		assertEquals(3, list().getCount());
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		menu(android.R.id.home);
		// Up starts the launcher and finishes this screen.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
