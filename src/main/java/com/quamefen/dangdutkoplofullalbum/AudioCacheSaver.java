/*
 * Runs on the IntentService worker thread. The map arrives parcelled in AUDIO_CACHE,
 * AudioCacheMap.writeTo fills an AtomicFile, and the outcome goes back only as a broadcast.
 * AudioCacheLoader given the same FILENAME reads the saved map back.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/*
 *	Writes the AUDIO_CACHE map to FILENAME in the app's files folder, then broadcasts SAVED or
 *	ERROR with FILENAME.
 * */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.quamefen.dangdutkoplofullalbum.extra.AUDIO_CACHE");
		Intent result = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.SAVED");
		// AtomicFile keeps the old file until the new one is complete.
		AtomicFile file = new AtomicFile(getFileStreamPath(filename));
		FileOutputStream out = null;
		try {
			out = file.startWrite();
			cache.writeTo(out);
			file.finishWrite(out);
		} catch (IOException e) {
			// failWrite drops the unfinished new file and restores the old one, so the previous
			// save stays readable.
			file.failWrite(out);
			result.setAction("com.quamefen.dangdutkoplofullalbum.AudioCacheSaver.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME goes back with either action, so a receiver can tell which save the answer
		// refers to.
		result.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
