package com.mivorio.dev633959.app858346;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio448395 owner;

    TrackInfoFailedRunnable(Audio448395 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
