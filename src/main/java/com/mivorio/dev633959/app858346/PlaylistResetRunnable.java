package com.mivorio.dev633959.app858346;

/**
 * Shows the info dialog with only the item's title and description, clearing every looked-up field
 * so none remains from an earlier item.
 */
final class PlaylistResetRunnable implements Runnable {

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_LOADING = 3;

	PlaylistResetRunnable(Audio441432 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public void run() {
		final Audio441432 audio = outer;

		audio.removeDialog(DIALOG_LOADING);
		audio.stopIndicatorBlink();
		audio.refreshList();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.showRefreshButton();

		audio.infoLoaded = true;
		audio.showDialog(DIALOG_TRACK_INFO);
	}

	private final AudioItem item;

	final Audio441432 outer;

}
