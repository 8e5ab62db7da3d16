/*
 * Downloads files over HTTP on the IntentService worker thread, handling requests in the order
 * they arrive. Each request reports its progress by local broadcast. Cancellation works by time:
 * onStartCommand records a CANCEL's timestamp for its URI straight away, on the main thread.
 * isCancelled then stops any request of that URI whose TIMESTAMP is not later, checked before it
 * starts, after each chunk and once more after reading. A finished temporary file replaces the
 * target only when complete, so a partial download never sits at TO_PATH. A response of 400 or
 * above, or an unacceptable content type, ends the request with an ERROR broadcast.
 */
package com.telteria;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another. The file is written to the
 * temporary path (TO_PATH plus AudioCacheMap.TEMP_SUFFIX) and moved to TO_PATH when complete. It
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME. CANCEL stops the downloads of its URI asked for before it, running
 * or queued.
 */
public class FileDownloader extends IntentService
{
    /**
     * Every extra of requests and broadcasts is this prefix plus a short name such as FROM_URI.
     */
    private static final String EXTRA_PREFIX = "com.example_twice_music_lyrics_offline.extra.";
    private static final String ACTION_CANCEL =
            "com.example_twice_music_lyrics_offline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "com.example_twice_music_lyrics_offline.FileDownloader.broadcast.";
    /**
     * Limits PROGRESS broadcasts to at most one per 250 ms of downloading.
     */
    private static final long PROGRESS_INTERVAL_MILLISECONDS = 250;

    /**
     * The TIMESTAMP of the last CANCEL for each URI. onStartCommand writes it on the main thread
     * while a download runs on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs before the intent is queued, so a CANCEL takes effect while an
        // earlier download is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // A CANCEL without TIMESTAMP uses the current time, cancelling every request of that
            // URI made up to now; a later CANCEL overwrites the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
                    intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        // A request without TIMESTAMP reads as 0, so any recorded cancel covers it; with a cancel
        // at 1000, requests stamped 900 or 1000 stop and one stamped 1100 runs.
        return cancelTime != null && request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0) <= cancelTime;
    }

    private Intent newBroadcast(Intent request, String action)
    {
        Intent broadcast = new Intent(BROADCAST_PREFIX + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying these three extras lets receivers match each broadcast to its request and cache
        // file.
        for (String name : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" })
        {
            broadcast.putExtra(EXTRA_PREFIX + name, request.getStringExtra(EXTRA_PREFIX + name));
        }
        return broadcast;
    }

    private void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendError(Intent request, String message)
    {
        send(newBroadcast(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // The CANCEL was already recorded in onStartCommand; here it only leaves the queue.
        if (ACTION_CANCEL.equals(request.getAction()))
        {
            return;
        }
        // A request cancelled while still queued is reported CANCELLED without opening a
        // connection.
        if (isCancelled(request))
        {
            send(newBroadcast(request, "CANCELLED"));
            return;
        }

        send(newBroadcast(request, "DOWNLOADING"));
        File target = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)
                    new URL(request.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request; any code below 400 goes on to be downloaded.
            int code = connection.getResponseCode();
            if (code >= 400)
            {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lower-cased, so "Audio/MPEG; charset=x"
            // is checked as "audio/mpeg"; list entries must be lower case to match.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                sendError(request, "Unacceptable content type " + type);
                return;
            }

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting from 0 makes the first chunk always send a PROGRESS broadcast.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0)
                {
                    // Breaking out leaves a partial temporary file, which the check below deletes.
                    if (isCancelled(request))
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECONDS)
                    {
                        lastProgressTime = now;
                        send(newBroadcast(request, "PROGRESS")
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                    }
                }
            }

            // This check also catches a cancel that arrived after the last chunk was read.
            if (isCancelled(request))
            {
                temp.delete();
                send(newBroadcast(request, "CANCELLED"));
                return;
            }

            // The old target is removed first because File.renameTo may not replace an existing
            // file on every platform.
            target.delete();
            if (!temp.renameTo(target))
            {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
            // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is passed on as given, null when the
            // request had none.
            send(newBroadcast(request, "DOWNLOADED")
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY",
                            request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
                            (PendingIntent) request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT")));
        }
        catch (IOException e)
        {
            // Any IOException, including a failed move, deletes the temporary file and sends the
            // exception text as ERROR_MESSAGE.
            temp.delete();
            sendError(request, e.toString());
        }
        finally
        {
            // Runs also after the early returns for an HTTP error or a rejected content type.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
