/*
 * Runnable for a failed track-info request. The track-info dialog stays closed and a long toast
 * reports the failure.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

	final class Audio218477_TrackInfoErrorTask implements Runnable {
		final Audio218477 outer;

		Audio218477_TrackInfoErrorTask(Audio218477 activity) {
			super();
			outer = activity;
		}

		@Override
		public final void run() {
			// The progress dialog is closed on failure too, before the toast is shown.
			outer.removeDialog(Audio218477.DIALOG_GETTING_TRACK_INFO_ID);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}

	}
