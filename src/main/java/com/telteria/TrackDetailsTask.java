/*
 * Fetches a track's details JSON off the main thread with TrackInfoTask.get and parses it into
 * TrackDetails. Any network, HTTP-status or JSON error, including a missing artist, album or year,
 * becomes null. onPostExecute then hands the result to the listener on the main thread.
 */
package com.telteria;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches the details of a track and hands them, or null on failure, to its listener.
 */
final class TrackDetailsTask extends AsyncTask<Void, Void, TrackDetails> {
    private final String url;
    private final TrackDetailsListener listener;

    TrackDetailsTask(String url, TrackDetailsListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(Void... params) {
        try {
            return new TrackDetails(new JSONObject(TrackInfoTask.get(url)));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails trackDetails) {
        listener.onTrackDetails(trackDetails);
    }
}
