package com.quamefen.dangdutkoplofullalbum;

final class Audio218470$17 implements TrackInfoListener {
    final Audio218470 outer;
    final AudioItem audioItem;

    Audio218470$17(Audio218470 audio218470, AudioItem audioItem2) {
        this.outer = audio218470;
        this.audioItem = audioItem2;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio218470.access$5100(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoDetails = trackInfo.details;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoDetails = "";
        }
        this.outer.infoExtra = "";
        this.outer.infoSource = this.audioItem.source;
        Audio218470.access$4900(this.outer);
        // This flag is set before showDialog(2) opens the dialog.
        this.outer.trackInfoReady = true;
        Audio218470.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
