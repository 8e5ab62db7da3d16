package com.telteria;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audioplayer_1614601968_6755e9276d$19 implements Runnable {
    final Audioplayer_1614601968_6755e9276d player;

    Audioplayer_1614601968_6755e9276d$19(Audioplayer_1614601968_6755e9276d player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.removeDialog(3);

        Toast.makeText(player, R.string.unable_to_get_track_info,
                           Toast.LENGTH_LONG).show();
    }
}
