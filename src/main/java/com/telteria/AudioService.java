package com.telteria;

/**
 * Stand-in for the player's playback service, which is not part of this project. It only keeps
 * the playlist that the playlist managers tell it about.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
