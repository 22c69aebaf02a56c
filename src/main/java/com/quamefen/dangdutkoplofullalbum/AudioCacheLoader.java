/*
 * Runs on the IntentService worker thread, one request at a time. The file is opened through
 * AtomicFile and parsed by AudioCacheMap.readFrom, and the result travels back only as a
 * broadcast, so callers must register for LOADED and ERROR.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 *	Reads the cache map from FILENAME in the app's files folder, then broadcasts LOADED with it as
 *	AUDIO_CACHE, or ERROR; both with FILENAME.
 * */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME");
		Intent result = new Intent("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.LOADED");
		try {
			// openRead first puts back a backup left by an AtomicFile write that never finished,
			// so the last complete save is what gets read.
			FileInputStream in = new AtomicFile(getFileStreamPath(filename)).openRead();
			try {
				result.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUDIO_CACHE", AudioCacheMap.readFrom(in));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Nothing saved under that name yet: the cache starts empty.
			result.putExtra("com.quamefen.dangdutkoplofullalbum.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (IOException e) {
			// A read or parse failure turns the action into ERROR with no AUDIO_CACHE extra. A
			// missing file never arrives here, because its narrower catch comes first.
			result.setAction("com.quamefen.dangdutkoplofullalbum.AudioCacheLoader.broadcast.ERROR");
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.quamefen.dangdutkoplofullalbum.extra.FILENAME", filename);
		sendBroadcast(result);
	}
}
