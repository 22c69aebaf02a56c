/*
 * Handles one intent at a time on the IntentService's worker thread. It opens the track by its
 * kind; on Android 10 and later it inserts a MediaStore row first and writes into it, and on older
 * versions it writes the file into the public folder first and then inserts a row pointing at it.
 * The row's URI then becomes the system default for the type, and a failure removes the row before
 * the error is broadcast.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 *	Copies the AUDIO_ITEM (an asset of AUDIO_FOLDER, a local file or a remote file) into the shared
 *	Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes it the default
 *	sound of RINGTONE_TYPE; then broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 * */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.AUDIO_FOLDER");
		// Any type other than notification or alarm, including a missing extra, is treated as a
		// ringtone for both the folder and the flag column.
		int type = intent.getIntExtra("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The copy keeps the track's file name: "x/song.mp3" is saved as "song.mp3", and its
		// extension picks the MIME type below, null when the extension is not known.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
				: type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
		Intent result = new Intent("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.RINGTONE_SET");
		Uri uri = null;
		try {
			InputStream in;
			// An asset URI is relative to the album folder, so it is opened as folder + "/" + uri.
			if (item.isAsset())
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			else if (item.isRemote())
				in = new URL(item.uri).openStream();
			else
				in = new FileInputStream(item.uri);
			try {
				// From Android 10 on, apps add files to the shared folders through the MediaStore.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
					// uri is set before copying, so a failed write still finds the row to delete.
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
					file.getParentFile().mkdirs();
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getPath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
				}
			} finally {
				in.close();
			}
			// Changing the system default can throw SecurityException when the app may not write
			// system settings; it is caught below like a failed copy.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | SecurityException e) {
			// A sound that was added is taken out again.
			if (uri != null)
				getContentResolver().delete(uri, null, null);
			result.setAction("com.quamefen.dangdutkoplofullalbum.SetRingtoneService.ERROR");
			// getMessage can be null, and the extra is then null.
			result.putExtra("com.quamefen.dangdutkoplofullalbum.extra.ERROR_MESSAGE", e.getMessage());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}
}
