package com.mivorio.dev633959.app858346;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio448395 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio448395 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the dialog with only title and description filled; the lookup fields are blanked.
        owner.removeDialog(3);
        owner.finishTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog opens, matching TrackInfoLoadedCallback.
        owner.showDialog(2);
    }
}
