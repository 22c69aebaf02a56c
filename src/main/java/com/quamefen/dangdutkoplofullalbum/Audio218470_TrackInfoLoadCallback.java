/*
 * Links a stream metadata load to the activity. onLoaded hands the result to showTrackInfo with
 * the item captured at construction, and onError only records certain failures.
 */
package com.quamefen.dangdutkoplofullalbum;

final class Audio218470_TrackInfoLoadCallback implements MediaCallback.ItemLoadListener {
    final Audio218470 outer;
    final AudioItem audioItem;

    Audio218470_TrackInfoLoadCallback(Audio218470 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String url, int event) {
        // Events -3 and -1 store the url in lastBadHtml. Event -2 and any other event are ignored.
        switch (event) {
            case -3:
            case -1:
                // Overwrites any earlier value, so only the most recent failing url is kept.
                this.outer.lastBadHtml = url;
                return;
            case -2:
            default:
                return;
        }
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        // The loaded result is passed back together with the item this listener was created for.
        this.outer.showTrackInfo(this.audioItem, trackData);
    }
}
