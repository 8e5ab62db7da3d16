/*
 * Saves the AudioCacheMap registered under a file name to that file in the app's private storage.
 * It reports SAVED or ERROR by local broadcast. It runs in the foreground with an ongoing
 * notification from creation, and each request is handled in turn on the IntentService worker
 * thread. The static write and savingNotification are also used by AudioCacheUpdater, so both
 * services write files and show progress the same way.
 */
package com.telteria;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files, then
 * broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.example_twice_music_lyrics_offline.extra.FILENAME";
    private static final String BROADCAST_PREFIX =
            "com.example_twice_music_lyrics_offline.AudioCacheSaver.broadcast.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that write cache files, on AudioCacheService's channel.
     */
    static Notification savingNotification(Context context)
    {
        // The channel id must match a channel that already exists, or newer Android versions will
        // not show the notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes a map to a cache file.
     */
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException
    {
        // MODE_PRIVATE replaces any earlier content of the file, and the stream is closed even if
        // writing fails.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            // cacheMap.write only flushes its writer, so closing is left to this try block.
            cacheMap.write(out);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // AudioCacheUpdater uses the same notification id, so both services post under one id.
        startForeground(R.id.audio_cache_saving_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try
        {
            // A missing map is turned into an IOException so it takes the same ERROR path as a
            // failed write.
            if (cacheMap == null)
            {
                throw new IOException("No cache map is registered under " + filename);
            }
            write(this, filename, cacheMap);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        // The action is the prefix plus SAVED or ERROR, and the file name goes with it so
        // receivers can tell which save finished.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
