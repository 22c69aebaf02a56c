/*
 * Listener for the tag reader. When tags arrive, or null when reading failed, it closes dialog 3
 * and copies title and description from the item and artist, album and year from the tags into the
 * activity. It then opens dialog 2.
 */
package com.quamefen.dangdutkoplofullalbum;

final class Audio218470_TrackInfoCallback implements TrackInfoListener {
    final Audio218470 outer;
    final AudioItem audioItem;

    Audio218470_TrackInfoCallback(Audio218470 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.stopRefreshAnimation();
        this.outer.trackInfoTitle = this.audioItem.title;
        // Null means no tags could be read. Empty strings then replace the three fields so none of
        // them is ever null.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.setupList();
        // This flag is set before showDialog(2) opens the dialog.
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoScrollY = 0;
        this.outer.showDialog(2);
    }
}
