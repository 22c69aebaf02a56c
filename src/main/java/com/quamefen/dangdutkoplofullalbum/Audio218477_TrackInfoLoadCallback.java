/*
 * Links a stream metadata load to the activity. onLoaded passes the result and the item captured
 * at construction to showTrackInfo, and onError keeps some failures in lastBadHtml.
 */
package com.quamefen.dangdutkoplofullalbum;

	@SuppressWarnings("synthetic-access")
	final class Audio218477_TrackInfoLoadCallback implements MediaCallback.ItemLoadListener {
		final Audio218477 outer;
		final AudioItem item;

		Audio218477_TrackInfoLoadCallback(Audio218477 activity, AudioItem item) {
			super();
			this.outer = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(TrackData result) {
			outer.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String errorMessage, int status) {
			// Only statuses -3 and -1 record the message. All others are ignored.
			switch (status) {
			case -3:
			case -1:
				outer.lastBadHtml = errorMessage;
				break;
			}
		}
	}
