/*
 * Declares what a client may call on the audio cache: updating one item's state, saved position or
 * downloaded flag, starting, cancelling or deleting a download, looking up an item and its file,
 * and switching to or merging whole cache files.
 */
package com.welnora.nuk_project.campursarijawa;

/**
 * What a bound client can ask of the audio cache. Keys are the tracks' locations.
 */
public interface CacheController
{
    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.DownloadState status);

    void setItemStatus(String key, CacheItem.DownloadState status);

    void setItemDownloaded(String key, boolean downloaded);

    String getCacheDirectory();

    void mergeAndDeleteCache(String filename);

    void switchToCache(String name);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);
}
