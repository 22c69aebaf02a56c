package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio223457 owner;

	TrackInfoErrorRunnable(Audio223457 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 2 is not shown, so the toast alone reports the failure.
		this.owner.removeDialog(3);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
