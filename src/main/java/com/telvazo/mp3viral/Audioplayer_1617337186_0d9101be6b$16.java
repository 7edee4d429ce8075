package com.telvazo.mp3viral;

final class Audioplayer_1617337186_0d9101be6b$16 implements ResultLoader.LoadListener {
	final Audioplayer_1617337186_0d9101be6b owner;

	final AudioItem item;


	Audioplayer_1617337186_0d9101be6b$16(Audioplayer_1617337186_0d9101be6b owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		owner.handlePlaylistResult(item, result);
	}

	@Override
	public final void onError(String errorText, int code) {
		// Only codes -3 and -1 keep the text. Any other code leaves errorText unchanged.
		if (code == -3
				|| code == -1) {
			owner.errorText = errorText;
		}		
	}
}
