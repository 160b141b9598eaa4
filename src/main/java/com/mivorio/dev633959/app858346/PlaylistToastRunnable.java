package com.mivorio.dev633959.app858346;

import android.widget.Toast;

/**
 * Closes the loading dialog and tells the user that track info could not be fetched.
 */
final class PlaylistToastRunnable implements Runnable {

	private static final int DIALOG_LOADING = 3;

	PlaylistToastRunnable(Audio441432 audio) {
		this.outer = audio;
	}

	@Override
	public void run() {
		final Audio441432 audio = outer;
		audio.removeDialog(DIALOG_LOADING);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio441432 outer;
}
