package com.telteria;

/**
 * Something that reports the status changes of cache items.
 */
public interface StatusNotifier
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
