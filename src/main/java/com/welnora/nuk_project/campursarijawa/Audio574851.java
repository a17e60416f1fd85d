/*
 * Shows a list of audio tracks with a control bar and drives a bound AudioService from it. onStart
 * binds the service and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. On connection, the activity either adopts the service's copy of the playlist
 * or hands its own over. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Audio574851_PlaylistManager, whose results come back as broadcasts with
 * the list left in the manager's shared slot. Shuffle and repeat modes live in a preference file,
 * and row context menus share tracks, set them as sounds after permission steps, or drive the
 * cache service.
 */
package com.welnora.nuk_project.campursarijawa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays the list of audio tracks together with the music controls.
 */
public class Audio574851 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {

    /**
     * Intent extra names and bundle keys. onSaveInstanceState and onCreate must use the same key
     * for each value; otherwise the restored value silently comes back as null, false or the given
     * default.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog. The
     * framework calls onPrepareDialog each time a dialog is shown, including when it recreates one
     * after a rotation. That is why the track info lookup is started there.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product is computed in int arithmetic before
     * widening to long, and it fits because it is below 2,147,483,647.
     */
    private static final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Actions understood by Audio574851_PlaylistManager. Each one is sent with startService, and
     * the outcome comes back as one of the PLAYLIST_* broadcasts registered in onStart.
     */
    private static final String ACTION_SAVE_PLAYLIST = "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_PLAYLIST = "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.action.LOAD";
    /**
     * Sentinel for pendingPermissionType. The real values 1, 2 and 3 (ringtone, notification,
     * alarm) are also the context menu group ids and the runtime permission request codes, so all
     * three uses must stay in step.
     */
    private static final int PERMISSION_TYPE_NONE = -1;
    /**
     * The one file name passed to the save, load and expand requests and to the load intent
     * embedded in the download-and-play PendingIntent. All of them must agree for a saved list to
     * be found again.
     */
    private static final String PLAYLIST_FILENAME = "Audio574851_playlist.json";

    /**
     * Marks "no color given" for applyToolbarTheme and onToolbarSwatchReady; both test for this
     * exact value before using a color.
     */
    private static final int NO_COLOR = -1;
    /**
     * Starting value of both icon colors until applyToolbarTheme replaces it with one from the
     * toolbar theme or the title color.
     */
    private static final int DEFAULT_COLOR = -536870913;

    private static boolean debugMode = true;

    /**
     * Decides whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Resolved once in onCreate. It names the app in the share text when nothing more specific is
     * known about the track.
     */
    int appNameResId = -1;

    /**
     * List that displays the playlist.
     */
    protected RecyclerView playlistView;

    /**
     * Layout manager of the playlist view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Reference to the bound audio service.
     */
    private AudioService audioService;
    private int toolbarColor;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called. onStop unbinds when either is set, so a bind that has not connected
     * yet is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private View trackInfoView;
    private String statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private TextView currentTimeView;
    /**
     * Switches for the context menu entries. Each one is checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean alarmEnabled = true;
    private TextView totalTimeView;
    private boolean shareEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Index of the track to play as soon as the service and the playlist are ready.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 plays once both the service and the playlist exist; autoPlayTrack takes
     * precedence when it is set. onServiceConnected and refreshPlaylistAdapter each consume and
     * clear it.
     */
    private boolean autoPlayPending;
    private PlaylistManagerReceiver playlistReceiver;
    private int lastRotation = -1;
    /**
     * True when the resource arrays have to be expanded into a playlist. It selects the load,
     * expand and save path through the playlist manager instead of the synchronous build in
     * onCreate, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * A refresh progress request made before the menu item existed. onCreateOptionsMenu applies
     * it, and it is saved in the bundle so it survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * The list shown by the adapter. It can be replaced by the service's instance on connection,
     * or by the manager's shared playlist when a load or expansion finishes.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheInfo;
    /**
     * A running cache state sync. onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;

    /**
     * Contents of the track info dialog. They are kept in fields and in the bundle so that
     * onPrepareDialog can fill a dialog the framework recreates after a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The track whose info is being fetched. Non-null means a lookup is under way: it is saved as
     * a parcelable, and in onCreate its presence counts as track info still pending.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A location whose stream metadata lookup is skipped; isNewHtml returns false for it. The
     * field is volatile, so a write on one thread is seen by reads on others, and it is kept
     * across recreation.
     */
    volatile String lastBadHtml;
    private boolean shareMenuEnabled = true;

    /**
     * Colors for the control icons. Shuffle and repeat use the dimmed color when off and the
     * normal color when on.
     */
    private int normalIconColor = DEFAULT_COLOR;
    private int dimmedIconColor = DEFAULT_COLOR;

