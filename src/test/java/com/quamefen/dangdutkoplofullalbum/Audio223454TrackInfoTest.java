/*
 * Fakes the tags of a file path, saves a playlist that holds only that file, and opens its track
 * info. It reuses AlbumScreenTest's helpers, calling bindPlayer() itself because that runner is
 * not used here.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio223454 shows a local file's tags in track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio223454TrackInfoTest {

	@Test
	public void fileTagsInTrackInfo() throws Exception {
		String path = "/sdcard/Music/song.mp3";
		// Robolectric's retriever returns these values for this path, so no real file is needed.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AlbumScreenTest screen = new AlbumScreenTest(Audio223454.class);
		screen.bindPlayer();
		screen.savePlaylist("{\"title\":\"Song\",\"uri\":\"" + path + "\",\"type\":\"file\"}");
		screen.open();
		screen.contextMenu(0, 6);
		// Same wait as awaitInfo(): up to about 5 s while the progress dialog is up.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(10);
			screen.run();
		}
		// Joining the four fields lets one assertion report all of them together.
		assertEquals("Tune|Singer|Best|1999", screen.dialogText(R.id.title_text) + "|" + screen.dialogText(R.id.artist_text) + "|"
				+ screen.dialogText(R.id.album_text) + "|" + screen.dialogText(R.id.year_text));
	}
}
