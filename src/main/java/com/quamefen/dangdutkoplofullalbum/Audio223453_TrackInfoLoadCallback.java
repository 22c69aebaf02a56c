/*
 * Ties one AudioItem to an item load. onLoaded hands that item and the loaded TrackData to the
 * Audio223453's showTrackInfo. onError only records the url in lastBadHtml for codes -3 and -1, so
 * no error shows anything on screen from here.
 */
package com.quamefen.dangdutkoplofullalbum;

// Receives the loaded data for an item and keeps any error message.
final class Audio223453_TrackInfoLoadCallback
implements MediaCallback.ItemLoadListener
{
  final Audio223453 audio;
  final AudioItem item;

  Audio223453_TrackInfoLoadCallback(Audio223453 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackData data)
  {
    // The loaded data is passed on together with the item it belongs to.
    this.audio.showTrackInfo(this.item, data);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 store the url in lastBadHtml. Any other code leaves it unchanged.
    switch (code)
    {
      case -3:
      case -1:
        this.audio.lastBadHtml = url;
        break;
      default:
        break;
    }
  }
}
