package com.telteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by URI, oldest first. It holds at most size items: an add past that
 * removes the present item of lowest priority (the oldest of equals) and deletes its file. In a
 * cache file each item is one line: URI, path, present, status and priority, split by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A download goes to the item's path with this suffix first, and is moved when complete.
     */
    static final String TEMP_SUFFIX = ".part";

    private final int size;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    DeleteListener deleteListener;
    StatusNotifier.StatusListener statusListener;

    public AudioCacheMap(int size, DeleteListener deleteListener)
    {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized void add(String fromUri, String path)
    {
        CacheItem item = items.get(fromUri);
        if (item != null)
        {
            item.path = path;
            return;
        }

        items.put(fromUri, new CacheItem(path, false, CacheItem.CacheStatus.READY, 0));
        if (items.size() > size)
        {
            removeLowestPriority();
        }
    }

    private void removeLowestPriority()
    {
        String victim = null;
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            if (item.present && (victim == null || item.priority < items.get(victim).priority))
            {
                victim = entry.getKey();
            }
        }

        if (victim != null)
        {
            final String fromUri = victim;
            final String path = items.remove(victim).path;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
            {
                @Override
                public void onComplete(boolean success)
                {
                    if (deleteListener != null)
                    {
                        deleteListener.onDeleted(fromUri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * @return the item, or an empty item (CacheItem.empty()) for a URI the map does not hold
     */
    public synchronized CacheItem get(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri)
    {
        return get(fromUri).present;
    }

    public synchronized String getPath(String fromUri)
    {
        return get(fromUri).path;
    }

    public synchronized String getTempPath(String fromUri)
    {
        String path = getPath(fromUri);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public synchronized CacheItem.CacheStatus getStatus(String fromUri)
    {
        return get(fromUri).status;
    }

    /**
     * @return the folder of the cached files, in the app's cache folder (java.io.tmpdir)
     */
    public String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * @return the path in the cache folder for the file of a URI
     */
    public String buildPath(String fromUri)
    {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    private CacheItem item(String fromUri)
    {
        if (!items.containsKey(fromUri))
        {
            add(fromUri, "");
        }
        return items.get(fromUri);
    }

    public synchronized void setPresent(String fromUri, boolean present)
    {
        item(fromUri).present = present;
    }

    public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        CacheItem item = item(fromUri);
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    public synchronized void setStatusAndPriority(String fromUri, int priority,
                                                  CacheItem.CacheStatus status)
    {
        setPriority(fromUri, priority);
        setStatus(fromUri, status);
    }

    public synchronized void setPriority(String fromUri, int priority)
    {
        item(fromUri).priority = priority;
    }

    /**
     * Brings the other map's items in; an item of the other map replaces one of the same URI.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;
        synchronized (other)
        {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(otherItems);
        }
    }

    /**
     * Reads the items of a cache file; an item the map already holds is kept as it is.
     */
    public synchronized void read(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null)
        {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5)
            {
                throw new IOException("Damaged cache file line: " + line);
            }
            try
            {
                items.putIfAbsent(fields[0], new CacheItem(fields[1], Boolean.parseBoolean(fields[2]),
                        CacheItem.CacheStatus.valueOf(fields[3]), Integer.parseInt(fields[4])));
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Damaged cache file line: " + line, e);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException
    {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.present + "\t" +
                    item.status.name() + "\t" + item.priority + "\n");
        }
        writer.flush();
    }
}
