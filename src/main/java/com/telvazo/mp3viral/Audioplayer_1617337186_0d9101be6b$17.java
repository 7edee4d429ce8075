package com.telvazo.mp3viral;

final class Audioplayer_1617337186_0d9101be6b$17 implements TrackInfoCallback {
	final Audioplayer_1617337186_0d9101be6b owner;

	final AudioItem item;


	Audioplayer_1617337186_0d9101be6b$17(Audioplayer_1617337186_0d9101be6b owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackPath = item.path;
		// A null info still leads to dialog 2, but with artist, title and album set to empty
		// strings.
		if (info != null) {
			owner.artist = info.artist;
			owner.title = info.title;
			owner.album = info.album;
		} else {
			owner.artist = "";
			owner.title = "";
			owner.album = "";
		}
		owner.extra = "";
		owner.trackTitle = item.title;
		owner.updateDisplay();
		owner.infoReady = true;
		owner.clearStatus();
		owner.showDialog(2);
	}
}
