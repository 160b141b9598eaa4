package com.mivorio.dev633959.app858346;

/**
 * Fills the info fields from the lookup result and swaps the loading dialog for the track info
 * dialog.
 */
final class PlaylistInfoCallback implements TrackInfoCallback {

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_LOADING = 3;

	PlaylistInfoCallback(Audio441432 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	private final AudioItem item;

	@Override
	public void onInfoReceived(TrackInfo trackInfo) {
		final Audio441432 audio = outer;
		audio.removeDialog(DIALOG_LOADING);
		audio.stopIndicatorBlink();

		audio.infoTitle = item.title;
		// A null result empties artist, album and year instead of leaving values from an earlier
		// item.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.showRefreshButton();

		audio.infoLoaded = true;
		audio.refreshList();
		audio.showDialog(DIALOG_TRACK_INFO);
	}

	final Audio441432 outer;
}
