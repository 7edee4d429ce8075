package com.telvazo.mp3viral;

import android.widget.Toast;

final class Audioplayer_1617337186_0d9101be6b$19 implements Runnable {
	final Audioplayer_1617337186_0d9101be6b owner;

	Audioplayer_1617337186_0d9101be6b$19(Audioplayer_1617337186_0d9101be6b owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