    /**
     * The sound type and track waiting for a permission. The pair survives the trip to the
     * settings screen or the permission prompt and is reset to -1 / -1 once handled, refused or
     * cancelled.
     */
    private int pendingPermissionType = PERMISSION_TYPE_NONE;
    private int pendingTrackIndex = -1;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private boolean blinkVisible = false;
    /**
     * A Handler created without a looper is tied to the thread that constructs the activity, which
     * is the main thread. Runnables posted to it therefore touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    /**
     * Service connection that allows the activity to talk directly to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The local binder carries a reference to the service object itself, so calls on it
            // run directly in this process. Later code still checks audioService for null before
            // use.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // Synchronize the UI to match the state of the service.
            refreshPlaybackUi();
            if (audioService != null && isServiceOnThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // Blink the current time while the player is paused.
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Hand-off rule: when the service holds a non-empty list that isSameList matches, the
            // activity switches to the service's instance, so both share one object and one
            // current index. When the service has no list or an empty one, it gets the activity's
            // list. When it holds a different non-empty list, nothing is exchanged.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameList(audioServicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = audioServicePlaylist;
                        // Each hand-off resets the service's resume position and turns its auto-play
                        // off.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play runs here once the service is bound, and the fields are cleared so a
                // later reconnection doesn't start it again. For example, a starting intent with
                // AutoPlayTrack 3 leads to playTrack(3) exactly once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Now the buttons can be displayed accurately.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its last reference and bindRequested stays
            // set, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Service connection that allows the activity to talk directly to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service is reached through the same kind of local binder as the audio
            // service.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;

            // The common cache file is selected before this activity's own cache file is handed
            // over for merging and deletion.
            audioCacheService.switchToCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio574851_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheInfo describes the connected cache service, so it is dropped together with the
            // connection.
            cacheBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Blinks the current time while the player is paused.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each call shows the current time if it was hidden and hides it if it was shown, so
            // repeated calls make it blink. stopBlinking stops the controller and leaves the view
            // visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Toggle the visibility for the next cycle.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time every second while the track is playing.
     * <p>This runnable posts itself again.</p>
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Position -1 means the service has no position; the time then reads 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMilliseconds = audioService.getCurrentPosition();
                    if (currentMilliseconds != -1) {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTime(TimeFormat.format(currentMilliseconds));
                    } else {
                        seekBar.setProgress(currentMilliseconds);
                        setCurrentTime("0:00");
                    }
                    // The updater reposts itself only while the service reports playing, so it
                    // dies out on its own after a pause or stop. onStop nulls seekBar, which also
                    // ends the chain at the next run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id carries the row index, which
        // onContextItemSelected decodes. For example, a long press on row 5 with everything
        // enabled adds (6,5) track info, (1,5) ringtone, (2,5) notification, (3,5) alarm and (4,5)
        // share. An index outside the playlist adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show the ringtone menu only if there is a phone radio in the device.
            if (this.ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index. Items not built by onCreateRowContextMenu report -1
        // and go straight to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks fail and nothing happens, so a
        // known group never reaches the superclass. Only unknown groups fall through to the
        // default.
        switch (item.getGroupId()) {
            case 6:
                // Track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 1:
                // Ringtone.
                if (ringtoneEnabled) {
                    // Setting a sound takes up to two steps: the write-settings grant, which is a
                    // system screen on Android 6.0 and later, and then the storage runtime
                    // permission. After each step, setTrackAsSound runs with the same group value
                    // as the sound type.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2:
                // Notification sound.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3:
                // Alarm sound.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4:
                // Share.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // buildNowPlayingText wraps the track details in the listening_to
                            // string. If the resulting text is empty, the share names the app
                            // instead.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId));
                            }

                            // A plain-text ACTION_SEND lets the user pick the app to share with.
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(sendIntent);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            case 11:
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-live tracks can be downloaded; for any other row this
                    // entry does nothing.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The cache service fires this intent to start playing the downloaded track.
                        int requestCode = IdGenerator.next();
                        // PendingIntents with equal intents and equal request codes are treated as
                        // the same, and with flags 0 an existing one keeps its old extras. A fresh
                        // IdGenerator code for each intent keeps each download's track index and
                        // title.
                        int flags = 0;
                        Playlist playlistCopy = playlist;
                        String title = audioItem.title;
                        Intent playTrackIntent = new Intent("com.welnora.nuk_project.campursarijawa.audio.action.PLAY", null,
                                this, AudioService.class);
                        playTrackIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", trackIndex);
                        playTrackIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playTrackIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playTrackIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574851_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TITLE", title);
                        }

                        // The nested PendingIntent lets the service reload this activity's saved
                        // playlist file when it starts playing after the download, using the same
                        // file name the activity saves to.
                        Intent loadPlaylistIntent = Audio574851_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playTrackIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, flags));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, flags);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the DOWNLOAD
                            // action starts it with the URI and the play intent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.location, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.welnora.nuk_project.campursarijawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", audioItem.location);
                                cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent cacheIntent;
                        // Same download as the group above, but with AUTOPLAY false and no play
                        // intent, so the file is only stored.
                        if (audioCacheService == null) {
                            cacheIntent = new Intent(
                                    "com.welnora.nuk_project.campursarijawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", audioItem.location);
                            cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.location);
                        }
                    }
                }
                return true;

            // Cancelling works only through the bound cache service; when it isn't bound, this
            // entry does nothing.
            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.location);
                    }
                }
                return true;

            // Both groups lead to the same playTrack call as a row tap.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service is on this list and the row is its current
            // track. This keeps a row's menu from controlling a different track. Resume position
            // and auto-play are reset first, as in the other hand-offs.
            case 16:
                // Pause; only if the selected item is the one being played.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                // Stop; only if the selected item is the one being played.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18:
                // Rewind the track to the beginning.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the service seeks to 0 and the stored progress is
                    // cleared. For any other track, only the stored progress is cleared, and only
                    // if the cache service is bound. The adapter redraw then shows the reset
                    // progress.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getLocation(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getLocation(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete the downloaded file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // As with downloading, a bound cache service is called directly; otherwise
                        // the DELETE action starts it with the URI.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.welnora.nuk_project.campursarijawa.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", audioItem.location);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.location);
                        }
                    }
                }
                return true;

            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    /*
     * Methods related to the activity overall.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LocalBroadcastManager delivers only within this process. The receivers registered in
        // onStart and unregistered in onStop use this same instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574851_activity_title);

        // Inflate the view stub that holds the music control bar.
        ViewStub view = findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            view.setInflatedId(View.NO_ID);
            if (view.inflate() == null) {
                // If the view stub couldn't be inflated, hide it.
                view.setVisibility(View.GONE);
            }
        }

        // Set up the control buttons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The prev, next, shuffle and repeat buttons are only wired here. Play and pause are also
        // kept in fields because updatePlayPauseButtons switches their visibility.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // The list's own size doesn't depend on its contents, so adapter changes don't force a
        // relayout of the RecyclerView.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Look up the app name's string id; a share with nothing else to say names the app.
        if (appNameResId == -1) {
            // The -1 check means the lookup happens only once per instance.
            appNameResId = AudioUtils.getAppNameResId(this);
        }

        // True if the track info dialog is shown or its data is still being fetched.
        boolean trackInfoPending;
        // A missing key reads as false or null, so a bundle saved without track info leaves every
        // track info field empty.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            // A restored pendingItem means the lookup was cut off by the recreation. The restored
            // progress dialog's onPrepareDialog starts the lookup again from this item.
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            // onSaveInstanceState stores the scroll position only while the dialog is showing;
            // otherwise this default of 0 applies.
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title bar's text before the service reconnects and refreshPlaybackUi
            // has a chance to replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        {
            // Check if a specific track should be played.
            Intent startingIntent = getIntent();
            if (startingIntent != null) {
                // Save the track index. It will be used when we bind to the AudioService.
                autoPlayTrack = startingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
                startingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
            }
        }

        autoPlayPending = false;
        // While the playlist manager is loading or expanding, no new load or build is started; its result arrives
        // later through PlaylistManagerReceiver.
        if (!Audio574851_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays. An expandable playlist is loaded, or
            // expanded, in the background instead of being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574851_track_types
                    , R.array.Audio574851_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu so the user can start an expansion.
                refreshNeeded = true;

                // Try to load the saved playlist; accept any age while the track info is pending.
                long maxAgeInMilliseconds = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeInMilliseconds = ONE_DAY_MILLISECONDS;
                }
                // With no dialog pending, the maximum age is 86,400,000 ms, so a saved file older
                // than one day is refused. The refusal then leads to expandPlaylist through the
                // PLAYLIST_NOT_LOADED broadcast.
                loadPlaylistWithMaxAge(maxAgeInMilliseconds);
            } else {
                // Build the list from the resource arrays embedded in the APK.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The identifier and parent class name set here must match those in
                // expandPlaylist. isSameList between the activity, the loaders and the service
                // depends on them.
                expander.identifier = "Audio574851/playlist_2";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio574851_track_files,
                        R.array.Audio574851_track_titles,
                        R.array.Audio574851_track_descriptions,
                        R.array.Audio574851_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the preference file first, so the built list starts with the
                // user's last choice.
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                // Record this activity's class name as the parent so the loaders know they're
                // using the same playlist
                filledExpander.parentClassName = getClass().getName();
                // refreshPlaylistAdapter attaches the new list to the RecyclerView and restores
                // the saved scroll position.
                playlist = filledExpander.build();
                refreshPlaylistAdapter();
            }

        } else {
            // A load or expansion is already running, and its result will arrive as a broadcast.
            // After a fresh start the expandable flag is worked out here; after recreation the
            // bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574851_track_types
                        , R.array.Audio574851_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Keeps the refresh progress visible for an expansion that started before this
            // instance existed.
            if (Audio574851_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Save the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once per creation.
            lastRotation = display.getRotation();
        }

        // Gives the icons colors from the toolbar theme right away. onToolbarSwatchReady colors
        // them again if a title color arrives later.
        applyToolbarTheme(NO_COLOR);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs are created once per id and kept until removeDialog. Removing the
        // progress dialog forces a fresh one, and a fresh prepare, on the next showDialog.
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView
                        ).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or on cancel keeps a dismissed dialog from being
                        // restored after a rotation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item,
                // so onCreate won't restart it after a rotation.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel the task that's getting data.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // The framework calls this before each showing, including after recreation, so all
        // contents are filled from the track info fields rather than from the lookup result
        // directly.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // A recreated dialog that is no longer meant to be shown is left unfilled.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // The "Artist:" heading and the artist should be hidden if the artist
                // name is empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections each have a heading, a
                // divider line and a text view. A section is shown only when its field is
                // non-empty; for example, an artist of "" sets all three artist views to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The "Album:" heading and the album should be hidden if the album name is empty.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // The "Year:" heading and the year should be hidden if the year is empty.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // The "Shoutcast Stream" heading and the Shoutcast stream info should be hidden
                // if the stream info is empty.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // The "Description:" heading and the description should be hidden if the
                // description is empty.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog.
                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out. Without the post, scrollTo would clamp against the old
                            // content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the lookup. When onCreate restores
                // pendingItem after a rotation, the lookup therefore restarts with the recreated
                // dialog.
                final AudioItem dialogItem = pendingItem;
                if (dialogItem == null) {
                    // With no item to look up, an error runnable is posted and no task starts.
                    if (handler != null) {
                        handler.post(new Audio574851ShowInfoError(this));
                    }
                    return;
                }

                // Live streams get stream metadata. A location equal to lastBadHtml, or a null
                // location, skips the fetch and goes straight to the dialog with empty metadata.
                if (dialogItem.type.isLiveStream()) {
                    // Live streams: fetch the stream metadata unless this page already failed.
                    if (isNewHtml(dialogItem.location)) {
                        pendingItem = dialogItem;
                        Audio574851StreamInfoCallback streamListener = new Audio574851StreamInfoCallback(this, dialogItem);
                        TrackInfoLoader streamTask = new TrackInfoLoader(streamListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{dialogItem.location});
                    } else {
                        showTrackInfoDialog(dialogItem, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = dialogItem;
                    Audio574851TagsCallback fileListener = new Audio574851TagsCallback(this, dialogItem);

                    if (dialogItem.isAsset()) {
                        // This is a media file in the app's assets.
                        TrackInfoAssetLoader assetTask = new TrackInfoAssetLoader(fileListener);
                        pendingTask = assetTask;
                        try {
                            String baseFileName = dialogItem.location;

                            // Prepend the playlist folder, if there is one. A lookup restored after a
                            // rotation runs before the playlist is loaded again.
                            String folder = playlist != null ? playlist.folder : null;
                            String relativePath = baseFileName;
                            if (folder != null && !"".equals(folder)) {
                                // For example, folder "music" and location "a.mp3" open the asset
                                // "music/a.mp3". An empty or null folder leaves the location
                                // unchanged.
                                relativePath = folder + '/' + baseFileName;
                            }
                            // AssetManager.openFd throws an IOException when the asset can't be
                            // opened as a file descriptor, which leads to the catch below.
                            AssetFileDescriptor assetFile = getAssets().openFd(relativePath);

                            assetTask.execute(new AssetFileDescriptor[]{assetFile});
                        } catch (IOException e) {
                            // The track isn't accessible so clean up.
                            e.printStackTrace();
                            // Clearing the pending state first means onSaveInstanceState no longer
                            // records a lookup in progress. The posted runnable then shows
                            // whatever the item itself carries.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio574851ShowItemInfo(this, dialogItem));
                            }
                        }
                    } else {
                        // This is a media file on a server.
                        TrackInfoFetcher remoteTask = new TrackInfoFetcher(fileListener);
                        // A server-side file is fetched by location on the task's background
                        // thread.
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{dialogItem.location});
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onCreateOptionsMenu inflates the full menu and then removes the items that don't apply:
        // share when sharing is disabled, and refresh when no expansion is possible.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean isRecommendation = false;
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // With sharing enabled, the share item is always an action button with its own
                // icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item only if it is needed.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now that refreshItem is
            // set.
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            // Without a refresh item, showRefreshMenu only records the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, isRecommendation);
    }

    /**
     * Shows the progress state of the refresh item, or remembers to do so
     * once the menu has been created.
     */
    private void showRefreshMenu() {
        // With no menu item yet, the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu applies it once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;

        } else {
            // The menu hasn't been created yet; onCreateOptionsMenu shows the progress.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh progress view and also drops any deferred request, so a menu created
     * later won't show the progress again.
     */
    private void hideRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Everything the dialogs, the refresh item and the title bar need is written here and read
        // back in onCreate; onRestoreInstanceState adds nothing.
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only when non-null, because onCreate treats the key's presence as
        // a lookup still running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise
        // nothing is stored, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position.
            View scrollControl = trackInfoView.findViewById(R.id.scrollview);
            if (scrollControl != null) {
                trackInfoScrollY = scrollControl.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoration happens in onCreate; this override only calls the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The submenu items act as radio buttons, so checking the current mode's item unchecks the
        // others. Any shuffle mode other than SEQUENTIAL checks the on item.
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Show the current repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Modes other than ONE_TRACK and ALL_TRACKS show the off item.
                int id = R.id.repeat_mode_off;
                switch (mode) {

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any branch that leaves handled false passes the item on to the superclass.
        boolean handled;

        int menuId = item.getItemId();

        switch (menuId) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion so refreshPlaylistAdapter can
                // restore it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // The repeat items need a playlist. Without one, nothing changes and the item goes
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but report false, so the item also reaches the
                // superclass.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                String text = "";
                // Share text is taken from the service when it has a prepared track. For example,
                // a now-playing text of "Song" from a remote item gives the listening_to text for
                // "Song", followed by a space and the item's location.
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a track name.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, track);
                    }

                    // Also include the track URI, if it should be shared.
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The service isn't playing, but we know which track is selected.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If neither the service nor the playlist supplies anything, the share names the
                // app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                // The request goes through startService with the service's own stop action. It is
                // ignored before the first connection.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each control sends an intent with the service's action to the running service, so the
        // service, not the activity, changes the player state.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The activity's list is handed over first, so play always starts this list at its
            // current index, or at index 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this list, it moves to the previous track. Otherwise only the
            // selection in the list moves and nothing plays.
            if (isServiceOnThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // Only move the selection in the list.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // Only move the selection in the list.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new mode
            // with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes.
            switch (getRepeatMode()) {
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with each
                // step confirmed by a toast.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it can't show a dialog on a finished activity.
        // Unbinding is left to onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a change made elsewhere takes effect when the activity returns.
        streamType = PodcastPreferences.getStreamType(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart before the connection
            // arrives doesn't bind again.
            bindRequested = true;
            Intent startIntent = new Intent("com.welnora.nuk_project.campursarijawa.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback then runs on
            // the main thread and synchronizes the UI.
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Listen for player state and track changes to update the UI.
        if (audioReceiver == null) {
            // Audio service broadcasts: state, now-playing text, seek position, track change and
            // error. AudioServiceReceiver acts on all of them except the track change.
            IntentFilter intentFilter = new IntentFilter(
                    "com.welnora.nuk_project.campursarijawa.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.welnora.nuk_project.campursarijawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listen for the results of the SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for the playlist manager's results.
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            // PlaylistManagerReceiver acts on all of them except saved.
            IntentFilter intentFilter = new IntentFilter(
                    "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Ensure the UI is updated.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position and player state are stored on every pause, so they are current even
        // if the process is killed afterwards.
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is being recreated for a configuration change.
        configChanging = true;
        // The framework calls this between onStop and onDestroy only when the activity is
        // recreated for a configuration change.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        // Saving comes first so the order and position are written even if the process dies after
        // this point.
        super.onStop();

        // An expandable playlist is saved on stop, unless a save or an expansion is running, so the
        // current order and position survive.
        if (playlistExpandable && !Audio574851_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so this save doesn't run over one
            // already under way.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds for a connected service and also for one that was only requested, which keeps
        // the bind flags paired with the unbind.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next start look them up again. Nulling seekBar also stops
        // progressUpdater from posting itself again.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {

        // Use the toolbar color for the music controls.
        if (toolbarColor != NO_COLOR) {
            // The toolbar color is kept and painted behind the control bar; NO_COLOR leaves the
            // bar's color unchanged.
            this.toolbarColor = toolbarColor;
            LinearLayout audioControls = findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The icons and times are recolored to the title color so they contrast with the new
        // background.
        applyToolbarTheme(titleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574851_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // helper.isReachable is called with this activity and "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Colors the music controls.
     *
     * @param titleColor The color to use, or {@link #NO_COLOR} to take it from the toolbar theme.
     */
    private void applyToolbarTheme(int titleColor) {
        // The normal color comes from the given title color, or, for NO_COLOR, from the toolbar
        // theme's text color. If the theme attribute is missing as well, the previous
        // normalIconColor stays.
        if (titleColor == NO_COLOR) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            normalIconColor = titleColor;
        }
        // The dimmed color starts equal to the normal one and is replaced by the theme's secondary
        // text color when the theme is available.
        dimmedIconColor = normalIconColor; // default

        int theme;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimmedIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), normalIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dimmed. updateShuffleIndicator and updateRepeatIndicator switch
        // to the normal color when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    /* Methods related to audio items */

    @Override
    public void onRowClick(final int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private static String getEventPrefix() {
        // Returns "audio_event": "Audio" lowercased to "audio", plus the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     */
    private boolean isServiceOnThisPlaylist() {
        // The player state does not matter; both sides must exist.
        if (audioService != null && playlist != null) {
            return playlist.isSameList(audioService.getPlaylist());
        }
        return false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this activity's list. Otherwise
            // the else branch resets them to the no-track state.
            if (audioService != null && isServiceOnThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the duration in milliseconds, so progress and
                    // position share one unit.
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none has been shown yet or
                    // the title reads no_track. A title already set from a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentMilliseconds = audioService.getCurrentPosition();
                    String currentTimeString;
                    // -1 means the service has no position, and the bar and time fall back to the
                    // start.
                    if (currentMilliseconds != -1) {
                        seekBar.setProgress(currentMilliseconds);
                        currentTimeString = TimeFormat.format(currentMilliseconds);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);
                    String duration;
                    int totalMilliseconds = audioService.getDuration();
                    if (totalMilliseconds != -1) {
                        duration = TimeFormat.format(totalMilliseconds);
                    } else {
                        duration = "0:00";
                    }
                    setTotalTime(duration);
                    // Starts the one-second updater. It keeps posting itself only while the
                    // service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The updater's own setProgress calls report
                        // fromUser false, so they never seek and feed back into the service.
                        if (fromUser && audioService != null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another list playing, everything is cleared. The adapter
                // redraw removes the current-track highlight from the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Remove the highlighting from the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, because it is saved in the bundle and
        // compared against no_track elsewhere.
        this.statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void playTrack(int trackIndex) {
        // The selection moves even when nothing can play, so a later play button press starts from
        // this index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        // The item is taken from the adapter. Without an adapter or a matching item, only the
        // selection changes.
        AudioItem itemToPlay = adapter != null ? adapter.getItem(trackIndex) : null;
        if (itemToPlay != null && audioService != null) {
            // Tell the service to switch to the specified track.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi treat the title as unset and take the
            // service's text for the new track.
            titleView = null;
            // Before the service is connected, it is bound with the same intent.
            // onServiceConnected then refreshes the UI, so the refresh is skipped here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Hides the blinking of the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Stops the blinking only when the time view exists.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Broadcast receiver that registers for the events that the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handler method called when the event is received.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is bound and playing this activity's list,
            // so another list's playback never changes these controls.
            String action = intent.getAction();

            if (!isServiceOnThisPlaylist()) {
                // The service isn't playing this activity's playlist.
                return;
            }

            if ("com.welnora.nuk_project.campursarijawa.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.STATE");
                intent.getIntExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant, since
                // valueOf accepts nothing else.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {

                    // Preparing already shows the pause button and resets the time, so the
                    // controls respond before playback actually begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title unless it already says that there is no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the new duration, title and position and starts the
                    // progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused player keeps its position, so the current time blinks instead of
                    // resetting.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so that the highlight and state icons follow
                // the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.welnora.nuk_project.campursarijawa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives in milliseconds, the same unit as the seek bar's
                    // maximum.
                    int seekTo = intent.getIntExtra("com.welnora.nuk_project.campursarijawa.extra.SEEK_POSITION", 0); // time in milliseconds
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormat.format(seekTo));
                }

            } else if ("com.welnora.nuk_project.campursarijawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text after a stop blanks the title
                // instead, unless the title already reads no_track.
                String trackTitle = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // The player has stopped, so the title should be cleared.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);

            } else if (!"com.welnora.nuk_project.campursarijawa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welnora.nuk_project.campursarijawa.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, since an ERROR action can't equal TRACK_CHANGED.
                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver for the results of the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welnora.nuk_project.campursarijawa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Builds an empty list that carries the playlist's identity and places it in the manager's
     * shared slot. The manager then fills it from the four resource arrays, saves it, and
     * broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Expanding the list can take a few seconds, so do it in the background.
        Intent expandIntent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Audio574851_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The identifier and parent class name must match the values used in onCreate so loaders and the service treat
        // the result as the same playlist.
        expander.identifier = "Audio574851/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        // Record this activity's class name as the parent so the loaders know they're
        // using the same playlist
        expander.parentClassName = getClass().getName();

        Playlist unexpandedPlaylist = expander.build();
        Audio574851_PlaylistManager.setSharedPlaylist(unexpandedPlaylist);

        expandIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574851_track_files);
        expandIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574851_track_titles);
        expandIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574851_track_descriptions);
        expandIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574851_track_types);
        expandIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to PLAYLIST_FILENAME, so the next start can
        // load it instead of expanding again.
        expandIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the progress indicator.
        showRefreshMenu();
    }

    /**
     * Connects the playlist to the list view and starts a pending auto-play track.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            // The adapter is created on the first call with this activity as the context and both
            // row listeners. Later calls only swap its playlist, which keeps the adapter's other
            // state.
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio574851));
        } else {
            AudioListAdapter playlistAdapter = (AudioListAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied each time a list is attached, including after a
        // refresh.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceUsingSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                // Auto-play never interrupts playback: it runs only when the service is stopped,
                // or is paused on a different list.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingSamePlaylist)) {
                    // No track is playing, or a track has been paused from a different list.
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when it didn't play, so it can't start later
                // by surprise.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean serviceUsingSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceUsingSamePlaylist)) {
                    // No track is playing, or a track has been paused from a different list.
                    playTrack(0);
                }
            } else {
                // With nothing pending, the flag doesn't need clearing. Without a service, both
                // fields stay set for onServiceConnected to use.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Broadcast receiver for the results of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The loaded list is read from the manager's static shared slot rather than from the
            // intent.
            if ("com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if the service uses this playlist.
                boolean updatePlayerPlaylist = true;
                // Worked out before the activity's playlist is replaced, so it compares the
                // service's list with the list this activity had before the load. It is false with
                // no service, or when the service holds a different list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updatePlayerPlaylist = false;
                }

                // Keep the saved modes for the loaded playlist.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();

                // The modes from the preference file are put onto the loaded list, so a list saved
                // with other modes still follows the user's current choice.
                Playlist loadedPlaylist = Audio574851_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;

                    // mergePlaylists keeps the service's current track selected in the new list
                    // and hands the list to the service.
                    mergePlaylists(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The merged list is saved again, so the file records the merged order and
                    // selection.
                    savePlaylist();

                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlaybackUi();

                    // The blinking starts here as it does on connection, since a list that arrives
                    // later still finds the player paused.
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist can't be used, so build a new one.
                expandPlaylist();

            } else if ("com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that the manager has already saved the list. The
                // progress indicator is hidden whether or not a list came back.
                boolean updatePlayerPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updatePlayerPlaylist = false;
                }

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedPlaylistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio574851_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistMode;

                    mergePlaylists(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlayerPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshMenu();

            } else if (!"com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes anything: it hides the refresh progress.
                String stringStatus = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the contents of the text view that displays the total time.
     *
     * @param totalTime A string that contains the time value.
     */
    private void setTotalTime(String totalTime) {
        // The view is looked up once and kept; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the contents of the text view that displays the current time.
     *
     * @param currentTime A string that contains the time value.
     */
    private void setCurrentTime(String currentTime) {
        // Same lazy lookup as setTotalTime. The blinker and stopBlinking use this cached view too.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives a freshly loaded playlist to the audio service, keeping the service's
     * current track selected in it.
     *
     * @param reloadedPlaylist The playlist that was loaded.
     */
    private void mergePlaylists(Playlist reloadedPlaylist) {
        // Both receivers set playlist to the reloaded list before calling this, so the
        // contentEquals check below compares the service's list with the reloaded one.
        if (audioService != null && reloadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.syncState();
                // When the service's list has different contents but the same identity, the
                // service's current track is looked up in the reloaded list. When the contents are
                // equal, the reloaded list keeps its own current index.
                if (!currentPlaylist.contentEquals(playlist)) {
                    // A list with another identity belongs to different playback, so it is left
                    // alone and the service keeps it.
                    if (!currentPlaylist.isSameList(reloadedPlaylist)) {
                        return;
                    }
                    // Find the track that the service is playing in the reloaded list.
                    int trackIndexInService = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is set and its item is the
                    // service's current item; otherwise the item is searched for.
                    if (trackIndexInService == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(trackIndexInService), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // The item is matched first as an object and then by location. For
                            // example, a track playing at index 4 of the old list that sits at
                            // index 6 after reloading becomes index 6.
                            trackIndexInService = reloadedPlaylist.indexOf(audioItem);
                            if (trackIndexInService == -1) {
                                trackIndexInService = reloadedPlaylist.indexOf(audioItem.location);
                            }
                        } else {
                            trackIndexInService = -1;
                        }
                    }
                    // A track that isn't found leaves the reloaded list's own selection as it is.
                    if (reloadedPlaylist.isValidIndex(trackIndexInService)) {
                        reloadedPlaylist.setCurrentIndex(trackIndexInService);
                    }
                }
                // The player state is copied so the rows show the service's real state, such as
                // paused, after the swap.
                reloadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all, so the service always ends up with
            // the reloaded list.
            audioService.setPlaylist(reloadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Saves the playlist to a file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null,
                this, Audio574851_PlaylistManager.class);

        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list travels through the manager's static slot, not the intent, so it has to be
        // placed there before the service starts.
        Audio574851_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Loads the playlist from a file if it is not older than the given age.
     */
    private void loadPlaylistWithMaxAge(long ageInMilliseconds) {
        // Runs asynchronously. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // through PlaylistManagerReceiver.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                this, Audio574851_PlaylistManager.class);

        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
        startService(intent);
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service isn't bound or the name is null or empty. Otherwise the
        // name is resolved inside the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Background task that brings the cache states of the playlist's tracks up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist,
         * services and helpers through it.
         */
        Audio574851 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reports whether any cache state changed, so
            // onPostExecute redraws only when needed.
            Playlist ownerPlaylist = owner.playlist;
            boolean cacheChanged = false;
            if (ownerPlaylist != null && owner.audioCacheService != null) {

                // Both network answers are read once, so every track in this pass is judged by the
                // same values.
                boolean networkAvailable = NetworkChecker.isAvailable();
                boolean canDownload = NetworkChecker.canDownload();

                if (owner.audioService != null) {
                    // When the service is on another list, currentItem is an empty item, so no
                    // track here counts as the one playing.
                    boolean currentlyPlaying = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    AudioItem currentItem = currentlyPlaying
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String targetUri = item.location;
                        boolean sameAsPlaying = item.isSame(currentItem);

                        if (owner.audioCacheService.hasItem(targetUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(targetUri);
                            // For example, with the network down, a track marked downloaded loses
                            // the mark even if its file is still there.
                            if (cacheItem.downloaded) {
                                // A track stays marked downloaded only while the network is up and
                                // its file exists; otherwise the mark is cleared.
                                if (!(networkAvailable && owner.isCachedFilePresent(cacheItem.filePath))) {
                                    owner.audioCacheService.setItemDownloaded(targetUri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                if (networkAvailable && owner.isCachedFilePresent(cacheItem.filePath)) {
                                    owner.audioCacheService.setItemDownloaded(targetUri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(targetUri, CacheItem.DownloadState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.DownloadState cacheState = cacheItem.state;
                            // Queued downloads start once NetworkChecker allows downloads, under the same
                            // downloadable, non-live rule as manual downloads.
                            if (canDownload && cacheState == CacheItem.DownloadState.QUEUED) {
                                // Start the postponed download.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.location);
                                }
                            } else if ((cacheState == CacheItem.DownloadState.PLAYING
                                    || cacheState == CacheItem.DownloadState.STREAMING)
                                    && (!currentlyPlaying || !sameAsPlaying)) {
                                // This track is no longer the one being played.
                                owner.audioCacheService.setItemStatus(targetUri,
                                        CacheItem.DownloadState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The playing track's state follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. Any other service state leaves it
                        // unchanged.
                        if (currentlyPlaying && sameAsPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(targetUri,
                                            CacheItem.DownloadState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(targetUri,
                                            CacheItem.DownloadState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(targetUri,
                                        CacheItem.DownloadState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded marks and file checks are
                    // settled. Play states are left as they are.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String targetUri = item.location;

                        if (owner.audioCacheService.hasItem(targetUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(targetUri);
                            if (cacheItem.downloaded) {
                                if (networkAvailable && owner.isCachedFilePresent(cacheItem.filePath)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemDownloaded(targetUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.DownloadState.DOWNLOADED) {
                                    continue;
                                }
                                if (networkAvailable && owner.isCachedFilePresent(cacheItem.filePath)) {
                                    owner.audioCacheService.setItemDownloaded(targetUri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(targetUri, CacheItem.DownloadState.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }

            // The boolean is boxed into the Object result and unboxed in onPostExecute.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // AsyncTask runs this on the main thread, so the adapter can be notified directly. A
            // cancelled task changes nothing.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && owner.playlistView != null) {
                // Cause the adapter to repaint itself.
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives state updates from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handler method called when the event is received.
         *
         * @param context The context in which the receiver is running.
         * @param intent  The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void saveListPosition() {
        // The first fully visible row is saved; when no row is fully visible, position 0 is
        // stored.
        if (layoutManager != null) {
            int adapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If the list is empty, there won't be a first visible item.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                adapterPosition = 0;
            }

            // Save the list position and the current player state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // getPreferences opens the preference file private to this activity class, so other
            // activities' list positions don't collide with this one.
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", adapterPosition);

                    if (playlist != null) {
                        // Assumes the playlist always has a player state, since name() is called
                        // on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before a process
                    // death that follows onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Loads the list position from the preferences.
     */
    private void restoreListPosition() {
        // A missing value scrolls to the top, position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int adapterPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(adapterPosition);
            }
        }
    }

    /**
     * Returns the preferences that store the shuffle and repeat modes.
     */
    private SharedPreferences getModePreferences() {
        // A named preference file for the shuffle and repeat modes, separate from the per-activity
        // file used for the list position.
        return getSharedPreferences(
                "com.welnora.nuk_project.campursarijawa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode from the preferences, or if the preferences aren't available,
     * from the playlist or the audio service.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved mode returns null only when the preference file is unavailable. When the file
        // exists, a missing key gives OFF, and the playlist and service are not consulted.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode from the preferences, or if the preferences aren't available,
     * from the playlist or the audio service.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Gets the saved repeat mode from the preferences.
     *
     * @return a repeat mode object, or null if the preferences are unavailable
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        // The stored text must be a RepeatMode name; setRepeatMode writes mode.name(), which keeps
        // the two in step.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Gets the saved shuffle mode from the preferences.
     *
     * @return a shuffle mode object, or null if the preferences are unavailable
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), permission to write system settings comes with
        // installation, so no check is made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Determines if the device has a telephone radio that can be used for a ringtone.
     *
     * @return false only if the device reports that it has no phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, returns false and hides the ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. That screen's result
        // code isn't used; instead the permission is checked again.
        if (requestCode == 50) {
            // Returning from the screen that grants the permission to modify system settings.
            if (canWriteSettings()) {
                // A grant continues the saved request with the storage check. A refusal drops the
                // pending pair.
                if (pendingPermissionType != PERMISSION_TYPE_NONE
                        && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = PERMISSION_TYPE_NONE;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the track as a sound once the storage permission is granted.
     *
     * @param permissionType 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex     The index of the track.
     */
    private void checkStoragePermissionThenSet(int permissionType, int trackIndex) {
        // The pair is stored before any prompt, because the rationale dialog and the permission
        // callback both finish the request later from these fields.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Once the user has refused, an explanation comes first. The system request is made
            // only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the app needs the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = PERMISSION_TYPE_NONE;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio574851.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = PERMISSION_TYPE_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = PERMISSION_TYPE_NONE;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            return;
        }
        // With the permission already granted, the sound is set at once and the pending pair is
        // cleared. A type other than 1, 2 or 3 sets nothing.
        switch (permissionType) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = PERMISSION_TYPE_NONE;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to let the app modify the system settings.
     *
     * @param permissionType 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex     The index of the track.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        // The pair waits here until onActivityResult sees request code 50, unless the user cancels
        // or presses the negative button.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = PERMISSION_TYPE_NONE;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user grants this package
                                // permission to modify settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.welnora.nuk_project.campursarijawa"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = PERMISSION_TYPE_NONE;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = PERMISSION_TYPE_NONE;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type given to requestPermissions. An empty grantResults,
        // as when the prompt is interrupted, sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, so a stale track index
        // can't be reused.
        pendingPermissionType = PERMISSION_TYPE_NONE;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener
            , DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE. Dismissing with back goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lets the SetRingtoneService use the track as a sound.
     *
     * @param index        The index of the track.
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        // Checks are made in order: external storage mounted, playlist present, valid index, not a
        // live stream, and a phone radio for ringtones. The first one that fails shows its own
        // toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a sound.
                        String errorMessage = getString(R.string.unable_to_set_live_stream
                                , getSoundTypeLabel(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone needs a phone radio; notification and alarm sounds are
                        // still allowed without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type. Its results come back as the RINGTONE_SET and ERROR broadcasts.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The app cannot save either sound type unless there is external storage.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage
                    , getSoundTypeLabel(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Checks that the external storage state is exactly MEDIA_MOUNTED; a read-only mount does
        // not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gets the label that describes what type of sound the user is trying to set.
     *
     * @param ringtoneType The type of sound to describe.
     * @return The sound type label.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int resId;
        // Maps the three RingtoneManager types to their labels for the error toasts.
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws; the callers in this class pass only the three
                // RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /*
     * UI methods
     */

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Set the play and pause icons to indicate the current state.
        isPlaying = isPlaying && isServiceOnThisPlaylist();
        // After the adjustment above, exactly one of play and pause is visible. Pause shows only
        // while this activity's list is playing.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the repeat mode of the service and the playlist and saves it.
     *
     * @param mode             The new repeat mode to use.
     * @param message A message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist, the indicator and the preference file, so a
        // new list or a restart starts with the same choice.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the repeat mode so it can be restored after exiting the app.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is what getSavedRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat mode indicator.
     *
     * @param mode The repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and ALL_TRACKS share the repeat drawable and differ only in color: dimmed for OFF,
        // normal for ALL_TRACKS. ONE_TRACK has its own drawable.
        ImageView imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            switch (mode) {

                case OFF:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The activity's list is shuffled first. The service's list is shuffled only when the
        // activity has no list or the two orders differ.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save the shuffle mode so it can be restored after exiting the app.
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key and the mode name match what getSavedShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle mode indicator.
     *
     * @param mode The shuffle mode to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL and unknown modes set the shuffle drawable and dim it.
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // SHUFFLE only recolors and keeps the drawable that is already set.
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Displays a transient notification.
     *
     * @param text The text to display.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. The toast is created once with empty text and filled
        // with setText on each call.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
     * Methods that handle the track info dialog.
     */

    /**
     * Builds the text that is shared for the given track.
     *
     * @param audioItem The track.
     * @return The "listening to" text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Produces the listening_to text for the track, with an empty detail for a null item.
        String nowPlayingText = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;
            // Without a title, the location alone is used. If the location is empty too, the
            // detail stays empty.
            if (itemTitle == null || itemTitle.length() <= 0) {
                // There is no title, so just use the URI.
                String itemUri = audioItem.location;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText = audioItem.location;
                }
            } else {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean hasAlbum = album == null || album.length() <= 0 ? false : true;
                boolean hasYear = year == null || year.length() <= 0 ? false : true;
                boolean hasArtist = artist == null || artist.length() <= 0 ? false : true;
                // The details go in parentheses in the order album, artist, year, skipping empty
                // ones. For example "Song", "A", "B", "1999" gives "Song (A, B, 1999)", and "Song"
                // with only "1999" gives "Song (1999)".
                if (hasAlbum || hasYear || hasArtist) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                // For a remote track, the location follows the title after a space, for example
                // "Song (A)" becomes "Song (A) " followed by the location.
                if (audioItem.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.location;
                }

                nowPlayingText = itemTitle;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean isNewHtml(String html) {
        // Returns false for a null location or one equal to lastBadHtml; any other location counts
        // as new.
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }

        return true;
    }

    /**
     * Static entry point for the stream metadata callback to open the track info dialog.
     */
    static void showTrackInfo(Audio574851 activity, AudioItem item, StreamMetadata info) {
        // Lets the metadata callback, which holds only the activity, reach the private dialog
        // method.
        activity.showTrackInfoDialog(item, info);
    }

    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
        // The pending state is cleared at once, so a save before the runnable runs no longer
        // records a lookup in progress.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // creates, and prepares, a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Metadata is used only when it isn't the StreamMetadata.empty() instance,
                    // compared by reference.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // For example, item title "Radio" and song "Tune" give "Radio", a blank
                        // line, then "Tune". An empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int resourceString;
                        // A non-zero status shows the online label and zero shows the offline
                        // label. Listener counts and bitrate follow, one per line.
                        if (info.status != 0) {
                            resourceString = R.string.metadata_status_online;
                        } else {
                            resourceString = R.string.metadata_status_offline;
                        }

                        trackInfoShoutcast = getString(resourceString)
                                + lineSeparator + getString(R.string.metadata_current_listeners
                                , info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners
                                , info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners
                                , info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate
                                , info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those sections are hidden.
                    // The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top. The flag is set before showDialog so that
                    // onPrepareDialog fills it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.location);
                }
            };

            // Display the info dialog on the UI thread.
            handler.post(runnable);
        }
    }

    /*
     * Methods not related to anything else.
     */

    @Override
    protected void onRestart() {
        // onRestart runs before onStart registers the playlist receiver again. The requests
        // started here finish asynchronously, after onStart has registered it.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            // The manager's last recorded status selects the next step: EXPANDED expands again,
            // SAVED loads the file if it is at most one day old, and any other status starts
            // nothing.
            PlaylistStatus status = Audio574851_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY_MILLISECONDS);
            }
        }
    }
}
