/*
 * Runnable that ends a track-info request on the activity without any data. The
 * unable_to_get_track_info message is its only feedback.
 */
package com.quamefen.dangdutkoplofullalbum;

import android.widget.Toast;

final class Audio218470_TrackInfoErrorTask implements Runnable {
    final Audio218470 outer;

    Audio218470_TrackInfoErrorTask(Audio218470 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Only dialog 3 is dismissed and a toast is shown; no info dialog opens.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
