package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file, then broadcasts SAVED (or ERROR) with
 * FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST = "com.welnora.nuk_project.campursarijawa.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.welnora.nuk_project.campursarijawa.extra.FILENAME";

    public AudioCacheSaver()
    {
        // IntentService handles one intent at a time, in arrival order, on a worker thread.
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache writers, on AudioCacheService's channel. */
    static Notification createNotification(Context context)
    {
        // The notification has a title only, with no content text and no timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Each start comes through startForegroundService; the service stays in the foreground
        // until it stops with its queue done.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An unregistered filename sends ERROR and leaves the file untouched.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // The failure is logged, and the result stays ERROR.
                Log.w("AudioCacheSaver", e);
            }
        }
        // The action is the prefix plus the result, for example "...broadcast.SAVED".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
