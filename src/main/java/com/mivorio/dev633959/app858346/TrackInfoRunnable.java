package com.mivorio.dev633959.app858346;

final class TrackInfoRunnable implements Runnable {
    final Audio448386 owner;
    final AudioItem item;

    TrackInfoRunnable( Audio448386 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows only the item's title and description. Artist, album, year and
        // shoutcast are blanked.
        owner.removeDialog( 3 );
        Audio448386.finishTrackInfoRequest( owner );
        Audio448386.prepareTrackInfoDialog( owner );
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio448386.applyTrackInfo( owner );
        owner.showingTrackInfo = true;
        // Shown only after the fields are applied, so it opens with these values.
        owner.showDialog( 2 );
    }
}
