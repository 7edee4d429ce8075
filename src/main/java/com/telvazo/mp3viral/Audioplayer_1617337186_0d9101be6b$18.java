package com.telvazo.mp3viral;

final class Audioplayer_1617337186_0d9101be6b$18 implements Runnable {
	final Audioplayer_1617337186_0d9101be6b owner;
	final AudioItem item;

	Audioplayer_1617337186_0d9101be6b$18(Audioplayer_1617337186_0d9101be6b owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Same result as a null TrackInfo in the $17 callback: blank artist, title and album, then
	 * dialog 2.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.clearStatus();
		owner.trackPath = item.path;
		owner.artist = "";
		owner.title = "";
		owner.album = "";
		owner.extra = "";
		owner.trackTitle = item.title;
		owner.updateDisplay();
		owner.infoReady = true;
		owner.showDialog(2);
	}
	
}
