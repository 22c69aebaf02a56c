package com.quamefen.dangdutkoplofullalbum;

	final class Audio218477$18 implements Runnable {
		final Audio218477 outer;
		final AudioItem item;

		Audio218477$18(Audio218477 audio218477instance, AudioItem item) {
			super();
			outer = audio218477instance;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.clearMediaList();
			// Unlike the track-info path, buildPlaylist runs before the track fields are set.
			outer.buildPlaylist();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackDetails = "";
			outer.trackComment = "";
			outer.trackPath = item.path;
			outer.setMedia();
			outer.nowPlayingReady = true;
			
			outer.showDialog(2);
		}
	}
