package com.mivorio.dev633959.app858346;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio448386 owner;

    TrackInfoErrorRunnable( Audio448386 owner ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast instead of the info dialog.
        owner.removeDialog( 3 );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
