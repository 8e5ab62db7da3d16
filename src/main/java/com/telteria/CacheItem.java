package com.telteria;

/**
 * One entry of an AudioCacheMap: where its file goes, whether that file is present, its download
 * status and its priority (the item of lowest priority is the first to go when the map is full).
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path;
    public boolean present;
    public CacheStatus status;
    public int priority;

    CacheItem(String path, boolean present, CacheStatus status, int priority)
    {
        this.path = path;
        this.present = present;
        this.status = status;
        this.priority = priority;
    }

    /**
     * @return an item that stands for a URI the cache does not hold
     */
    public static CacheItem empty()
    {
        return new CacheItem("", false, CacheStatus.READY, 0);
    }
}
