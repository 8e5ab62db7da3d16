/*
 * Loads a saved audio cache file into the AudioCacheMap that AudioCacheService shares by file
 * name, then reports the outcome by local broadcast. The intent gives the file name, and an
 * optional MERGE_AND_DELETE flag that is passed on unchanged. As an IntentService it handles one
 * request at a time on a worker thread. The static read is also used by AudioCacheUpdater to fill
 * a map it has just made.
 */
package com.telteria;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files into the AudioCacheMap registered under
 * that name (a new one is registered when there is none), then broadcasts LOADED, FILE_NOT_FOUND
 * or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * The same key names the file both in the request and in the result broadcast.
     */
    private static final String EXTRA_FILENAME = "com.example_twice_music_lyrics_offline.extra.FILENAME";
    /**
     * This service neither merges nor deletes; it only echoes this flag, default false, for the
     * receiver to act on.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.example_twice_music_lyrics_offline.extra.MERGE_AND_DELETE";
    /**
     * The result word is appended to form the broadcast action, for example the prefix plus
     * "LOADED".
     */
    private static final String BROADCAST_PREFIX =
            "com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file into the given map.
     */
    static void read(Context context, String filename, AudioCacheMap cacheMap) throws IOException
    {
        // The name is resolved inside the app's private files folder, and the stream is closed
        // even when the read throws.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename)))
        {
            // Lines the map already holds are skipped, so entries in a registered map win over the
            // file's.
            cacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        // A missing file gives FILE_NOT_FOUND without creating or registering a map.
        if (!file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null)
            {
                // A map made here has no delete listener.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            try
            {
                read(this, filename, cacheMap);
                // Registration comes only after a full read, so a map made here is not registered
                // when the file is damaged.
                AudioCacheService.registerCacheMap(filename, cacheMap);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed from the request, false when absent.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
