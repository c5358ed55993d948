package com.zaltavio.Hi1Music;

import android.widget.Toast;

final class Audio530178$19 implements Runnable {
    final Audio530178 activity;

    Audio530178$19(Audio530178 audio530178) {
        activity = audio530178;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a toast instead of opening dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
