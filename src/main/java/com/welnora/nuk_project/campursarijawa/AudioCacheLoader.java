/*
 * Runs one load per request on the service's worker thread: onHandleIntent reads the named cache
 * file into a fresh map, hands that map to AudioCacheService only when the read succeeds, and
 * reports the outcome by a local broadcast.
 */
package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name before
 * broadcasting LOADED (or FILE_NOT_FOUND, ERROR), echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST = "com.welnora.nuk_project.campursarijawa.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.welnora.nuk_project.campursarijawa.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.welnora.nuk_project.campursarijawa.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A new map with the default capacity and no delete listener; if the read fails it is
        // dropped and nothing is registered.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cache.readFrom(this, filename);
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            Log.w("AudioCacheLoader", e);
            result = "ERROR";
        }
        // The outcome is part of the action, so the action is BROADCAST followed by LOADED,
        // FILE_NOT_FOUND or ERROR.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // A request without the flag echoes false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
