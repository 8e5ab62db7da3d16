/*
 * Looks up one AudioItem's file on the track info server in the background and reports the result
 * on the main thread. get is a blocking helper, also used by TrackDetailsTask, that returns a
 * whole status-200 body as UTF-8 text. doInBackground builds the query URL and parses the answer
 * into TrackInfo. It turns each kind of failure into a message and status code, kept in fields for
 * onPostExecute.
 */
package com.telteria;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the track info server about a track. On failure the callback gets onError, with the HTTP
 * status, -1 when the server can't be reached or -3 when its answer can't be read, and then
 * onTrackInfo(null).
 */
final class TrackInfoTask extends AsyncTask<Void, Void, TrackInfo> {
    interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String message, int statusCode);
    }

    /**
     * An answer whose HTTP status is not 200.
     */
    static final class HttpStatusException extends IOException {
        final int statusCode;

        HttpStatusException(int statusCode, String message) {
            super("HTTP " + statusCode + " " + message);
            this.statusCode = statusCode;
        }
    }

    private final String serverUrl;
    private final AudioItem item;
    private final Callback callback;
    private String errorMessage;
    private int statusCode;

    TrackInfoTask(String serverUrl, AudioItem item, Callback callback) {
        this.serverUrl = serverUrl;
        this.item = item;
        this.callback = callback;
    }

    /**
     * @return the body of a GET answer of status 200
     */
    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 is thrown with its code, so callers can report the real
            // status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(
                    connection.getResponseCode(), connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reads until end of stream, 4096 bytes at a time, and holds the whole body in
                // memory.
                while ((count = in.read(buffer)) >= 0) {
                    body.write(buffer, 0, count);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            connection.disconnect();
        }
    }

    @Override
    protected TrackInfo doInBackground(Void... params) {
        try {
            // serverUrl is joined as is, so it must end with its own separator. The file is
            // URL-encoded, which turns a space into '+', so 'a b.mp3' is sent as 'a+b.mp3'.
            return new TrackInfo(new JSONObject(
                get(serverUrl + "trackinfo?file=" + URLEncoder.encode(item.file, "UTF-8"))));
        } catch (HttpStatusException e) {
            errorMessage = e.getMessage();
            statusCode = e.statusCode;
        } catch (IOException e) {
            errorMessage = e.toString();
            statusCode = -1;
        } catch (JSONException e) {
            errorMessage = e.toString();
            statusCode = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // On failure onError comes before onTrackInfo(null); a successful lookup gets only
        // onTrackInfo.
        if (trackInfo == null) {
            callback.onError(errorMessage, statusCode);
        }
        callback.onTrackInfo(trackInfo);
    }
}
