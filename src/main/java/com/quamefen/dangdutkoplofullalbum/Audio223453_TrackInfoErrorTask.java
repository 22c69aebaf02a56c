/*
 * Closes dialog 3 of the Audio223453 passed in and shows the unable-to-get-track-info string as a
 * long toast, with that same instance serving as the toast's Context.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

// Reports that the track info could not be obtained.
final class Audio223453_TrackInfoErrorTask
implements Runnable
{
  final Audio223453 audio;

  Audio223453_TrackInfoErrorTask(Audio223453 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
	  this.audio.removeDialog(3);
	  // Dialog 3 is removed before the toast.
	  Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
