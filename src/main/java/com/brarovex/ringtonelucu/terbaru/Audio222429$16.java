package com.brarovex.ringtonelucu.terbaru;

final class Audio222429$16 implements TrackInfoLoader.ResultListener {

	final AudioItem paramItem;

	/*synthetic*/ final Audio222429 this$0;

	Audio222429$16(Audio222429 paramAudio222429, AudioItem item) {
		this$0 = paramAudio222429;

		paramItem = item;
	}

	@Override
	public final void onError(String error, int errCode) {
		// Only codes -3 and -1 keep the error text in lastErrorHtml. Every other code is ignored.
		switch (errCode) {
		case -3:
		case -1:
			this$0.lastErrorHtml = error;
			return;
		default:
			return;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// Hands the lookup result for paramItem back to Audio222429.
		this$0.showTrackInfo(paramItem, trackInfo);
	}
}
