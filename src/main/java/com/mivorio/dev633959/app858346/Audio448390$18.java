package com.mivorio.dev633959.app858346;

/**
 * Shows the info dialog for item with only its title and description. Every other field is blanked
 * so values from an earlier track are not shown.
 */
final class Audio448390$18 implements Runnable {
    final Audio448390 owner;
    final AudioItem item;

    Audio448390$18(Audio448390 owner, AudioItem taiLenMang) {
        this.owner = owner;
        this.item = taiLenMang;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio448390.clearPendingTrackInfo(owner);
        Audio448390.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio448390.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
