/*
 * Plays the role of Audio223453_TrackInfoLoadCallback for Audio223454. The bound item and its
 * TrackData go to showTrackInfoDialog. An error only stores the html in lastHtml, for reasons -3
 * and -1, and leaves the screen otherwise as it was.
 */
package com.quamefen.dangdutkoplofullalbum;

/**
 * Gets fetch results for a single item and passes them to the owning Audio223454.
 */
final class Audio223454_TrackInfoLoadCallback implements MediaCallback.ItemLoadListener {
	final Audio223454 audio;
	final AudioItem item;
	
	Audio223454_TrackInfoLoadCallback(Audio223454 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackData trackData) 
	{
		// The item captured at construction is shown, not anything from trackData.
		audio.showTrackInfoDialog(item, trackData);
	}
	
	@Override
	public final void onError(String html, int errorReason) 
	{
		// Keep the html only for error reasons -3 and -1.
		switch (errorReason) {
		case -3:
		case -1:
			audio.lastHtml = html;
			break;
		default:
			break;
		}
	}

}
