package com.mivorio.dev633959.app858346;

import android.widget.Toast;

final class Audio448390$19 implements Runnable {
    final Audio448390 owner;

    Audio448390$19(Audio448390 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
