package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio218476 owner;
	
	TrackInfoErrorTask(Audio218476 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Only reports the failure; the track info fields are left unchanged.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
