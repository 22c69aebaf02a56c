/*
 * Removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final AndromoActivity audio;

	TrackInfoErrorTask(AndromoActivity audioParam) {
		audio = audioParam;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
