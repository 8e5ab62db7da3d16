package com.telteria;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the open one. SET_DOWNLOADED marks KEY
 * present at PATH with status DOWNLOADED in the cache file AUDIO_CACHE_FILENAME (in the map
 * registered under that name, else in the file's own items), saves that file and broadcasts SAVED
 * or ERROR with the extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_PREFIX = "com.example_twice_music_lyrics_offline.extra.";
    private static final String ACTION_SET_DOWNLOADED =
            "com.example_twice_music_lyrics_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX =
            "com.example_twice_music_lyrics_offline.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_saving_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "SAVED";
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null)
            {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(filename).exists())
                {
                    AudioCacheLoader.read(this, filename, cacheMap);
                }
            }
            cacheMap.add(key, path);
            cacheMap.setPresent(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
