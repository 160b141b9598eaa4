package com.mivorio.dev633959.app858346;

final class TrackLoadCallback implements CacheLookupTask.LoadCallback {
    final Audio448395 owner;
    final AudioItem item;

    TrackLoadCallback(Audio448395 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ResolvedTrack track) {
        owner.onTrackResolved(item, track);
    }

    @Override
    public final void onError(String html, int reason) {
        // Only reasons -3 and -1 keep the HTML on the owner; other errors are ignored.
        if (reason == -3 || reason == -1) {
            owner.lastBadHtml = html;
        }
    }
}
