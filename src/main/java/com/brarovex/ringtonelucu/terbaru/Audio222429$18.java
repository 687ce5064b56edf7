package com.brarovex.ringtonelucu.terbaru;

final class Audio222429$18 implements Runnable {

	final AudioItem paramItem;

	/*synthetic*/ final Audio222429 this$0;

	Audio222429$18(Audio222429 paramAudio222429, AudioItem item) {
		this$0 = paramAudio222429;

		paramItem = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.refreshTrackList();

		this$0.trackInfoTitle = paramItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = paramItem.description;

		this$0.applyTrackInfo();

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
