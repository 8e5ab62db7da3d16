package com.telteria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService keeps track of an AudioCacheMap in memory. It gives access to items in the
 * cache (getItem()) and adds new items to the cache (startDownload()). When the active file
 * changes, it saves the current cache map and loads the one belonging to the new file.
 * <p>
 * Activities get a reference to the AudioCacheService through the ServiceBinder class and
 * receive the AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements StatusNotifier
{
    /**
     * The current filename, the files being loaded and saved, and a file waiting to be loaded.
     */
    private String currentFilename = "";
    /**
     * Stays null until onCreate registers the loader receiver and sets it to "". startLoader
     * compares against it to skip a second load of the same file.
     */
    private String loadingFilename;
    /**
     * Every assignment in this class sets it back to "". It is read only after a save or load
     * finishes, and a non-empty value there starts the loader.
     */
    private String pendingFilename = "";
    /**
     * Stays null until onCreate sets it to "". startSaver refuses a second save of the file named
     * here until a saver broadcast for that file clears it.
     */
    private String savingFilename;

    /**
     * AudioCacheMaps registered by filename. Using registerCacheMap() and getCacheMap(), this is
     * used to share the same AudioCacheMap object by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The default cache size
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Receives the result of file deletions done by the AudioCacheMap and broadcasts it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // Called by the AudioCacheMap after a delete it started. A success is broadcast as
        // DELETED. A failure becomes an ERROR broadcast that carries the URI and a message with
        // the path.
        @Override
        public final void onDeleted(String fromUri, String filePath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, filePath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The current AudioCacheMap instance. Used to delegate to its functionality.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Last time the cache was changed, used to determine if it is necessary to start the Saver
     */
    private long lastChangeTime;

    /**
     * Last time the cache was saved
     */
    private long lastSaveTime;

    /**
     * BroadcastReceivers
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Notifications and downloading status
     */
    private int activeDownloads;
    private Set<String> downloadingKeys;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Every call raises activeDownloads by one. The download receivers lower it and leave
     * foreground once it reaches zero, so each call must be matched by one finished, cancelled or
     * failed download.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a new instance of AudioCacheMap
     * @param filename the filename associated with the AudioCacheMap
     * @param cacheMap the AudioCacheMap. If null, a previously-registered cache with this
     *                 filename will be removed from the internal map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        // A null or empty filename is ignored, so the unnamed startup cache is never registered.
        if (filename != null && filename.length() > 0)
        {
            // The map is static and created lazily, so registrations outlive this service instance
            // within the process. The concurrent map allows access from other threads.
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                // A null cacheMap unregisters the name. Registering a name again replaces the
                // earlier map.
                if (cacheMap != null) cacheMaps.put(filename, cacheMap);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Retrieves a previously registered AudioCacheMap.
     * @param filename the filename associated with the AudioCacheMap instance to look up
     * @return the AudioCacheMap, or null if not found
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name, before anything is registered, and for names
        // never registered.
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    /**
     * Remembers that the cache file with this name was not found
     * @param context the context
     * @param filename the filename
     */
    private static void markNotFound(Context context, String filename)
    {
        // The flag is stored as "notfound_" plus the filename, for example "notfound_songs.cache".
        // loadAndMerge reads the same key.
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() writes to disk in the background. A read through the same
                    // SharedPreferences object sees the new value at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * The BroadcastReceiver of the AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A merge load (MERGE_AND_DELETE true) is handled apart from a normal load. Only
            // normal loads touch loadingFilename and pendingFilename.
            if ("com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra(
                            "com.example_twice_music_lyrics_offline.extra.MERGE_AND_DELETE", false);

                    // A merge is only done for files other than the open one. Merging the open
                    // file into itself and then deleting it would lose it.
                    if (merge)
                    {
                        // Triggered by loadAndMerge(): merge the loaded cache into the current one
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFilename))
                        {
                            // Get the loaded AudioCacheMap from cacheMaps
                            AudioCacheMap loadedCache = AudioCacheService.getCacheMap(filename);
                            if (loadedCache != null)
                            {
                                // Merge the two caches and register the result as the current one
                                if (loadedCache != null)
                                {
                                    // The loaded map takes over this service's listeners, so
                                    // deletes and status changes are reported here from now on.
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusCallback;
                                    if (loadedCache != currentCache && currentCache != null)
                                    {
                                        // The current items are copied into the loaded map, and
                                        // the loaded map becomes the current cache. The identity
                                        // check keeps a map from being merged into itself.
                                        loadedCache.merge(currentCache);
                                    }

                                    currentCache = loadedCache;
                                    // The merged map is registered under the open file's name, so
                                    // later saves of that name write the combined items.
                                    registerCacheMap(currentFilename, currentCache);
                                }

                                // Delete the loaded file, its items are now part of the current
                                // cache
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The source file is deleted in the background. The result is
                                    // ignored because the items already live in the current cache.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onComplete(boolean success)
                                        {
                                        }
                                    });

                                    deleteTask.execute(new String[] { path });
                                }

                                // Record that this file isn't found, so loadAndMerge() will not
                                // try to load it again
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the merged AudioCacheMap from the static instance
                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        // The map stays registered under currentFilename. Only the
                                        // entry under the merged file's name is removed.
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Let our client know this file was loaded
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else
                    {
                        // Results for a file that is no longer current are dropped. This is how a
                        // load is abandoned after setActiveFile switches files.
                        if (filename.equals(currentFilename))
                        {
                            // loadingFilename is cleared only after this call. If setCurrentFile
                            // finds nothing registered and calls startLoader, the check on
                            // loadingFilename keeps that load from starting again.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }

                            // Let our client know this file was loaded
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FILENAME");
                // Cancelled or failed loads are only reported for the file this service is
                // loading. Late broadcasts for older requests are ignored.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FILENAME");

                boolean merge = intent.getBooleanExtra(
                        "com.example_twice_music_lyrics_offline.extra.MERGE_AND_DELETE", false);

                // A merge request whose file is missing is recorded, so loadAndMerge never asks
                // for it again. No error is broadcast, because no client is waiting for that file.
                if (merge)
                {
                    // Request triggered by loadAndMerge(): mark that this file wasn't found so
                    // we'll never try to load it again
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra(
                        "com.example_twice_music_lyrics_offline.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are dropped silently. They are not marked as not found, so a
                // later loadAndMerge can try them again.
                if (!merge && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Starts the AudioCacheLoader service for a specific filename
     * @param filename the filename to load
     */
    final void startLoader(String filename)
    {
        // Call the AudioCacheLoader to load this cache
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            // Nothing is started for a null or empty name, or while the same name is still
            // loading. A different name replaces loadingFilename, so results for the earlier load
            // are later ignored.
            Intent intent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);

            intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Configures the current cache map and loads the new one (both the AudioCacheMap and the
     * AudioCacheLoader service)
     *
     * @param filename the filename to open
     * @param addToMap if true, merges the old cache map into an already registered one
     */
    private void setCurrentFile(String filename, boolean addToMap)
    {
        // Check if this cache is already loaded
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // When no map is registered for this name, a new map is registered right away and filled
        // by the loader. With addToMap it starts with the previous map's items, such as those of
        // the startup cache. Calls made while the load runs then share that same object.
        if (cacheMap == null)
        {
            AudioCacheMap newCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (addToMap && currentCache != null) newCache.merge(currentCache);
            currentCache = newCache;
            currentCache.statusListener = statusCallback;
            registerCacheMap(filename, currentCache);

            // Call the AudioCacheLoader to load this cache
            startLoader(filename);
        }
        else
        {
            // Use the cache map we already have instead of the new one
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusCallback;
            // With addToMap, items collected in the previous current map are copied into the
            // registered one. setActiveFile passes false when switching between two named files,
            // so their items stay separate.
            if (addToMap && currentCache != null && cacheMap != currentCache)
            {
                cacheMap.merge(currentCache);
            }

            currentCache = cacheMap;
        }

        // currentFilename changes last. The loader receiver compares incoming names against it, so
        // it must hold the new name before a LOADED broadcast for that file is handled.
        currentFilename = filename;
    }

    /**
     * The BroadcastReceiver of the AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example_twice_music_lyrics_offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FILENAME");
                // Only the save this service started is acknowledged. Every outcome (saved,
                // cancelled or error) clears savingFilename, then starts the loader for any
                // pending file.
                if (filename != null && filename.equals(savingFilename))
                {
                    // This is our current cache map, it has been saved
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);

                    // If a file is pending, start the loader for it
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example_twice_music_lyrics_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    // If a file is pending, start the loader for it
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example_twice_music_lyrics_offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    // If a file is pending, start the loader for it
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Determines if a save is needed, this is the case when the cache changed after the last
     * save
     */
    private boolean isSaveNeeded()
    {
        // Both times come from System.currentTimeMillis() and start at 0. Nothing is saved until
        // statusCallback or a merge has changed the cache after the last recorded save.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts the Saver for the current cache if it changed since the last save
     */
    private void saveCacheIfChanged()
    {
        if (isSaveNeeded())
        {
            // Saves the map and name that are current at the time of the call.
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Starts a Saver service using the specified cache
     * @param filename the filename to save
     * @param cacheMap the AudioCacheMap instance to serialize
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Create the intent for the AudioCacheSaver
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFilename))
        {
            // The map is registered under the file name first. This way the saver can look up the
            // exact object to write through getCacheMap, even if currentCache changes in the
            // meantime.
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILENAME", filename);
            // Set before the service starts, so a second request for the same name is refused
            // until a saver broadcast clears it.
            savingFilename = filename;
            // startForegroundService is needed because the save may run while the app is in the
            // background. On API 26 and later the started service has to call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Switches the current cache map to the one specified by filename. The cache map is
     * loaded if needed.
     *
     * @param filename the filename to open
     */
    public final void setActiveFile(String filename)
    {
        // filename must not be null. An empty name is ignored.
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                // Check if this is the same file as is currently open
                if (filename.equals(currentFilename))
                {
                    // This is the same file. We don't need to call the Saver as it will
                    // happen on destroy, or to open another file
                    return;
                }

                // No file was open yet: open the new one and merge our items into it
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    setCurrentFile(filename, true);
                    return;
                }

                // This file is different, save the file that is currently open
                registerCacheMap(currentFilename, currentCache);
                // This save must run before setCurrentFile, because saveCache writes currentCache
                // and that still holds the old file's map here.
                saveCache(currentFilename);
            }

            // Load the new cache (without merging our items)
            setCurrentFile(filename, false);
        }
    }

    /**
     * Triggers a cache save
     * @param filename the filename to save
     */
    private void saveCache(String filename)
    {
        // Saves currentCache under the given name, whatever map is registered under that name. A
        // null or empty name does nothing, because startSaver ignores it.
        startSaver(filename, currentCache);
    }

    /**
     * Tag an item as to whether or not it is downloaded
     * @param fromUri the URI of the item to tag
     * @param present set to true if downloaded or false if not
     */
    public final void setItemFlag(String fromUri, boolean present)
    {
        if (currentCache != null)
        {
            currentCache.setPresent(fromUri, present);
        }
    }

    /**
     * Set the status for a contained file
     * @param fromUri the URI of the item to update
     * @param status the new status
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Set the status and priority for a contained file
     * @param fromUri the URI of the item to update
     * @param priority the new priority
     * @param status the new status
     */
    public final void setItemStatusWithPriority(String fromUri, int priority,
                                                CacheItem.CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatusAndPriority(fromUri, priority, status);
        }
    }

    /**
     * Updates the priority of a contained file
     * @param fromUri the URI of the item to update
     * @param priority the new priority
     */
    public final void setItemPriority(String fromUri, int priority)
    {
        if (currentCache != null)
        {
            currentCache.setPriority(fromUri, priority);
        }
    }

    /**
     * Used to track items being downloaded as there could be more than one
     * @param fromUri the URI of the item to be downloaded
     * @return true if the item specified by fromUri is currently downloading
     */
    final boolean isDownloading(String fromUri)
    {
        // False for a null URI and while no download is tracked.
        return downloadingKeys != null && fromUri != null && downloadingKeys.contains(fromUri);
    }

    /**
     * Marks a file as being downloaded
     * @param fromUri the URI of the item to be downloaded
     */
    private void addDownloading(String fromUri)
    {
        // The set is created on first use. The receivers set it back to null when the last key is
        // removed, so null means no download is tracked.
        if (downloadingKeys == null) downloadingKeys = new ArraySet<>();
        downloadingKeys.add(fromUri);
    }

    /**
     * The BroadcastReceiver of the FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                    "com.example_twice_music_lyrics_offline.extra.AUDIO_CACHE_FILENAME");
            // Download broadcasts carry the cache file that was current when the download started.
            // currentMap is false when the user has switched files since then.
            boolean currentMap = filename != null && filename.equals(currentFilename);

            if ("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A broadcast for another cache file is still applied when the current cache
                    // has the same URI. Otherwise it is dropped.
                    if (!currentMap)
                    {
                        if (!currentCache.contains(fromUri))
                        {
                            return;
                        }
                    }

                    String path = intent.getStringExtra(
                            "com.example_twice_music_lyrics_offline.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addDownloading(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The current cache is only updated when it owns the URI. The other cache file
                    // is updated further down, by the AudioCacheUpdater.
                    if (currentMap || currentCache.contains(fromUri))
                    {
                        String path = intent.getStringExtra(
                                "com.example_twice_music_lyrics_offline.extra.TO_PATH");
                        currentCache.setPresent(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(
                                "com.example_twice_music_lyrics_offline.extra.AUTOPLAY", false);
                        // A download for another named cache file is reported (autoplay and
                        // DOWNLOADED) by the updater's SAVED below, once that file records it, so
                        // it is reported only once.
                        boolean report = currentMap || filename == null || filename.isEmpty() ||
                                path == null || path.isEmpty();
                        // The autoplay PendingIntent travels with the download broadcast. A
                        // cancelled PendingIntent is ignored.
                        if (autoplay && report)
                        {
                            PendingIntent intentAutoplay = intent.getParcelableExtra(
                                    "com.example_twice_music_lyrics_offline.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null)
                            {
                                try { intentAutoplay.send(); }
                                catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // activeDownloads is only lowered for downloads started in this session
                        // (current file or tracked key), so foreign broadcasts cannot end
                        // foreground early. Clamping at 0 keeps extra events from driving the
                        // count negative.
                        boolean isDownloading = currentMap || isDownloading(fromUri);
                        if (downloadingKeys != null)
                        {
                            downloadingKeys.remove(fromUri);
                            if (downloadingKeys.isEmpty())
                            {
                                downloadingKeys = null;
                            }
                        }

                        if (report) broadcastDownloaded(fromUri, path);
                        if (isDownloading)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                // stopForeground(true) also removes the progress notification. The
                                // cache is saved first, so finished downloads are written once all
                                // downloads have ended.
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file. This runs even when the block
                    // above already updated the current cache, so both files record the download,
                    // and the updater's SAVED reports it.
                    if (!currentMap)
                    {
                        // The download belongs to another cache file: let the AudioCacheUpdater
                        // record it there
                        String path = intent.getStringExtra(
                                "com.example_twice_music_lyrics_offline.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent serviceIntent = new Intent(
                                    "com.example_twice_music_lyrics_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // All download extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied. The updater's SAVED broadcast can then trigger autoplay
                                // and reach the receiver with the same URI as KEY.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra(
                                    "com.example_twice_music_lyrics_offline.extra.AUDIO_CACHE_FILENAME",
                                    filename);

                            serviceIntent.putExtra("com.example_twice_music_lyrics_offline.extra.KEY",
                                    fromUri);
                            serviceIntent.putExtra("com.example_twice_music_lyrics_offline.extra.PATH",
                                    path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!currentMap)
                    {
                        if (!currentCache.contains(fromUri))
                        {
                            return;
                        }
                    }

                    long progressBytes = intent.getLongExtra(
                            "com.example_twice_music_lyrics_offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "com.example_twice_music_lyrics_offline.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra(
                            "com.example_twice_music_lyrics_offline.extra.TO_PATH");
                    // Only the last path segment is shown, whether the path uses '/' or '\'. For
                    // example "/data/cache/song.mp3" becomes "song.mp3", and a path with no
                    // separator is shown whole.
                    String filenameOnly = "";
                    if (path != null)
                    {
                        filenameOnly = path;
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0)
                        {
                            filenameOnly = path.substring(index + 1);
                        }
                    }

                    // The builder is shared, so each update overwrites the text and progress of
                    // the last one. The casts keep only the low 32 bits, so sizes must stay below
                    // 2^31 bytes (about 2 GB) to show correctly.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filenameOnly)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();

                    // This uses the same id as startForeground, so it updates the foreground
                    // notification rather than posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!currentMap)
                    {
                        if (!currentCache.contains(fromUri))
                        {
                            return;
                        }
                    }

                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean isDownloading = currentMap || isDownloading(fromUri);
                    if (downloadingKeys != null)
                    {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty())
                        {
                            downloadingKeys = null;
                        }
                    }

                    if (isDownloading)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.example_twice_music_lyrics_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (!currentMap)
                    {
                        if (!currentCache.contains(fromUri))
                        {
                            return;
                        }
                    }

                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra(
                            "com.example_twice_music_lyrics_offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        // A downloader message is passed on as the FILE extra of an ERROR
                        // broadcast. Without a message, an ERROR with an empty FILE is sent.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                                "com.example_twice_music_lyrics_offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example_twice_music_lyrics_offline.extra.FILE",
                                errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    boolean isDownloading = currentMap || isDownloading(fromUri);
                    if (downloadingKeys != null)
                    {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty())
                        {
                            downloadingKeys = null;
                        }
                    }

                    if (isDownloading)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The BroadcastReceiver of the AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example_twice_music_lyrics_offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // The updater reports by KEY, which is the URI, not by FROM_URI. The DOWNLOADED
                // branch put KEY on the forwarded intent.
                String key = intent.getStringExtra("com.example_twice_music_lyrics_offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(
                            "com.example_twice_music_lyrics_offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.example_twice_music_lyrics_offline.extra.AUTOPLAY", false);

                    // Autoplay for downloads belonging to another cache file runs here, once the
                    // updater has recorded them.
                    if (autoplay)
                    {
                        PendingIntent intentAutoplay = intent.getParcelableExtra(
                                "com.example_twice_music_lyrics_offline.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null)
                        {
                            try { intentAutoplay.send(); }
                            catch (PendingIntent.CanceledException ignored) { }
                        }
                    }

                    // isDownloading(key) being true means downloadingKeys is not null, so no null
                    // check is needed here.
                    if (isDownloading(key))
                    {
                        downloadingKeys.remove(key);
                        if (downloadingKeys.isEmpty())
                        {
                            downloadingKeys = null;
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Clients still get DOWNLOADED for untracked keys, but the foreground
                        // count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example_twice_music_lyrics_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.example_twice_music_lyrics_offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        if (downloadingKeys != null)
                        {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty())
                            {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example_twice_music_lyrics_offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.example_twice_music_lyrics_offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        if (downloadingKeys != null)
                        {
                            downloadingKeys.remove(key);
                            if (downloadingKeys.isEmpty())
                            {
                                downloadingKeys = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the cache specified by filename and merges with our currently loaded cache, without
     * forcibly switching to it. Once done, the other cache is automatically deleted.
     * @param filename the filename to be loaded
     */
    public final void loadAndMerge(String filename)
    {
        // filename must not be null. An empty name, the open file, or a name marked as not found
        // does nothing.
        if (filename.length() > 0)
        {
            // Check if this file was already found missing
            boolean notFound = false;
            if (filename != null && filename.length() > 0)
            {
                SharedPreferences sp = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);

                if (sp != null)
                {
                    notFound = sp.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound)
            {
                // Check if this is the same as the active filename
                if (!filename.equals(currentFilename))
                {
                    // Load this file and then merge this with our map
                    Intent intent = new Intent(AudioCacheService.this,
                            AudioCacheLoader.class);

                    intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILENAME", filename);
                    intent.putExtra("com.example_twice_music_lyrics_offline.extra.MERGE_AND_DELETE",
                            true);
                    // MERGE_AND_DELETE makes the loader receiver merge the result into the current
                    // cache, delete the file and mark it as not found. The current file stays the
                    // same.
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes a cached file
     *
     * @param fromUri the name of the cache item to delete
     *
     * @return true if deletion is feasible, false if not. This will trigger a related broadcast
     * message.
     */
    public final boolean deleteItem(String fromUri)
    {
        // Returns false when there is no connection, as reported by ConnectivityUtils, and for
        // items that are not downloaded.
        if (currentCache == null ||
                fromUri == null || fromUri.length() <= 0 ||
                !ConnectivityUtils.isAvailable() ||
                !currentCache.isCached(fromUri))
        {
            return false;
        }

        // The callback updates the map that holds the item, even if the service is destroyed or
        // another file is opened before the delete ends.
        final AudioCacheMap cache = currentCache;
        final String path = currentCache.getPath(fromUri);
        if (path == null || path.length() <= 0)
        {
            // A cached item without a path has nothing to delete, and true is returned without
            // changing the cache.
            return true;
        }

        if (new File(path).exists())
        {
            // The cache is updated only after the background delete succeeds. A failure leaves the
            // item marked present and broadcasts an error.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public final void onComplete(boolean success)
                {
                    if (success)
                    {
                        cache.setPresent(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastDeleted(fromUri, path);
                    }
                    else
                    {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });

            deleteTask.execute(new String[] { path });
        }
        else
        {
            currentCache.setPresent(fromUri, false);
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    /**
     * Queues download of a file. If the file is already in the cache, it sends the
     * "ALREADY_IN_CACHE" message. Otherwise, it queues the file for download.
     *
     * @param fromUri the URI of the file to download
     * @param overwrite if set to true, downloads the file even if it is already cached.
     *
     * @return true if download is feasible, false if not. This will trigger the FileDownloader
     * service. A download that starts also triggers a notification of the download being in
     * progress.
     */
    public final boolean startDownload(String fromUri,
                                       boolean overwrite,
                                       boolean autoPlay,
                                       PendingIntent intent)
    {
        // A second request for a URI already downloading returns true before touching the
        // notification or the counter.
        if (isDownloading(fromUri))
        {
            return true;
        }

        // Foreground starts and activeDownloads rises only when a download service is started
        // below, so that each rise is matched by the end of that download.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (currentCache != null)
        {
            if (fromUri != null)
            {
                if (fromUri.length() > 0)
                {
                    if (!overwrite && currentCache.isCached(fromUri))
                    {
                        String path = currentCache.getPath(fromUri);
                        // A cached entry whose file no longer exists is downloaded again instead
                        // of being reported as already in the cache.
                        if (new File(path).exists())
                        {
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            broadcastAlreadyInCache(fromUri, path);
                            return true;
                        }
                    }

                    if (ConnectivityUtils.isAvailable())
                    {
                        // Without a connection, false is returned and the item keeps its previous
                        // status.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                        // Make sure the cache directory exists and add the item to the cache
                        new File(currentCache.getDirectory()).mkdirs();
                        String path = currentCache.buildPath(fromUri);
                        // The item is added with its target path before the downloader starts. The
                        // downloader's broadcasts then find the URI in the cache.
                        currentCache.add(fromUri, path);

                        // Start the service
                        Intent intentDownload = new Intent(AudioCacheService.this,
                                FileDownloader.class);

                        intentDownload.putExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI",
                                fromUri);
                        intentDownload.putExtra("com.example_twice_music_lyrics_offline.extra.TO_PATH",
                                currentCache.getPath(fromUri));
                        intentDownload.putExtra(
                                "com.example_twice_music_lyrics_offline.extra.ACCEPT_HEADER", "audio/*");
                        intentDownload.putExtra("com.example_twice_music_lyrics_offline.extra.AUTOPLAY",
                                autoPlay);
                        intentDownload.putExtra(
                                "com.example_twice_music_lyrics_offline.extra.AUDIO_CACHE_FILENAME",
                                currentFilename);

                        intentDownload.putExtra("com.example_twice_music_lyrics_offline.extra.TIMESTAMP",
                                System.currentTimeMillis());

                        if (intent != null)
                        {
                            intentDownload.putExtra(
                                    "com.example_twice_music_lyrics_offline.extra.AUTOPLAY_INTENT", intent);
                        }

                        // The downloader always gets false here. The overwrite argument only
                        // decides whether the cache check above is skipped.
                        intentDownload.putExtra("com.example_twice_music_lyrics_offline.extra.OVERWRITE",
                                false);

                        ArrayList<String> blockedTypes = new ArrayList<>();
                        // Responses of type text/html are rejected, so an HTML error page is not
                        // saved as audio.
                        blockedTypes.add("text/html");
                        intentDownload.putStringArrayListExtra(
                                "com.example_twice_music_lyrics_offline.extra.UNACCEPTABLE_MIME_TYPES",
                                blockedTypes);

                        startForegroundNotification(notification);
                        startService(intentDownload);
                        // The key is tracked only when a download service was actually started.
                        addDownloading(fromUri);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Queues download of a file without overwriting and without autoplay
     * @param fromUri the URI of the file to download
     * @return true if download is feasible, false if not
     */
    public final boolean startDownload(String fromUri)
    {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancels a download
     * @param fromUri the URI to cancel the download of
     */
    public final void cancelDownload(String fromUri)
    {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
        {
            return;
        }

        // Only try to send a cancel intent if the file is currently being downloaded
        CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
        // Cancel is sent only for queued or running downloads. Items in any other status are left
        // alone.
        if (status == CacheItem.CacheStatus.QUEUED ||
            status == CacheItem.CacheStatus.DOWNLOADING)
        {
            // Send an intent to stop the service
            Intent intentCancel = new Intent(
                    "com.example_twice_music_lyrics_offline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

            intentCancel.putExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI", fromUri);
            intentCancel.putExtra("com.example_twice_music_lyrics_offline.extra.TIMESTAMP",
                    System.currentTimeMillis());
            intentCancel.putExtra("com.example_twice_music_lyrics_offline.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
            startService(intentCancel);
        }
    }

    /**
     * Gets an item from the cache
     *
     * @param fromUri the URI of the item to retrieve
     *
     * @return the item, if it's in the cache, or an empty item if it isn't (see
     * CacheItem.empty())
     */
    public final CacheItem getItem(String fromUri)
    {
        if (currentCache != null)
        {
            // Delegates to the current map, which has its own rules for unknown URIs.
            // CacheItem.empty() is used only when no map exists, after onDestroy.
            return currentCache.get(fromUri);
        }

        return CacheItem.empty();
    }

    /**
     * Checks if the cache contains an item
     * @param fromUri the URI to query
     * @return true if this item is in the cache
     */
    public final boolean hasItem(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.contains(fromUri);
        }

        return false;
    }

    /**
     * Checks if an item is downloaded
     *
     * @param fromUri the URI to query
     *
     * @return true if fromUri is downloaded, false if not
     */
    public final boolean isCached(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.isCached(fromUri);
        }

        return false;
    }

    /**
     * Gets the path of a cached file
     *
     * @param fromUri the URI associated with this file
     *
     * @return the path of fromUri, if it's in the cache, or an empty string if not
     */
    public final String getFilePath(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getPath(fromUri);
        }

        return "";
    }

    /**
     * Gets the path of a temporary file
     *
     * @param fromUri the URI associated with the temporary file
     *
     * @return the path of the temporary file
     */
    public final String getTempPath(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getTempPath(fromUri);
        }

        return "";
    }

    /**
     * Gets the cache directory
     * @return the cache directory
     */
    public final String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }

        return "";
    }

    /**
     * Returns the binder used by activities to access the AudioCacheService. The activity can
     * then use the AudioCacheService instance to invoke methods like getItem() and isCached().
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this instance is returned for every bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Lazily creates the builder of the download notification
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // "audio_cache" must match the channel id created in onCreate. On API 26 and later, a
            // notification on a missing channel is not shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");

            // One builder is reused for every download. setOnlyAlertOnce keeps progress updates
            // from alerting each time.
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * This Android lifecycle callback is invoked when the service is created. After creating the
     * AudioCacheMap, it sets up the FileDownloader, AudioCacheSaver, AudioCacheLoader and
     * AudioCacheUpdater BroadcastReceivers to listen to service events.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Setup notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // The startup map gets the status callback too, so changes made before any file is opened
        // mark the cache as dirty.
        currentCache.statusListener = statusCallback;

        if (downloaderReceiver == null)
        {
            // All receivers use LocalBroadcastManager, so only broadcasts from inside this process
            // arrive. Each is registered once, and onDestroy sets them back to null.
            IntentFilter filter = new IntentFilter(
                    "com.example_twice_music_lyrics_offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example_twice_music_lyrics_offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example_twice_music_lyrics_offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example_twice_music_lyrics_offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example_twice_music_lyrics_offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-progress name is reset together with registration, so requests from an
                // earlier instance don't block new ones.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example_twice_music_lyrics_offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.example_twice_music_lyrics_offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example_twice_music_lyrics_offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example_twice_music_lyrics_offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /*
     * This Android lifecycle callback is invoked before the service is stopped. It is used
     * to unregister the BroadcastReceivers. It also invokes the AudioCacheSaver if the cache
     * needs to be saved. Once done, it clears the reference to the current cache.
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no broadcast can reach the service while it is
        // being torn down.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the cache upon termination
        saveCacheIfChanged();

        if (currentCache != null)
        {
            // The listeners are detached because the map may stay registered in the static
            // cacheMaps and outlive this service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Broadcasts that a cache file was loaded
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache file was saved
     */
    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error without a file and without a message
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE tells clients that the error is not tied to a particular item.
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving a cache file was cancelled
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a requested file is already in the cache
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file is being downloaded
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file was downloaded
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cached file was deleted
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with a message for a file
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The URI goes in FILE, the same extra that the status and plain error broadcasts use.
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the actions sent to the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // intent and its action must not be null. Actions not listed here are ignored.
        String action = intent.getAction();
        if (action.equals("com.example_twice_music_lyrics_offline.AudioCache.action.START"))
        {
            // Nothing to do, the service is started
        }
        else if (action.equals("com.example_twice_music_lyrics_offline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra(
                    "com.example_twice_music_lyrics_offline.extra.FILENAME");

            // Override filename with currentFilename if filename was not specified
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // Check if we should save unconditionally or if that is only needed when changed
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.example_twice_music_lyrics_offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example_twice_music_lyrics_offline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra(
                    "com.example_twice_music_lyrics_offline.extra.FILENAME");

            // Override filename with currentFilename if filename was not specified
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            startLoader(filename);
        }
        else if (action.equals("com.example_twice_music_lyrics_offline.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do for this action
        }
        else if (action.equals("com.example_twice_music_lyrics_offline.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.example_twice_music_lyrics_offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.example_twice_music_lyrics_offline.extra.AUTOPLAY", false);
            PendingIntent intentAutoplay = intent.getParcelableExtra(
                    "com.example_twice_music_lyrics_offline.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, intentAutoplay);
        }
        else if (action.equals("com.example_twice_music_lyrics_offline.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.example_twice_music_lyrics_offline.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: the system does not restart the service after killing it, so
        // onStartCommand never gets a null intent from a restart.
        return Service.START_NOT_STICKY;
    }

    /**
     * This Android lifecycle callback is invoked when all clients have unbound from the service.
     *
     * @return true so that onRebind() is called when new clients bind to the service.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, not onBind, for clients that bind again
        // later.
        return true;
    }

    /**
     * This Android lifecycle callback is invoked when the application is removed from the task
     * list (swiped).
     */
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /***********************************************************************************************
     * Callbacks
     **********************************************************************************************/

    // Client listener notified every time the status of a cache item changes.
    private StatusListener statusListener;

    // This is our internal callback, and it triggers the status notification
    private StatusNotifier.StatusListener statusCallback = new StatusNotifier.StatusListener()
    {
        // Every item status change marks the cache as changed. That is what makes isSaveNeeded()
        // and the saves after downloads fire.
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            // Forward to subscribed clients
            notifyStatusChange(key, status);
        }
    };

    private void notifyStatusChange(String key, CacheItem.CacheStatus status)
    {
        // Broadcast message
        Intent intent = new Intent();
        intent.setAction("com.example_twice_music_lyrics_offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by enum name, so receivers can turn it back with
        // CacheItem.CacheStatus.valueOf.
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.STATUS", status.name());
        intent.putExtra("com.example_twice_music_lyrics_offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);

        // Forward to subscribed clients
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }
}
