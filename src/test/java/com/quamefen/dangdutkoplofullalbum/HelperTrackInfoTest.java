/*
 * Runs one test for each screen class through the parameterized runner, reusing the
 * AlbumScreenTest driver to bind a player, open the screen and pick track info from a track's
 * context menu. The shadow retriever gets the file's tags before the menu is used. Each dialog is
 * dismissed and removed before the next one is requested, so views from a dialog shown earlier are
 * not read again.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The track info of the screens that get it through their helpers (Audio218476: TrackInfoCallback,
 * ClearTrackInfoTask, TrackInfoErrorTask; Audio223453: the same three with its name before them): a
 * local file's tags, an asset that cannot be opened (the item's title alone), and the info asked
 * for with nothing pending (a toast).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HelperTrackInfoTest {

	/**
	 * The "{0}" name labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { Audio218476.class }, { Audio223453.class } });
	}

	final Class<? extends Activity> screenClass;

	public HelperTrackInfoTest(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Test
	public void tagsOrTheItemAloneOrAToast() throws Exception {
		AlbumScreenTest screen = new AlbumScreenTest(screenClass);
		screen.bindPlayer();
		screen.open();
		String path = "/sdcard/Music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		AudioItem song = screen.item(0);
		// The item is changed in place before the menu is opened, so the screen reads the new path
		// and type.
		song.uri = path;
		song.type = AudioItem.TrackType.FILE;
		screen.contextMenu(0, 6);
		assertEquals("Singer Album 2019", screen.dialogText(R.id.artist_text) + " " + screen.dialogText(R.id.album_text) + " " + screen.dialogText(R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();
		// Removing dialog 2 makes the next request build it afresh instead of reusing the first
		// dialog's views and text.
		screen.activity.removeDialog(2);

		song.uri = "missing.wav";
		song.type = AudioItem.TrackType.ASSET;
		screen.contextMenu(0, 6);
		// An asset that can't be opened still fills the title and description from the item, and
		// the artist row is hidden.
		assertEquals("Track 1", screen.dialogText(R.id.title_text));
		assertEquals(song.description, screen.dialogText(R.id.description_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

		screen.activity.showDialog(3);
		screen.run();
		// The message is compared through the string resource, so the check holds in any locale.
		assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
