package com.mivorio.dev633959.app858346;

final class TrackLoadListener implements CacheLookupTask.LoadCallback {
    final Audio448386 owner;
    final AudioItem item;

    TrackLoadListener( Audio448386 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded( ResolvedTrack result ) {
        Audio448386.onTrackResolved(owner, item, result);
    }

    @Override
    public final void onError( String error, int errorCode ) {
        // Only error codes -3 and -1 record the error text; every other code is ignored.
        if ( errorCode == -3 || errorCode == -1 ) {
            owner.lastHtml = error;
        }
    }
}
