package com.mivorio.dev633959.app858346;

/**
 * Hands a resolved track for the captured item to the owning screen; on error it only stores the
 * page for selected codes.
 */
final class PlaylistTrackCallback2 implements CacheLookupTask.LoadCallback {

	PlaylistTrackCallback2(Audio448382 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	private final AudioItem item;

	@Override
	public void onTrackInfo(ResolvedTrack track) {
		outer.showTrackInfo(item, track);
	}

	@Override
	public void onTrackError(String html, int responseCode) {
		// Only these two response codes keep the returned page.
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

	final Audio448382 outer;
}
