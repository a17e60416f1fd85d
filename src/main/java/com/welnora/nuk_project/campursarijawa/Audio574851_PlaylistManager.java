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
 * Handles Intents sent to a background thread asking it to load a
 * playlist off the disk, expand the shared playlist from resource
 * arrays, and save a playlist to disk.  Keeps the current playlist in
 * a shared static field for other threads to use.  Notifies
 * interested parties with a local broadcast when each requested task
 * has been finished.
 */
public class Audio574851_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX =
      "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.action.";
  private static final String ACTION_LOAD   = ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE   = ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  private static final String EXTRA_PREFIX  =
      "com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME =
      EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_FILES_RES_ID =
      EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String STATUS_KEY = "STATUS";
  private volatile Playlist.PlaylistLoader fileTask;    // For loading and saving
  private volatile Playlist.PlaylistExpander expandTask;
  private volatile PlaylistStatus status =
                        PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private static Playlist sharedPlaylist;
  private static final String BROADCAST_PREFIX =
       "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.";
  private LocalBroadcastManager broadcastManager;

  public Audio574851_PlaylistManager() {
    super("Audio574851_PlaylistManager");
  }

  private static final String SHARED_PREFS_NAME =
      "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager";

  /** Creates Intent for loading new playlist off disk. */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null,
                               context, Audio574851_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A zero maximum age means the file is accepted however old it is; the one-day default in
    // onHandleIntent applies only when this extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  /**
   * Loads playlist of tracks off disk.
   * @param filename of playlist
   * @param maxAge maximum age in milliseconds of the file on disk; 0 or less accepts any age
   * @return playlist that was loaded off disk, or null if it was not found, stale or could not be read
   */
  private Playlist loadPlaylist(String filename,
                                long maxAge) {
    fileTask = new Playlist.PlaylistLoader();
    Playlist playlist = null;

    if (fileTask != null) {
      try {
        long now = System.currentTimeMillis();
        fileTask.load(this, filename);

        // A cancelled load returns null without changing the status, which stays LOADING unless a
        // caller sets it; a failed one is an ERROR_LOADING.
        if (fileTask.isCancelled() || fileTask.isFailed()) {
          if (fileTask.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }

        // The time is read before load() so the age is measured against when the read started. A
        // timestamp later than now gives a negative age, which counts as stale when an age
        // limit is set.
        long age = now - fileTask.timestamp;

        // Only a positive maxAge limits age. For example, with a limit of 86400000 (one day), a
        // file modified 90000000 ms ago is stale and not returned.
        if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = fileTask.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      }
      catch (FileNotFoundException e) {
        // All's well, playlist just doesn't exist yet.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * The status is read from shared preferences rather than the instance field, so callers without
   * a reference to the running service can still see it. An unrecognised stored name makes valueOf
   * throw.
   */
  static PlaylistStatus loadStatus(ContextWrapper context) {
    PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
            context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

    if ((prefs != null) && prefs.contains(STATUS_KEY)) {
      theStatus = PlaylistStatus.valueOf(
          prefs.getString(STATUS_KEY,
                          PlaylistStatus.UNKNOWN.name()));
    }

    return theStatus;
  }

  public static String getPackagePrefix() {
    return "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist sharedPlaylist) {
    Audio574851_PlaylistManager.sharedPlaylist = sharedPlaylist;
  }

  /**
   * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
   * broadcast, just like a failed write.
   */
  private void savePlaylist(Playlist playlist,
                            String filename) {
    if ((playlist != null) &&
        (filename != null) &&
        !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      fileTask =
        new Playlist.PlaylistLoader(playlist);

      if (fileTask == null) {
        return;
      }

      try {
        fileTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change is committed synchronously to preferences so the static query methods see
   * it at once.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor preferencesEditor =
              prefs.edit();

      if (preferencesEditor != null) {
        preferencesEditor.putString(key, status.name());
        preferencesEditor.commit();
      }
    }
  }

  private void broadcastError(String filename,
                              String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PREFIX + "ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast carries the current status name so receivers can tell which step failed.
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return loadStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return (status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = loadStatus(context);
    return (status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A file task is left running while the status is SAVING so an unfinished write is not
    // abandoned; loads are marked cancelled instead.
    if ((status != PlaylistStatus.SAVING) && (fileTask != null) &&
        (fileTask.isPending() || fileTask.isRunning())) {
      fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
      expandTask.cancel();
    }

    super.onDestroy();
  }

  /**
   * Loads, expands or saves the shared playlist on the work thread
   * and broadcasts the outcome.
   *
   * @param intent Contains all of the information required by the work thread to do its
   *               job including intent action and data.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS); // One day unless the caller says otherwise.

        if ((filename == null) ||
            "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);

        // The cancel checks follow the load, so a load finishes its read before cancellation is
        // reported; any of them reports CANCELLED_LOADING instead of a result.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if ((fileTask != null) && fileTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if ((expandTask != null) && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        if (playlist != null) {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced, and the audio service told, only after a
            // successful, uncancelled load.
            sharedPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                               playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          return;
        }

        // Playlist not loaded; report the status that explains why.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);

        return;
      }

      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist;
        // Just reuse whatever the global shared playlist reference
        // points to.
        Playlist playlist = sharedPlaylist;
        String playlistId = "";

        // Expanding needs an existing shared playlist to supply the id and metadata; without one
        // the request fails at once.
        if (playlist != null) {
          playlistId = playlist.id;
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The resource ids default to 0 when absent, and getStringArray throws for an id that does
        // not exist, so callers must supply all four arrays.
        int filesId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        String saveFilename =
            intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = intent.getBooleanExtra(
            EXTRA_SAVE_AFTER_EXPANDING, false);

        // An empty save filename turns off saving after expanding; a null one still reaches
        // savePlaylist, which then reports a save error.
        if ("".equals(saveFilename)) {
          saveAfterExpanding = false;
        }

        // A cancel seen before the work starts ends the request with a cancellation.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          newPlaylist = null;
          return;
        }
        else {
          if (playlist != null) {
            Resources resources = getResources();

            if (resources != null) {
              expandTask =
                  new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (expandTask != null) {
                // Copy the shared playlist's metadata to the expander.
                String[] fileNames = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                // The description, author, category, version and parent screen are carried over
                // from the shared playlist so the expanded playlist keeps them.
                expandTask.description = playlist.description;
                expandTask.author = playlist.author;
                expandTask.category = playlist.category;
                expandTask.version = playlist.version;
                expandTask.parentClassName = playlist.parentClassName;
                newPlaylist = expandTask.setTracks(fileNames,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
              }
              else {
                newPlaylist = null;
              }
            }
            else {
              newPlaylist = null;
            }
          }
          else {
            newPlaylist = null;
          }
        }

        // A cancel that arrived during expansion takes priority over a result, so a cancelled
        // expansion never replaces the shared playlist.
        if ((expandTask != null) && expandTask.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is told about the new playlist; the shared reference is switched to it
          // just below.
          AudioService.onPlaylistExpanded(newPlaylist);

          if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            sharedPlaylist = newPlaylist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                               newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // Saving runs after the expanded broadcast, so receivers get the new id before the save
          // succeeds or fails.
          if (saveAfterExpanding) {
            savePlaylist(newPlaylist, saveFilename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

        return;
      }

      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saving always writes whatever the shared playlist currently holds.
        Playlist playlist = sharedPlaylist;
        String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      }

      if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent,
                            int flags,
                            int startId) {
    // A cancel Intent is acted on here, on the main thread, because onHandleIntent runs queued
    // Intents one at a time; a cancel queued behind a long load or expand would only be seen after
    // that work finished. Marking the running tasks cancelled and setting the volatile flag lets
    // the worker notice between steps.
    if ((intent != null) &&
        ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (fileTask != null) {
        fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (expandTask != null) {
        expandTask.cancel();
      }

      stopSelf();
    }

    // Every Intent, cancel included, still goes to the superclass so it is queued; onHandleIntent
    // then does nothing for a cancel.
    return super.onStartCommand(intent, flags, startId);
  }
}
