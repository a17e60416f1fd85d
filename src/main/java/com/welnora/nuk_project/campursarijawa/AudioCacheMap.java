/*
 * Keeps a download record per location (file name, state, progress, downloaded flag) in an
 * access-ordered LinkedHashMap guarded by the map's own lock, while the static FILE_LOCK keeps
 * reads and writes of saved files apart across all maps. Setters create a missing record through
 * obtain, so touching an unknown location adds it and may evict the least recently used one.
 * Status changes reach statusListener outside the lock, and evictions reach deleteListener.
 * readFrom and writeTo move the records to and from a JSON file, and mergeFrom copies in another
 * map's records.
 */
package com.welnora.nuk_project.campursarijawa;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import com.welnora.nuk_project.campursarijawa.CacheItem.DownloadState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by location, least recently used first. When more than capacity items are
 * held, the least recently used one is dropped and its file deleted; the result goes to the
 * delete listener. All methods may be called from any thread.
 *
 * Saved form (an app file, written atomically): UTF-8 JSON
 * {"items":[{"key":..., "file":..., "state":..., "downloaded":..., "progress":...}, ...]},
 * least recently used first.
 */
public class AudioCacheMap
{
    public interface DeleteResultListener
    {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** Appended to an item's path while its file downloads (FileDownloader writes there). */
    static final String TEMP_SUFFIX = ".part";
    /**
     * Built with capacity 0, so any item put into it is evicted at once through evict.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final Object FILE_LOCK = new Object();

    /**
     * Both listeners are volatile so they can be swapped from any thread; each use reads one into
     * a local first, so a listener cleared in between is never called as null.
     */
    volatile StatusListener statusListener;
    volatile DeleteResultListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteResultListener listener)
    {
        deleteListener = listener;
        // The true flag orders entries by access, so get and put both move an entry to the end.
        // Every read therefore changes the map, which is why the reads below are synchronized too.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called after each put. Example with capacity 2: putting a third key makes size
                // 3, the eldest entry is evicted and removed, and size returns to 2.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item)
    {
        // The file is looked up under getDirectory by the item's file name. The listener hears
        // only of files that existed, with the result of delete.
        File file = new File(getDirectory(), item.filePath);
        if (file.exists()) {
            boolean deleted = file.delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, file.getAbsolutePath(), deleted);
            }
        }
    }

    /** Called with the lock held; creates the item when absent. */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = createFileName(key);
            items.put(key, item);
        }
        return item;
    }

    /** A readable name unique to the location: its hash and its last path segment. */
    private static String createFileName(String key)
    {
        // Example: key "music/track 1.mp3" has the last segment "track 1.mp3", which becomes
        // "track_1.mp3", so the name is the key's hex hash, "_", then "track_1.mp3".
        String name = Integer.toHexString(key.hashCode());
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            segment = segment.replaceAll("[^A-Za-z0-9._-]", "_");
            // Keeps the last 100 characters, so a file extension at the end survives.
            if (segment.length() > 100) {
                segment = segment.substring(segment.length() - 100);
            }
            name = name + "_" + segment;
        }
        return name;
    }

    private void notifyStatus(String key, DownloadState status)
    {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Copies each item, so callers can read the result outside the lock while setters keep
     * changing the live items.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            list.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return list;
    }

    /** Puts the other map's items into this one, replacing items of the same key. */
    void mergeFrom(AudioCacheMap other)
    {
        // The other map is copied under its own lock before this one is locked, so no thread ever
        // holds both maps' locks. Puts go through removeEldestEntry, so merging past capacity
        // evicts this map's oldest items.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void setProgress(String key, int progress)
    {
        synchronized (this) {
            // Progress alone sends no status notification.
            obtain(key).progress = progress;
        }
    }

    void setProgressStatus(String key, int progress, DownloadState status)
    {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.state = status;
        }
        // The listener is told after the lock is released, so it may call back into this map.
        notifyStatus(key, status);
    }

    void setStatus(String key, DownloadState status)
    {
        synchronized (this) {
            obtain(key).state = status;
        }
        notifyStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded)
    {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setTempPath(String key, String tempPath)
    {
        obtain(key).tempPath = tempPath;
    }

    synchronized DownloadState getStatus(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key reports NONE and is not added.
        return (item != null ? item.state : DownloadState.NONE);
    }

    synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null && item.downloaded);
    }

    synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty one. */
    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? item.copy() : CacheItem.empty());
    }

    synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        // For an unknown key this is the name the item would get, and no item is created.
        return (item != null ? item.filePath : createFileName(key));
    }

    String getItemPath(String key)
    {
        return new File(getDirectory(), getFileName(key)).getAbsolutePath();
    }

    String createTempPath(String key)
    {
        return getItemPath(key) + TEMP_SUFFIX;
    }

    String getDirectory()
    {
        // The audio folder under the files directory of the context NetworkChecker.getContext()
        // returns.
        return new File(NetworkChecker.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * Adds the items saved in the app file name. Throws FileNotFoundException when there is no
     * such file.
     */
    void readFrom(Context context, String name) throws IOException
    {
        byte[] data;
        synchronized (FILE_LOCK) {
            // Only the file read holds FILE_LOCK. Parsing and filling the map happen after it is
            // released.
            data = new AtomicFile(context.getFileStreamPath(name)).readFully();
        }
        try {
            JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.filePath = object.getString("file");
                    // valueOf throws IllegalArgumentException for a state name the enum lacks;
                    // that is turned into an IOException below, like a JSON error.
                    item.state = DownloadState.valueOf(object.getString("state"));
                    item.downloaded = object.getBoolean("downloaded");
                    item.progress = object.getInt("progress");
                    // Entries are put in file order, least recently used first, which rebuilds the
                    // access order. Keys already present are replaced, and going past capacity
                    // evicts as with any put.
                    items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + name, e);
        }
    }

    /** Saves the items to the app file name. */
    void writeTo(Context context, String name) throws IOException
    {
        JSONArray array = new JSONArray();
        String text;
        try {
            // snapshot takes the map lock only while copying, so building the JSON does not block
            // the setters.
            for (Map.Entry<String, CacheItem> entry : snapshot()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("file", item.filePath)
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress));
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        synchronized (FILE_LOCK) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
            FileOutputStream out = file.startWrite();
            try {
                out.write(text.getBytes("UTF-8"));
                file.finishWrite(out);
            } catch (IOException e) {
                // failWrite discards the new content and leaves any earlier saved file as it was.
                file.failWrite(out);
                throw e;
            }
        }
    }
}
