/*
 * Fills the shared track-info fields of Audio223453 from one AudioItem alone, then shows dialog 2.
 * It writes the same fields as Audio223453_TrackInfoCallback, so the dialog can be shown without
 * any extra lookup.
 */
package com.quamefen.dangdutkoplofullalbum;

// Shows the track info dialog without any details beyond the item's own.
final class Audio223453_ClearTrackInfoTask
implements Runnable
{
  final Audio223453 audio;
  final AudioItem item;

  Audio223453_ClearTrackInfoTask(Audio223453 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, as in Audio223453_TrackInfoCallback.
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.trackInfoScrollY = 0;
    this.audio.infoTitle = this.item.title;
    // Only title and description come from the item, and every other field is an empty string.
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    // showDialog(2) runs last, after every info field and showingTrackInfo are set.
    this.audio.showDialog(2);
  }
}
