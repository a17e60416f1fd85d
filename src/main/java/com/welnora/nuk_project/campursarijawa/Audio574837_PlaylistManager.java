package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands, saves and cancels one shared playlist on a worker thread, one
 * intent at a time, reporting each outcome by local broadcast and mirroring its status into
 * SharedPreferences.
 */
public class Audio574837_PlaylistManager
        extends IntentService
{
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_LOADED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_SAVED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_ACTION_ERROR_LOADING_PLAYLIST = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_LOAD = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.EXPAND";
    /**
     * Static, so the playlist outlives this service instance and is read back by later intents and
     * callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio574837_PlaylistManager()
    {
        super("Audio574837_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without that extra gets the default of one day instead.
     */
    static Intent createLoadIntent(Context paramContext, String paramString)
    {
        Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio574837_PlaylistManager.class);
        localIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable, with the status set to
     * match except on cancel.
     */
    private Playlist loadPlaylist(String paramString, long paramLong)
    {
        Playlist localPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return localPlaylist;
        }
        try
        {
            // Taken before loading so the age is measured from when the load began.
            long l1 = System.currentTimeMillis();
            this.loader.load(this, paramString);
            if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return localPlaylist;
            }
            // A positive maximum age rejects playlists that are too old or dated in the future
            long l2 = l1 - this.loader.timestamp;
            if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist localPlaylist2 = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return localPlaylist2;
        }
        catch (FileNotFoundException localFileNotFoundException)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException localIOException)
        {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status persisted by setStatus, so other components can query it without binding to
     * the service; UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            // valueOf throws if the stored string is not an enum constant name.
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return localPlaylistStatus;
    }

    public static String getActionPrefix()
    {
        return "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist)
    {
        currentPlaylist = paramPlaylist;
    }

    private void savePlaylist(Playlist paramPlaylist, String paramString)
    {
        // An empty or absent file name or playlist fails at once and broadcasts an error without a
        // file extra when the name is null.
        if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(paramString, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.loader == null) {
            return;
        }
        try
        {
            this.loader.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(paramString);
            return;
        }
        catch (IOException localIOException)
        {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(paramString, null);
        }
    }

    /**
     * Keeps the in-memory and persisted status in step; every status change must go through here
     * for readStatus to see it.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus)
    {
        this.status = paramPlaylistStatus;
        saveStatus("STATUS", paramPlaylistStatus);
    }

    private void sendPlaylistSavedBroadcast(String paramString)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
    {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager", 0);
        if (localSharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor == null) {
            return;
        }
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the stored status is current before any broadcast that
        // follows.
        localEditor.commit();
    }

    private void sendErrorBroadcast(String paramString1, String paramString2)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(INTENT_BROADCAST_ACTION_ERROR_LOADING_PLAYLIST);
        localIntent.addCategory("android.intent.category.DEFAULT");
        // Requires status to be set first; callers always call setStatus before this.
        localIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null) {
            localIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", paramString1);
        }
        if (paramString2 != null) {
            localIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        }
        this.broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper)
    {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        // Expanding also counts as loading.
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Busy means saving or expanding, not loading.
     */
    static boolean isBusy(ContextWrapper paramContextWrapper)
    {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish, while a pending or running load is marked cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent)
    {
        if (paramIntent == null) {
            return;
        }
        String str1 = paramIntent.getAction();
        String str2;
        if (ACTION_LOAD.equals(str1))
        {
            // The status reads LOADING even for an intent that is rejected just below.
            setStatus(PlaylistStatus.LOADING);
            str2 = paramIntent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME");
            // Falls back to one day when the extra is absent; intents from createLoadIntent carry
            // 0, which disables the check.
            long l = paramIntent.getLongExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((str2 == null) || ("".equals(str2)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(str2, null);
                return;
            }
            Playlist localPlaylist4 = loadPlaylist(str2, l);
            // A cancel that arrived during the load overrides the result, even a successful one.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(str2, null);
                return;
            }
            if (localPlaylist4 != null)
            {
                if (localPlaylist4 != null)
                {
                    Intent localIntent5 = new Intent();
                    localIntent5.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_LOADED);
                    localIntent5.addCategory("android.intent.category.DEFAULT");
                    // The shared playlist changes, and the audio service is told, only after a
                    // successful, uncancelled load.
                    currentPlaylist = localPlaylist4;
                    AudioService.onPlaylistLoaded(localPlaylist4);
                    localIntent5.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", str2);
                    localIntent5.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
                    this.broadcastManager.sendBroadcast(localIntent5);
                }
                return;
            }
            Intent localIntent4 = new Intent();
            localIntent4.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            localIntent4.addCategory("android.intent.category.DEFAULT");
            // Carries the specific failure status set in loadPlaylist, such as STALE or NOT_FOUND.
            localIntent4.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS", this.status.name());
            localIntent4.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent4);
            return;
        }
        if (ACTION_EXPAND.equals(str1))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist localPlaylist1 = currentPlaylist;
            if (localPlaylist1 != null)
            {
                String str4 = localPlaylist1.id;
                // Resource ids default to 0, which getStringArray cannot resolve and so throws.
                int i = paramIntent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILES_RES_ID", 0);
                int j = paramIntent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int k = paramIntent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int m = paramIntent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String str5 = paramIntent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME");
                boolean bool = false;
                // A null file name passes this check, so saving may still be requested and then
                // fails inside savePlaylist.
                if (!"".equals(str5)) {
                    bool = paramIntent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist localObject = null;
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, localPlaylist1.id);
                    return;
                }
                else
                {
                    if (localPlaylist1 != null)
                    {
                        Resources localResources = getResources();
                        localObject = null;
                        if (localResources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
                            localObject = null;
                            if (this.expander != null)
                            {
                                String[] arrayOfString1 = localResources.getStringArray(i);
                                String[] arrayOfString2 = localResources.getStringArray(j);
                                String[] arrayOfString3 = localResources.getStringArray(k);
                                String[] arrayOfString4 = localResources.getStringArray(m);
                                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                                localPlaylistExpander.description = localPlaylist1.description;
                                localPlaylistExpander.author = localPlaylist1.author;
                                localPlaylistExpander.category = localPlaylist1.category;
                                localPlaylistExpander.version = localPlaylist1.version;
                                localPlaylistExpander.parentClassName = localPlaylist1.parentClassName;
                                localObject = localPlaylistExpander.setTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                            }
                        }
                    }
                }
                // Checked after building, so a cancel during expansion discards the result.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, str4);
                    return;
                }
                if (localObject != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(localObject);
                    if (localObject != null)
                    {
                        Intent localIntent2 = new Intent();
                        localIntent2.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        localIntent2.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the shared one before the broadcast goes
                        // out.
                        currentPlaylist = localObject;
                        localIntent2.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.PLAYLIST_ID", localObject.id);
                        this.broadcastManager.sendBroadcast(localIntent2);
                    }
                    // Saving runs on this same worker thread, after the expanded broadcast.
                    if (bool) {
                        savePlaylist(localObject, str5);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, str4);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            return;
        }
        if (ACTION_SAVE.equals(str1))
        {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME"));
            return;
        }
        if (ACTION_CANCEL.equals(str1))
        {
            // Cancellation is handled in onStartCommand; this intent only drains through the
            // queue.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
    {
        // Runs on the main thread, so a cancel takes effect at once rather than waiting behind
        // queued work.
        if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service, which makes onDestroy cancel any remaining loader or expander
            // work.
            stopSelf();
        }
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
