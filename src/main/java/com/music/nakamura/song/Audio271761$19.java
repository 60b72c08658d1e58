package com.music.nakamura.song;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying track info could not be loaded.
 */
final class Audio271761$19 implements Runnable {
    final Audio271761 activity;

    Audio271761$19(Audio271761 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
