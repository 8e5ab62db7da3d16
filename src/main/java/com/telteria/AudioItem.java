/*
 * Immutable holder of one track's file, title, description and type; the player lists titles and
 * shows descriptions.
 */
package com.telteria;

/**
 * A track of a playlist.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
