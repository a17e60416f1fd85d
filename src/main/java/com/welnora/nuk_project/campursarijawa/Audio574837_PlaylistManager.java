/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * job moves a status through setStatus, which keeps it in a volatile field and also persists it in
 * SharedPreferences, so static helpers such as isLoading can read it from any context without a
 * service instance. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. Successful loads and expansions replace the static currentPlaylist and notify
 * AudioService. A cancel intent is caught in onStartCommand on the main thread and marks the
 * running loader or expander cancelled, which the worker checks once the load or expansion
 * returns.
 */
package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574837_PlaylistManager
        extends IntentService
{
    /**
     * Broadcast actions, sent only through LocalBroadcastManager and each built with
     * CATEGORY_DEFAULT; the error and not-loaded broadcasts add the status name as an extra.
     */
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_LOADED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ACTION_PLAYLIST_SAVED = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_ACTION_ERROR = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.ERROR";
    /**
     * Actions dispatched by onHandleIntent; CANCEL is also caught earlier in onStartCommand,
     * before it reaches the worker queue.
     */
    private static final String ACTION_LOAD = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.EXPAND";
    /**
     * Static, so it is shared by every instance and by the static accessors; it is replaced only
     * after a successful, uncancelled load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile; this class never clears it.
     */
    private volatile boolean cancelled;
    /**
     * sendErrorBroadcast and the not-loaded broadcast read this field, so setStatus has to run
     * before either is sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the job in progress so onStartCommand and onDestroy, running on the main thread, can
     * cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    public Audio574837_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio574837_PlaylistManager");
        // Only set in memory here; nothing is persisted until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574837_PlaylistManager.class);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; without this extra
        // onHandleIntent would default to one day.
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable, with the status set to
     * match except on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try
        {
            // The time is taken before loading, so the time spent reading the file does not add to
            // the playlist's measured age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if ((this.loader.isCancelled()) || (this.loader.isFailed())) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // A positive maximum age rejects playlists that are too old or dated in the future
            long age = now - this.loader.timestamp;
            // Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before
            // now, age 90,000,000 exceeds the limit and the result is STALE; a timestamp after now
            // gives a negative age and is also STALE.
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The loader's data becomes a Playlist only after the cancel, failure and age checks
            // have passed.
            Playlist loadedPlaylist = this.loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return loadedPlaylist;
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key that saveStatus writes, so this sees what the
        // running service last set.
        SharedPreferences prefs = context.getSharedPreferences("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of the four broadcast and four action strings, not the extra keys, which
     * use a different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // An empty filename is rejected along with null, and the error broadcast then carries
        // whatever filename was passed.
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try
        {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Both copies are updated on each call: the field feeds this instance's broadcasts, the stored
     * value feeds the static status readers.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendPlaylistSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes before returning, so a status read right after this call sees the new
        // value.
        editor.commit();
    }

    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is the one most recently set, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // Reads only the persisted status, so it reflects the last job the service recorded, even
        // after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // Expanding also counts as loading here.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // Busy means saving or expanding; a plain load does not count.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created in onCreate, which runs before any intent is handled, so every broadcast method
        // can use it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader running a save is not marked cancelled; only a pending or running load is, and
        // a pending or running expansion is cancelled too.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String filename;
        if (ACTION_LOAD.equals(action))
        {
            // Persisting LOADING first makes isLoading true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME");
            // When the extra is missing the limit defaults to one day; createLoadIntent always
            // sets 0, which disables it.
            long maxAgeMillis = intent.getLongExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel sources turns the result into CANCELLED_LOADING with an
            // error broadcast, even if a playlist was loaded.
            if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist changes, and the audio service is told, only after a
                    // successful, uncancelled load.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    broadcast.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is the one loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
        }
        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename still reads the flag, since "".equals(null) is false;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(saveFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before the expansion starts stops the job here, before the
                // resources are read.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                }
                else
                {
                    if (playlist != null)
                    {
                        Resources resources = getResources();
                        expandedPlaylist = null;
                        if (resources != null)
                        {
                            // The expander copies the current playlist's metadata and then takes
                            // tracks from four parallel string arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            expandedPlaylist = null;
                            if (this.expander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expander.parentClassName = playlist.parentClassName;
                                expandedPlaylist = expander.setTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that arrived during the expansion discards its result.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // AudioService is notified before currentPlaylist is replaced and the expanded
                    // broadcast is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(INTENT_BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, after the expanded broadcast
                        // has been sent.
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                return;
            }
            // There is no current playlist to expand, so no playlist id can be sent.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
            return;
        }
        if (ACTION_SAVE.equals(action))
        {
            // Saves the shared current playlist; savePlaylist sets SAVING again and handles a null
            // playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME"));
            return;
        }
        if (ACTION_CANCEL.equals(action))
        {
            // The cancel was already handled in onStartCommand, so the queued intent does nothing
            // here.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while the worker may still be busy, so cancellation goes
        // through the volatile fields rather than the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
