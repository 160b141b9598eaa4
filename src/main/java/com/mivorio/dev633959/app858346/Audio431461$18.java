package com.mivorio.dev633959.app858346;

final class Audio431461$18 implements Runnable {
  final Audio431461 outer;
  final AudioItem item;

  Audio431461$18(Audio431461 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /** {@inheritDoc} */
  @Override
  public final void run() {
    // Shows the details dialog with only the item's title and description. All track metadata
    // fields are set to empty strings.
    outer.removeDialog(3);
    outer.finishTrackInfoLookup();
    outer.removeTrackDetailsDialog();

    outer.detailsTitle = item.title;
    outer.detailsArtist = "";
    outer.detailsAlbum = "";
    outer.detailsGenre = "";
    outer.detailsComment = "";
    outer.detailsDescription = item.description;
    outer.buildDetails();
    outer.detailsReady = true;
    outer.showDialog(2);
  }
}
