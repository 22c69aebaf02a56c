/*
 * Runnable for a failed track-info request. It discards the activity's dialog 3 and shows a long
 * toast with unable_to_get_track_info.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

final class Audio218472_TrackInfoErrorTask
	implements Runnable
{
	final Audio218472 activity;
	Audio218472_TrackInfoErrorTask(Audio218472 activity)
	{
		this.activity = activity;
		
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 closes without any track info being shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
