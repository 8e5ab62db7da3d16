package com.telteria;

/**
 * Bound to one player and one item. The track info result is passed on through the player's
 * accessor.
 */
final class Audioplayer_1614601968_6755e9276d$16 implements TrackInfoTask.Callback {
    final Audioplayer_1614601968_6755e9276d player;
    final AudioItem item;

    Audioplayer_1614601968_6755e9276d$16(Audioplayer_1614601968_6755e9276d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo response) {
        Audioplayer_1614601968_6755e9276d.access$3300(player, this.item, response);
    }

    @Override
    public void onError(String message, int statusCode) {
        // Only status codes -3 and -1 record the message. Any other code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            player.trackInfoError = message;
        }
    }
}
