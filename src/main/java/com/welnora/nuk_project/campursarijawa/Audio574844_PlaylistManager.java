package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *  Background service that loads, expands and saves playlists and reports the
 *  outcome via local broadcasts.
 */
public class Audio574844_PlaylistManager
  extends IntentService
{
    /*
     * Action that tells this service to expand the most recently loaded playlist.
     */
    private static final String A_PLAYLIST_MANAGER_EXPAND_ACTION =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.action.EXPAND";

    /*
     * Action that tells this service to load a playlist from a file. The result is kept
     * in a static field of this class so it can be read out from there.
     */
    private static final String A_PLAYLIST_MANAGER_LOAD_ACTION =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.action.LOAD";

    /*
     * Tells the playlist manager to save the most recently loaded or expanded playlist
     * to the file given in the filename extra.
     */
    private static final String A_PLAYLIST_MANAGER_SAVE_ACTION =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.action.SAVE";

    /*
     * Tells the playlist manager to cancel loading and expanding of the current playlist.
     */
    static final String A_PLAYLIST_MANAGER_CANCEL_ACTION =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.action.CANCEL";

    /*
     * Provides status/error info about playlist management.
     */
    private static final String B_PLAYLIST_MANAGER_ERROR =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager"
        + ".broadcast.ERROR";

    /*
     * Reports to all listeners in this app that the loaded playlist was expanded and the
     * expanded playlist now can be retrieved via a call to getLastPlaylist().
     */
    static final String B_PLAYLIST_MANAGER_PLAYLIST_EXPANDED =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager"
        + ".broadcast.PLAYLIST_EXPANDED";

    /*
     * Reports to all listeners in this app that the requested playlist was loaded and now
     * can be retrieved via a call to getLastPlaylist().
     */
    static final String B_PLAYLIST_MANAGER_PLAYLIST_LOADED =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager"
        + ".broadcast.PLAYLIST_LOADED";

    /*
     * Reports that the requested playlist could not be loaded.
     */
    private static final String B_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager"
        + ".broadcast.PLAYLIST_NOT_LOADED";

    /*
     * Reports to all listeners in this app that the playlist was saved.
     */
    static final String B_PLAYLIST_MANAGER_PLAYLIST_SAVED =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager"
        + ".broadcast.PLAYLIST_SAVED";

    /*
     * Extras for the different actions.
     */
    private static final String E_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String E_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String E_PLAYLIST_MANAGER_EXTRA_FILENAME =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME";
    private static final String E_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILES_RES_ID";
    static final String E_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String E_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String E_PLAYLIST_MANAGER_EXTRA_STATUS =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS";
    private static final String E_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String E_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Maximum playlist age used when a load request has no max age extra (one day).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private static final String KEY_PREFIX =
      "com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager";

    private static final String STATUS = "STATUS";

    /*
     * Most recently loaded or expanded playlist.
     */
    private static Playlist lastPlaylist;

    /*
     * Broadcaster of info from playlist manager.
     */
    private LocalBroadcastManager
      broadcastManager;

    /*
     * Set when a cancel request arrives.
     */
    private volatile boolean cancelled;

    /*
     * Playlist expander used to create expanded versions of loaded playlists.
     */
    private volatile Playlist.PlaylistExpander expander;

    /*
     * Playlist loader used to load playlists from and save them to files.
     */
    private volatile Playlist.PlaylistLoader loader;

    /*
     * Current playlist status. Every change is also stored in shared preferences so
     * the UI can read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an instance of Audio574844_PlaylistManager.
     */
    public Audio574844_PlaylistManager()
    {
      // The name is used only to label the worker thread on which onHandleIntent runs queued
      // requests one at a time.
      super("Audio574844_PlaylistManager");
    }

    /**
     * Creates a request to load a specified playlist from a file.
     *
     * @param
     *   ctx Context instance
     * @param
     * filename Name of the playlist file.
     * @return
     * An intent that loads the playlist without a limit on its age. The playlist can be
     * retrieved after the PLAYLIST_LOADED broadcast arrives.
     */
    static Intent createLoadIntent(final Context ctx, final String filename)
    {
      // The explicit component keeps this action inside the app; only this service receives it.
      final Intent intent = new Intent(A_PLAYLIST_MANAGER_LOAD_ACTION,
        null, ctx, Audio574844_PlaylistManager.class);
      intent.putExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
      // A max age of 0 disables the staleness check in loadPlaylist, whereas leaving the extra out
      // falls back to the one-day default.
      intent.putExtra(E_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
    }

    /**
     * Loads a playlist from the given file. If the number of milliseconds is greater
     * than 0 and the stored timestamp is older than that, or lies in the future, the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(
      final String fname, final long maxAgeMillis
    )
    {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
        try
        {
          // The time is taken before the header is read, so a slow read does not count towards the
          // playlist's age.
          final long then = System.currentTimeMillis();
          loader.load(this, fname);

          // A cancelled header read returns null without touching the status, so it stays
          // LOADING until onHandleIntent sets the final one; a failed one is an ERROR_LOADING.
          if (loader.isCancelled() || loader.isFailed())
          {
            if (loader.isFailed())
              setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
          }

          // Example: with a max age of 86400000 ms, a timestamp 90000000 ms old gives STALE, and
          // so does a timestamp 5000 ms in the future (diff of -5000).
          final long diff = then - loader.timestamp;
          if (maxAgeMillis > 0 && (diff < 0L || diff > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }

          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException fnf)
        {
          setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

      return playlist;
    }

    /**
     * Reads the loading state/outcome of the last loading/expanding operation.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx)
    {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The same preferences file and STATUS key are written by saveStatus, so this reads what the
      // service last stored, even from another component.
      SharedPreferences sp = ctx.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
      if (sp != null && sp.contains(STATUS))
      {
        // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
        status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
    }

    /**
     * Gets the prefix, ending in a dot, of the names used by this class.
     */
    public static String getKeyPrefix()
    {
      return KEY_PREFIX + ".";
    }

    /**
     * Sets the most recently loaded or expanded playlist.
     */
    static void setLastPlaylist(final Playlist pl)
    {
      Audio574844_PlaylistManager.
        lastPlaylist = pl;
    }

    private void savePlaylist(final Playlist pl, final String fname)
    {
      // A null or empty playlist or filename is reported as ERROR_SAVING with no playlist id, and
      // nothing is written.
      if (pl == null || fname == null || "".equals(fname))
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fname, null);
        return;
      }

      setStatus(PlaylistStatus.SAVING);
      // Saving replaces the shared loader field, so a later cancel or onDestroy acts on this
      // writer instead of the earlier reader.
      loader = new Playlist.PlaylistLoader(pl);
      if (loader != null)
      {
        try
        {
          loader.save(this, fname);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fname);
        }
        catch (final IOException ioe)
        {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fname, null);
        }
      }
    }

    /**
     * Sets the current status to the specified one and saves it in persistent storage
     * so loading/expanding/.. states are handled by the UI in a uniform manner.
     * @param
     *   plStat New playlist status.
     */
    private void setStatus(final PlaylistStatus plStat)
    {
      status = plStat;
      // The status is written on every change so that readStatus, isLoading and isSaving see it
      // from other components.
      saveStatus(STATUS, plStat);
    }

    /**
     * Broadcasts that a playlist has been saved to the given file.
     */
    private void broadcastPlaylistSaved(final String fname)
    {
      Intent intent = new Intent();
      intent.setAction(B_PLAYLIST_MANAGER_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME, fname);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a string (status) in shared preferences.
     */
    private void saveStatus(final String key, final PlaylistStatus val)
    {
      SharedPreferences sp = getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
      if (sp != null)
      {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null)
        {
          editor.putString(key, val.name());
          // commit is synchronous, so the new status is on disk before the broadcast that follows
          // it is sent.
          editor.commit();
        }
      }
    }

    private void broadcastError(final String fname, final String playlistId)
    {
      Intent intent = new Intent();
      intent.setAction(B_PLAYLIST_MANAGER_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The error carries the status that is current at this moment, so setStatus must be called
      // before broadcastError.
      intent.putExtra(E_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
      if (fname != null)
        intent.putExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME, fname);
      if (playlistId != null)
        intent.putExtra(E_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the most recently read/expanded playlist, or null, if none.
     */
    static Playlist getLastPlaylist()
    {
      return Audio574844_PlaylistManager.
        lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx)
    {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper ctx)
    {
      final PlaylistStatus status = readStatus(ctx);
      // EXPANDING counts as loading here and as saving in isSaving, because an expand can end with
      // a save.
      return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
    }

    /*
     * Checks if saving or expanding some playlist is in progress.
     */
    static boolean isSaving(final ContextWrapper ctx)
    {
      final PlaylistStatus status = readStatus(ctx);
      return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
    }

    @Override
      public void onCreate()
      {
        // The broadcast manager must be in place before any request is handled, since every
        // outcome is reported through it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.
          getInstance(this);
      }

    @Override
      public void onDestroy()
      {
        /*
         * Cancel loading or expanding that is still in progress; saving is left
         * to finish.
         */
        if (status != PlaylistStatus.SAVING &&
          loader != null && (loader.isPending() || loader.isRunning()))
        {
          loader.state =
            Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
          expander.cancel();

        super.onDestroy();
      }

    /**
     * Handles load, expand and save requests on the service's worker thread.
     */
    @Override
      protected void onHandleIntent(Intent intent)
      {
        if (intent != null)
        {
          final String action = intent.getAction();
          if (A_PLAYLIST_MANAGER_LOAD_ACTION.equals(action))
          {
            // LOADING is stored before the filename is checked, so even a bad request passes
            // through LOADING on its way to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            final String fname =
              intent.getStringExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Without the extra the one-day default applies; createLoadIntent always sends 0,
            // which disables the age check.
            final long maxAgeMillis = intent.getLongExtra(
              E_PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS,
              DEFAULT_MAX_AGE_MILLISECS
                );
            Playlist pl = null;

            if (fname == null || "".equals(fname))
            {
              setStatus(PlaylistStatus.ERROR_LOADING);
              broadcastError(fname, null);
              return;
            }

            pl = loadPlaylist(fname, maxAgeMillis);
            // A cancel from any source turns the outcome into CANCELLED_LOADING, even when a
            // playlist was read.
            if (!cancelled &&
              (loader == null || !loader.isCancelled()) &&
              (expander == null || !expander.isCancelled()))
            {
              /*
               * Notifiy of successful loading.
               */
              if (pl != null)
              {
                Intent intent2 = new Intent();
                intent2.setAction(B_PLAYLIST_MANAGER_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // lastPlaylist is set before the broadcast goes out, so receivers calling
                // getLastPlaylist see the new playlist; AudioService is told only of an
                // uncancelled load.
                lastPlaylist = pl;
                AudioService.onPlaylistLoaded(pl);
                intent2.putExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME, fname);
                intent2.putExtra(E_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, pl.id);
                broadcastManager.sendBroadcast(intent2);
              }
              else
              {
                Intent intent2 = new Intent();
                intent2.setAction(B_PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here tells receivers why loading failed, for example STALE, NOT_FOUND
                // or ERROR_LOADING.
                intent2.putExtra(E_PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                intent2.putExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME, fname);
                broadcastManager.sendBroadcast(intent2);
              }
            }
            else
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(fname, null);
            }
          }
          else if (A_PLAYLIST_MANAGER_EXPAND_ACTION.equals(action))
          {
            Playlist pl = null;
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding always starts from whatever playlist was loaded or expanded last; a null
            // playlist gives ERROR_EXPANDING.
            final Playlist loaded = lastPlaylist;
            if (loaded != null)
            {
              final String id = loaded.id;
              final int defaultResId = 0;
              // 0 is the default for a missing resource id extra.
              final int filesResId = intent.getIntExtra
                (E_PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, defaultResId);
              final int titlesResId = intent.getIntExtra
                  (E_PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, defaultResId);
              final int descrResId = intent.getIntExtra
                  (E_PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
              final int typesResId = intent.getIntExtra
                  (E_PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, defaultResId);
              String fname = intent.getStringExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME);
              // An empty filename turns saving off even when the save extra is true. A null
              // filename does not turn it off, and savePlaylist then reports ERROR_SAVING.
              final boolean saveAfterExpanding = !"".equals(fname) &&
                intent.getBooleanExtra(
                    E_PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

              if (cancelled)
              {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                return;
              }
              else if (loaded != null)
              {
                final Resources res = getResources();
                if (res != null)
                {
                  expander = new Playlist.PlaylistExpander
                    (loaded.id, loaded.name);
                  if (expander != null)
                  {
                    // getStringArray throws if the id does not name a string array, which includes
                    // the default of 0.
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descrResId);
                    String[] types = res.getStringArray(typesResId);

                    /*
                     * Copy the loaded playlist's properties to the expander.
                     */
                    expander.source = loaded.source;
                    expander.parentClassName = loaded.parentClassName;
                    expander.description =
                      loaded.description;
                    pl = expander.setTracks(files, titles, descriptions, types).build();
                  }
                }
              }

              // If a cancel arrives while tracks are being added, the result is dropped and
              // CANCELLED_EXPANDING is stored.
              if (expander == null || !expander.isCancelled())
              {
                if (pl != null)
                {
                  setStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(pl);

                  /*
                   * Notifiy of successful expanding.
                   */
                  if (pl != null)
                  {
                    Intent intent2 = new Intent();
                    intent2.setAction(B_PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces lastPlaylist, so a later SAVE or EXPAND works
                    // on it.
                    lastPlaylist = pl;
                    intent2.putExtra(E_PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(intent2);
                  }

                  /*
                   * Save the expanded playlist if requested.
                   */
                  if (saveAfterExpanding)
                    savePlaylist(pl, fname);
                }
                else
                {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
                }
              }
              else
              {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
            }
          }
          else if (A_PLAYLIST_MANAGER_SAVE_ACTION.equals(action))
          {
            // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            final String fname = intent.getStringExtra(E_PLAYLIST_MANAGER_EXTRA_FILENAME);
            savePlaylist(lastPlaylist, fname);
          }
          else if (A_PLAYLIST_MANAGER_CANCEL_ACTION.equals(action))
          {
            /*
             * Cancelling is handled in onStartCommand.
             */
          }
        }
      }

      @Override
      public int onStartCommand(final Intent intent, final int flags,
        final int startId)
      {
        if (intent != null)
        {
          String action = intent.getAction();
          if (A_PLAYLIST_MANAGER_CANCEL_ACTION.equals(action))
          {
            // Cancel is handled here on the main thread, so it takes effect while onHandleIntent
            // is busy on the worker thread; the flags are volatile for this reason.
            cancelled = true;

            if (loader != null)
              loader.state =
                Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
              expander.cancel();

            // stopSelf leads to onDestroy, which also cancels any loader or expander that is still
            // pending or running.
            stopSelf();
          }
        }

        // The cancel intent is still queued, and the CANCEL branch in onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
      }
  }
