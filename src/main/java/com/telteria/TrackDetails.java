package com.telteria;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a track, fetched from the track info server.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(JSONObject answer) throws JSONException {
        artist = answer.getString("artist");
        album = answer.getString("album");
        year = answer.getString("year");
    }
}
