package com.mivorio.dev633959.app858346;

final class Audio431461$17 implements TrackInfoCallback {
  final Audio431461 outer;
  final AudioItem item;

  Audio431461$17(Audio431461 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /** {@inheritDoc} */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is dismissed and the lookup is finished before the details are filled in.
    outer.removeDialog(3);
    outer.finishTrackInfoLookup();

    outer.detailsTitle = item.title;
    if (trackInfo != null) {
      outer.detailsArtist = trackInfo.artist;
      outer.detailsAlbum = trackInfo.album;
      outer.detailsGenre = trackInfo.genre;
    } else {
      outer.detailsArtist = "";
      outer.detailsAlbum = "";
      outer.detailsGenre = "";
    }
    outer.detailsComment = "";
    outer.detailsDescription = item.description;
    // The details are built and marked ready before dialog 2 is shown.
    outer.buildDetails();
    outer.detailsReady = true;
    outer.removeTrackDetailsDialog();
    outer.showDialog(2);
  }
}
