package com.telteria;

/**
 * Fills the player's info fields for one item from the fetched details, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audioplayer_1614601968_6755e9276d$17 implements TrackDetailsListener {
    final Audioplayer_1614601968_6755e9276d player;
    final AudioItem item;

    Audioplayer_1614601968_6755e9276d$17(Audioplayer_1614601968_6755e9276d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void onTrackDetails(TrackDetails discogsItem) {
        player.removeDialog(3);

        Audioplayer_1614601968_6755e9276d.access$5300(player);

        player.infoTitle = item.title;
        // With no details, artist, album and year are set to empty strings so values from an
        // earlier track do not remain.
        if (discogsItem != null) {
            player.infoArtist = discogsItem.artist;
            player.infoAlbum = discogsItem.album;
            player.infoYear = discogsItem.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoNotes = "";
        // Title and description always come from the item, not from the details.
        player.infoDescription = item.description;
        Audioplayer_1614601968_6755e9276d.access$5100(player);

        player.showingTrackInfo = true;

        Audioplayer_1614601968_6755e9276d.access$5500(player);

        player.showDialog(2);
    }
}
