package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio218476's own track info, through its helpers: a local file's tags, an asset that cannot be
 * opened (the item's title alone), and the info asked for with nothing pending (a toast).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio218476TrackInfoTest {

	@Test
	public void tagsOrTheItemAloneOrAToast() throws Exception {
		AlbumScreenTest screen = new AlbumScreenTest(Audio218476.class);
		screen.bindPlayer();
		screen.open();
		String path = "/sdcard/Music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		AudioItem song = screen.item(0);
		song.uri = path;
		song.type = AudioItem.TrackType.FILE;
		screen.contextMenu(0, 6);
		assertEquals("Singer Album 2019", screen.dialogText(R.id.artist_text) + " " + screen.dialogText(R.id.album_text) + " " + screen.dialogText(R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();
		screen.activity.removeDialog(2);

		song.uri = "missing.wav";
		song.type = AudioItem.TrackType.ASSET;
		screen.contextMenu(0, 6);
		assertEquals("Track 1", screen.dialogText(R.id.title_text));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());

		screen.activity.showDialog(3);
		screen.run();
		assertEquals(screen.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
