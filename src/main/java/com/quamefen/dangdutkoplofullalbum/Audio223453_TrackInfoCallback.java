/*
 * Takes the result of a track-info lookup for one AudioItem and copies it into shared fields of
 * Audio223453 before showing dialog 2. The item supplies the title and description, and the
 * TrackInfo, when present, supplies artist, album and year.
 */
package com.quamefen.dangdutkoplofullalbum;

// Shows the track info dialog once the track info has been obtained.
final class Audio223453_TrackInfoCallback
implements TrackInfoListener
{
  final Audio223453 audio;
  final AudioItem item;

  Audio223453_TrackInfoCallback(Audio223453 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.stopRefreshSpinner();
    this.audio.infoTitle = this.item.title;

    // A null info still shows the dialog, with artist, album and year as empty strings rather than
    // null.
    if (info != null)
    {
      this.audio.infoArtist = info.artist;
      this.audio.infoAlbum = info.album;
      this.audio.infoYear = info.year;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
    }

    // Shoutcast is cleared on both branches, because TrackInfo is never read for it here.
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    // The scroll position is reset just before showDialog(2), not at the start as in
    // Audio223453_ClearTrackInfoTask.
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
  }
}
