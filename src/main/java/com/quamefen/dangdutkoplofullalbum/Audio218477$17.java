package com.quamefen.dangdutkoplofullalbum;

	final class Audio218477$17 implements TrackInfoListener {
		final Audio218477 outer;
		final AudioItem item;

		Audio218477$17(Audio218477 audio218477instance, AudioItem item) {
			super();
			outer = audio218477instance;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.clearMediaList();
			outer.trackTitle = item.title;
			// Null track info leaves artist, album and details empty rather than null.
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackDetails = trackInfo.details;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackDetails = "";
			}
			outer.trackComment = "";
			outer.trackPath = item.path;
			// Media is set and marked ready before buildPlaylist and dialog 2 run.
			outer.setMedia();
			outer.nowPlayingReady = true;
			
			outer.buildPlaylist();
			outer.showDialog(2);
		}

	}
