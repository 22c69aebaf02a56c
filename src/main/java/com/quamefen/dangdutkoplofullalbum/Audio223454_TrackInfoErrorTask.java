/*
 * Takes the same failure steps as Audio223453_TrackInfoErrorTask but names the dialog by
 * Audio223454.PROGRESS_DIALOG, with the screen itself as the toast's Context.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast.
 */
final class Audio223454_TrackInfoErrorTask implements Runnable {
	final Audio223454 audio;
	
	Audio223454_TrackInfoErrorTask(Audio223454 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(Audio223454.PROGRESS_DIALOG);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
