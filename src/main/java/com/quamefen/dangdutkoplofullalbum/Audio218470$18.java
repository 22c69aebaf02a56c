package com.quamefen.dangdutkoplofullalbum;

final class Audio218470$18 implements Runnable {
    final Audio218470 outer;
    final AudioItem audioItem;

    Audio218470$18(Audio218470 audio218470, AudioItem audioItem2) {
        this.outer = audio218470;
        this.audioItem = audioItem2;
    }

    @Override
    public final void run() {
        // This fallback fills in only title and source. The artist, album, details and extra
        // fields are cleared before dialog 2 opens.
        this.outer.removeDialog(3);
        Audio218470.access$5100(this.outer);
        Audio218470.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoDetails = "";
        this.outer.infoExtra = "";
        this.outer.infoSource = this.audioItem.source;
        Audio218470.access$4900(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
