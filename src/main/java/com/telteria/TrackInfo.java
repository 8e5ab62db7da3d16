package com.telteria;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The track info server's answer about a track.
 */
final class TrackInfo {
    final String title;
    /**
     * Where the track's details are, relative to the server's URL, or null when it has none.
     */
    final String details;

    TrackInfo(JSONObject answer) throws JSONException {
        title = answer.getString("title");
        details = answer.optString("details", null);
    }
}
