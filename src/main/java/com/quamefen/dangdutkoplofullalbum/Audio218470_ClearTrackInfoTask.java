/*
 * Runnable that builds track info from the AudioItem alone. It closes dialog 3, sets the
 * activity's track-info fields, refreshes the list and then opens dialog 2.
 */
package com.quamefen.dangdutkoplofullalbum;

final class Audio218470_ClearTrackInfoTask implements Runnable {
    final Audio218470 outer;
    final AudioItem audioItem;

    Audio218470_ClearTrackInfoTask(Audio218470 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // This fallback fills in only title and description. The artist, album, year and stream
        // fields are cleared before dialog 2 opens.
        this.outer.removeDialog(3);
        this.outer.stopRefreshAnimation();
        // Resets the stored scroll offset so a previous track's position is not carried into this
        // one.
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.setupList();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
