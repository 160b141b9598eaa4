package com.mivorio.dev633959.app858346;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio448386 owner;
    final AudioItem item;

    TrackInfoCallbackImpl( Audio448386 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult( TrackInfo trackInfo ) {
        // Closes dialog 3 before dialog 2 is shown with the result.
        owner.removeDialog( 3 );
        Audio448386.finishTrackInfoRequest( owner );
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, never null, so the dialog has strings
        // to display.
        if ( trackInfo != null ) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio448386.applyTrackInfo( owner );
        owner.showingTrackInfo = true;
        Audio448386.prepareTrackInfoDialog( owner );
        // Fields are filled and applied before the dialog is shown, so it opens with these values.
        owner.showDialog( 2 );
    }
}
