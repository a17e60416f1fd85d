package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME (its registered map
 * when there is one, else the file's contents) and writes that file, then broadcasts SAVED (or
 * ERROR) with the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String BROADCAST = "com.welnora.nuk_project.campursarijawa.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.welnora.nuk_project.campursarijawa.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This uses the saver's notification under its own id, so both services can be in the
        // foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            // When no map is registered, the file's contents are read into a map that is never
            // registered.
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // the file is written for the first time
                }
            }
            // A map read from the file has no status listener, so setStatus notifies no one.
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
            // The whole map is written, replacing the file.
            cache.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            // Any read or write failure ends here, and the broadcast says ERROR.
            Log.w("AudioCacheUpdater", e);
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the filename and key back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
