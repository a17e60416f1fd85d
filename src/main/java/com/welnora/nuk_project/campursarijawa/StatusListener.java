package com.welnora.nuk_project.campursarijawa;

/**
 * Told each time a cache item's download state is set.
 */
public interface StatusListener
{
    /**
     * Called with the item's key and the state just set.
     */
    void onStatusChanged(String key, CacheItem.DownloadState status);
}
