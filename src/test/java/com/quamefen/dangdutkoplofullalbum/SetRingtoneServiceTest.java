/*
 * Runs the ringtone service with the item, folder and ringtone type the screens send, then checks
 * its last broadcast and the system's default sound for that type. set() handles the intent on the
 * test thread, idles the main looper so posted work runs, and returns the last broadcast once it
 * has confirmed the broadcast carries the default category.
 */
package com.quamefen.dangdutkoplofullalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix for this service's actions and extras; the error message key at the end uses the
	 * app-wide extra prefix instead.
	 */
	static final String P = "com.quamefen.dangdutkoplofullalbum.SetRingtoneService.";
	final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service with the extras the screens give and returns what it broadcast. */
	Intent set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", "Audio218470").putExtra(P + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast counts; with none sent, get(-1) throws
		// IndexOutOfBoundsException.
		Intent result = sent.get(sent.size() - 1);
		assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
		return result;
	}

	@Test
	public void assetTrackBecomesTheDefaultSound() throws Exception {
		// An asset item is read from the folder given in the extras, here Audio218470/track2.wav,
		// and its bytes must match the new default sound.
		Intent result = set(new AudioItem("Track 2", "", "track2.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
		assertEquals(P + "RINGTONE_SET", result.getAction());
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertArrayEquals(app.getAssets().open("Audio218470/track2.wav").readAllBytes(),
				app.getContentResolver().openInputStream(sound).readAllBytes());
		Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null);
		assertTrue(row.moveToFirst());
		// The copy goes under the Alarms directory of external storage; startsWith lets the file
		// name carry an ending after track2.
		assertTrue(row.getString(0).startsWith(new File(Environment.getExternalStorageDirectory(), "Alarms/track2").getPath()));
		assertEquals("Track 2", row.getString(1));
		// An alarm-type set marks the media row as an alarm.
		assertEquals(1, row.getInt(2));
	}

	@Test
	public void missingFileEndsInError() {
		Intent result = set(new AudioItem("Gone", "", "/no/such/track.wav", AudioItem.TrackType.FILE), RingtoneManager.TYPE_RINGTONE);
		assertEquals(P + "ERROR", result.getAction());
		assertNotNull(result.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE"));
		// On failure the default for the requested type stays unset, so a fresh environment still
		// returns null.
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
