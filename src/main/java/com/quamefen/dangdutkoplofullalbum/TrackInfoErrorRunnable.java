package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio223457 owner;

	TrackInfoErrorRunnable(Audio223457 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The track info dialog is not shown, so the toast alone reports the failure.
		this.owner.removeDialog(Audio223457.PROGRESS_DIALOG);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
