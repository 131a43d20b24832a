package com.ixtato.woscanguro;

import android.widget.Toast;

final class Audio572442$19
    implements Runnable {

    Audio572442$19(Audio572442 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Duration 1 is Toast.LENGTH_LONG, so the message stays up longer.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio572442 owner;
}
