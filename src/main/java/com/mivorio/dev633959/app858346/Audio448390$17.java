package com.mivorio.dev633959.app858346;

/**
 * Callback for a track-info lookup on item. A null result still opens the info dialog, with
 * artist, album and year blanked. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audio448390$17 implements TrackInfoCallback {
    final Audio448390 owner;
    final AudioItem item;

    Audio448390$17(Audio448390 owner, AudioItem taiLenMang) {
        this.owner = owner;
        this.item = taiLenMang;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio448390.clearPendingTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio448390.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio448390.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
