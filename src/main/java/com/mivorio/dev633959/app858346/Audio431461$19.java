package com.mivorio.dev633959.app858346;

import android.widget.Toast;

final class Audio431461$19 implements Runnable {
  final Audio431461 outer;

  Audio431461$19(Audio431461 outer) {
    this.outer = outer;
  }

  /** {@inheritDoc} */
  @Override
  public final void run() {
    // Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
