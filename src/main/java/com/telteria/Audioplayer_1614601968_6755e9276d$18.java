package com.telteria;

/**
 * Shows the info dialog without fetched details. Artist, album, year and notes are cleared so
 * values from an earlier track do not show.
 */
final class Audioplayer_1614601968_6755e9276d$18 implements Runnable {
    final Audioplayer_1614601968_6755e9276d player;
    final AudioItem item;

    Audioplayer_1614601968_6755e9276d$18(Audioplayer_1614601968_6755e9276d player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void run() {
        player.removeDialog(3);

        Audioplayer_1614601968_6755e9276d.access$5300(player);
        Audioplayer_1614601968_6755e9276d.access$5500(player);

        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoNotes = "";
        player.infoDescription = item.description;
        Audioplayer_1614601968_6755e9276d.access$5100(player);

        player.showingTrackInfo = true;

        player.showDialog(2);
    }
}
