package com.welnora.nuk_project.campursarijawa;

/**
 * One entry of the audio cache, keyed by the track's location.
 */
public class CacheItem
{
    public enum DownloadState
    {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public DownloadState state = DownloadState.NONE;
    /** True once the file was downloaded completely. */
    public boolean downloaded;
    /** The file's name inside the cache directory. */
    public String filePath = "";
    /** The saved playback position. */
    public int progress;
    /** Where the file is written while it downloads. */
    public String tempPath = "";

    /**
     * The new item has state NONE, is not downloaded, and has empty paths instead of null.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * A field-by-field copy. Changing one item's fields afterwards never changes the other.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.downloaded = downloaded;
        item.filePath = filePath;
        item.progress = progress;
        item.tempPath = tempPath;
        return item;
    }
}
