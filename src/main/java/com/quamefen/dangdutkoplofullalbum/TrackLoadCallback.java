package com.quamefen.dangdutkoplofullalbum;

final class TrackLoadCallback implements MediaCallback.ItemLoadListener {
	final Audio223457 owner;
	final AudioItem item;

	TrackLoadCallback(Audio223457 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackData data) {
		this.owner.showTrackInfo(this.item, data);
	}

	@Override
	public final void onError(String currentHtml, int code) {
		// Only codes -1 and -3 store the page in owner.lastHtml. Every other code is ignored.
		switch (code) {
			case -1:
			case -3: {
				this.owner.lastHtml = currentHtml;
				break;
			}
		}
	}
}
