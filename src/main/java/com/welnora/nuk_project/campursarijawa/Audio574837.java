/*
 * Shows one audio playlist as a scrolling list with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar), and drives playback by sending action intents to a bound
 * AudioService. The playlist is either built at once from resource arrays or, when those arrays
 * make it expandable, requested from Audio574837_PlaylistManager; PlaylistManagerReceiver turns
 * that manager's LOADED, EXPANDED and ERROR broadcasts into a new playlist, an adapter refresh and
 * a hand-over to the service. AudioServiceReceiver updates the seek bar, times, title and buttons
 * from service broadcasts, but only while the service plays this same list. Context-menu commands
 * cover ringtone setting behind write-settings and storage permission steps, sharing, download
 * actions and a track-info lookup shown through managed dialogs. Shuffle and repeat modes persist
 * in shared preferences, and onStart and onStop pair the service binding with receiver
 * registration.
 */
package com.welnora.nuk_project.campursarijawa;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.welnora.nuk_project.campursarijawa.Playlist.RepeatMode;
import com.welnora.nuk_project.campursarijawa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * refreshAdapter passes this activity three times to the AudioListAdapter constructor, so row taps
 * arrive in onRowClick and per-row menus are built in onCreateRowContextMenu. The same instance
 * handles transport-bar buttons through onClick.
 */
public class Audio574837 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.RowClickListener,
        AudioListAdapter.RowContextMenuListener {
    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    public static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve three roles at once: the value kept in pendingPermissionType, the request
     * code given to ActivityCompat.requestPermissions, and the key that onRequestPermissionsResult
     * switches on to pick the RingtoneManager type.
     */
    public static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    public static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. It differs from the permission codes 1 to
     * 3, so onActivityResult reacts only when that screen returns.
     */
    public static final int REQUEST_WRITE_SETTINGS_ACTIVITY = 50;

    /**
     * Used as a case label in onOptionsItemSelected, where it only shows the no_current_track
     * toast.
     */
    public static final int MENU_ID_GOTO_PLAYING = R.id.goto_current_track;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog runs
     * on every show; for the progress dialog, that is where the lookup starts.
     */
    public static final int TRACK_INFO_DIALOG = 2;
    public static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context-menu commands travel as the menu item's group id, while the item id carries the row
     * position. onContextItemSelected reads both back. GET_INFO (6) is handled outside the command
     * switch.
     */
    public static final int CONTEXT_MENU_COMMAND_SET_RINGTONE = 1;
    public static final int CONTEXT_MENU_COMMAND_SET_NOTIFICATION_SOUND = 2;
    public static final int CONTEXT_MENU_COMMAND_SET_ALARM_SOUND = 3;
    public static final int CONTEXT_MENU_COMMAND_SHARE = 4;
    public static final int CONTEXT_MENU_COMMAND_GET_INFO = 6;
    public static final int CONTEXT_MENU_COMMAND_DOWNLOAD_NOW = 11;
    public static final int CONTEXT_MENU_COMMAND_DOWNLOAD = 12;
    public static final int CONTEXT_MENU_COMMAND_CANCEL = 13;
    public static final int CONTEXT_MENU_COMMAND_PLAY = 14;
    public static final int CONTEXT_MENU_COMMAND_STREAM = 15;
    public static final int CONTEXT_MENU_COMMAND_CANCEL_PLAY_ON_DOWNLOAD = 16;
    public static final int CONTEXT_MENU_COMMAND_STOP = 17;
    public static final int CONTEXT_MENU_COMMAND_RESET_POSITION = 18;
    public static final int CONTEXT_MENU_COMMAND_DELETE = 19;

    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getAnalyticsEventName, which gives
     * "audio_event".
     */
    private static final String ANALYTICS_EVENT_TYPE = "Audio";

    ///////////////////////////////////////////////////////////////////////////
    // Member variables
    ///////////////////////////////////////////////////////////////////////////
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, saved in
     * instance state, and compared with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. It stays null until
     * the bind completes, so each use checks it first.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Assigned only by cacheConnection. While it is null, download, delete and cancel commands
     * fall back to intents started on AudioCacheService, or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop. Its onPostExecute only redraws the list when it was not
     * cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Lookup currently filling the track-info dialog. Cancelling the progress dialog or destroying
     * the activity cancels it; showTrackInfo and the tag callback set it back to null when they
     * finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it false.
     */
    private boolean retainedInstance;

    ///////////////////////////////////////////////////////////////////////////
    // Theme colors
    ///////////////////////////////////////////////////////////////////////////
    private int normalColor = -536870913;
    /**
     * The value -1 means not resolved yet; onCreate resolves it once through
     * AudioUtils.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * applyThemeColors always copies normalColor into this field and then may replace it with the
     * theme's secondary text color. It tints the shuffle and repeat indicators when they are off.
     */
    private int accentTintColor = -536870913;
    /**
     * Last non-(-1) color from onToolbarSwatchReady; it is also painted onto the music_controls
     * bar.
     */
    private int toolbarColor;

    ///////////////////////////////////////////////////////////////////////////
    // Playback and playlist state
    ///////////////////////////////////////////////////////////////////////////
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager must load or expand. That
     * case enables the refresh action, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh that can play starts track 0 once
     * and then clears the flag.
     */
    private boolean needsAutoLoad;

    ///////////////////////////////////////////////////////////////////////////
    // Permission state
    ///////////////////////////////////////////////////////////////////////////
    private int pendingPermissionType = -1;
    /**
     * The value -1 in both fields means no ringtone request is pending. The pair remembers which
     * command and row to finish after the settings screen or the permission prompt returns; every
     * outcome resets both to -1.
     */
    private int pendingPermissionPosition = -1;

    ///////////////////////////////////////////////////////////////////////////
    // UI view references
    ///////////////////////////////////////////////////////////////////////////
    protected RecyclerView recyclerView;
    /**
     * Reused by saveListState and restoreListScroll to store and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh action was removed from the menu. The spinner expands and
     * collapses this item's action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Re-found on each updateSeekBar call and cleared in onStop; progressUpdater stops re-posting
     * itself once this is null.
     */
    private SeekBar seekBar;

    /**
     * The time and title views are looked up lazily by their setters and cached here.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when a spinner start was asked for before the options menu existed. onCreateOptionsMenu
     * then starts it, and the value survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. Only an expandable playlist sets it.
     */
    private boolean needRefreshAction;

    ///////////////////////////////////////////////////////////////////////////
    // Track info dialog state
    ///////////////////////////////////////////////////////////////////////////
    boolean showingTrackInfo;
    /**
     * Content view of TRACK_INFO_DIALOG, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info text. It is captured on save and reapplied in onPrepareDialog
     * after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts below live here rather than in the dialog, so they survive recreation
     * through instance state. Null or empty values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Location whose stream-metadata lookup last failed; isNewHtml skips another lookup for it.
     * Declared volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    ///////////////////////////////////////////////////////////////////////////
    // Async/dialog state
    ///////////////////////////////////////////////////////////////////////////
    private Toast toast = null;
    /**
     * Item whose info is being looked up. It is saved as a parcelable, so a lookup interrupted by
     * recreation runs again when onPrepareDialog shows the progress dialog once more.
     */
    AudioItem pendingTrackItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController pendingDialogItem;

    ///////////////////////////////////////////////////////////////////////////
    // Other state
    ///////////////////////////////////////////////////////////////////////////
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * serviceBinding means bindService was called and the connection has not arrived; serviceBound
     * means it has. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Gate both the context-menu entries and the handling of their commands.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action entirely.
     */
    private boolean shareItemVisible = true;
    /**
     * Flipped on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Lookup
     * callbacks use it to touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none. onServiceConnected or
     * refreshAdapter plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle methods
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the transport bar, the list and the playlist source, and restores dialog and
        // title state. Which playlist path runs depends on whether the manager service is busy and
        // whether the resource arrays need expanding.
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Becomes true when a track-info lookup was still running when state was saved; it makes
        // the reload below ask for a fresh playlist.
        boolean refetchTrackInfo = false;
        setToolbarTitle(R.string.Audio574837_activity_title);

        // The controls bar is inflated from a stub. A null result hides the stub, so the lookups
        // below then find no buttons and skip their listeners.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // Inflating replaces the stub in the hierarchy, so later findViewById calls for the
            // bar's buttons search the inflated layout.
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up and wired only if the layout has it, so layouts without some
        // controls still work.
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

        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Unlike the buttons, the list is required: no null check is made before configuring it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name's string id is not resolved yet.
        if (appNameResId == -1) {
            // The resolved id is used later to name the app in share text when no track text
            // exists.
            appNameResId = AudioUtils.getAppNameResId(this);
        }

        // Every key read here must match the one written in onSaveInstanceState, including the
        // exact spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was cut off; the progress dialog that Android
            // restores calls onPrepareDialog, which starts it again.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refetchTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null title is shown, so a fresh start keeps the layout's own text
            // until the service reports one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A caller can ask for a track to play once the service connects or the playlist
            // arrives.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on each create, so auto-play of track 0 happens only if something sets it again.
        needsAutoLoad = false;

        // When the manager is idle, this instance chooses the playlist source now; otherwise it
        // waits for the manager's broadcasts.
        if (!Audio574837_PlaylistManager.isLoading(this)) {
            // Expandability depends only on the track-type and file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574837_track_types,
                    R.array.Audio574837_track_files);
            if (playlistExpandable) {
                // Expandable playlists get a refresh action that calls expandPlaylist again.
                needRefreshAction = true;
                // One day is the usual maximum age sent for the saved playlist. A restored
                // track-info dialog or lookup sends 0 instead.
                loadPlaylist(showingTrackInfo || refetchTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Use resource array if available
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same identifier and settings that expandPlaylist gives its expander, so both
                // paths describe one playlist.
                expander.identifier = "Audio574837/playlist_0";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio574837_track_files,
                        R.array.Audio574837_track_titles,
                        R.array.Audio574837_track_descriptions,
                        R.array.Audio574837_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.parentClassName = getClass().getName();
                // The built list goes straight into the adapter; no manager round trip is needed
                // for a fixed resource playlist.
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574837_track_types,
                        R.array.Audio574837_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu does not exist yet, startProgressSpinner only records the wish, and
            // onCreateOptionsMenu starts the spinner later.
            if (Audio574837_PlaylistManager.isExpanding(this)) {
                startProgressSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

        // Kept in lastRotation for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The value -1 tells applyThemeColors to read colors from the toolbar theme instead of a
        // palette swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574837_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_EVENT_TYPE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only if the shared helper says so for "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The empty body replaces the inherited behavior, because super is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text of the form "title (album, artist, year)" with empty parts left out. For
     * example, title "Song", no album, artist "X", year "1999" gives "Song (X, 1999)". Remote
     * items get their location appended after a space. An item without a title falls back to its
     * location alone. The result always goes through the listening_to format, so even a null item
     * yields that string with empty text.
     */
    private String trackDisplayName(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                // Remote tracks add their location so the shared text leads back to the stream or
                // file.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.location;
                }
            } else {
                String path = item.location;
                if (path != null && path.length() > 0) {
                    text = item.location;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * The menu depends on two flags: shareItemVisible forces the share action into the bar or
     * removes it, and needRefreshAction keeps or removes refresh. Keeping refresh also records the
     * item the spinner needs.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem =  menu.findItem(R.id.refresh);
            // A spinner requested before this menu existed starts now that refreshMenuItem is set.
            if (startProgressWhenReady) {
                startProgressSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display and checks the radio entries matching the current shuffle and
     * repeat modes. Those modes come mainly from preferences, so the marks follow changes made by
     * the transport-bar buttons as well.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL marks the "on" entry.
                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts at the "off" entry, so a mode not listed in the switch still checks
                // something.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar commands. Shuffle entries leave handled false, so
     * super.onOptionsItemSelected also receives them; the repeat entries count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case MENU_ID_GOTO_PLAYING:
                // This command only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshAdapter can
                // restore it after expansion.
                saveListState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through startService with the service's stop action instead of a
                    // direct call, so the service handles it the same way as other commands.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                String trackTitle;
                Intent intent;

                // If playback/audio service...
                if (audioService != null && audioService.isPrepared()) {
                    // Prefers the service's live now-playing text, but only once the service
                    // reports isPrepared.
                    trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null &&  item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.location;
                    }
                } else {
                    // Not playing...
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a prepared service, the selected row of this list is described
                        // instead; an index of -1 means nothing is selected.
                        AudioItem item = playlist.getCurrentItem();
                        shareText = trackDisplayName(item);
                    }
                }

                // Last fallback: the app's name inside the listening_to format.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;

            // Shuffle entries only change mode; handled stays false.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are ignored without a playlist.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dispatches transport-bar clicks by view id. Play, pause and stop send action intents to the
     * service. Previous and next ask the service to move only when it plays this list; otherwise
     * they move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this activity's playlist to the service and clears the resume offset
                // before starting, so the selected track starts from its beginning.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // Plays track 0 when there is no playlist. getCurrentIndex can return -1,
                    // which is passed on unchanged.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startServiceIntent
                            .putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", trackIndex)
                            .putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
                    startService(startServiceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another list, or none, previous only moves this list's
                // selection and redraws the rows; nothing is played.
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes and shows a toast with the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the managed dialogs once per id. showDialog reuses them until removeDialog discards
     * them, and onPrepareDialog refreshes their content on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK and cancel both clear the flag, so
                                        // onSaveInstanceState records the dialog as closed and
                                        // onPrepareDialog stops filling it.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate progress dialog shown while a lookup runs. Cancelling it stops the
                // task and forgets the pending item, so a recreated activity does not start the
                // lookup again.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the cached instance, so the next showDialog
                            // builds a fresh one through onCreateDialog.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog it copies the saved texts into the views; for the progress dialog it
     * starts the lookup for pendingTrackItem. Because Android calls this again when it restores a
     * dialog after recreation, both dialogs rebuild themselves from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        ScrollView view;
        String text;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the views only while the dialog counts as showing and its content view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Update title
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = trackInfoTitle;

                        // A missing title is replaced by the track_has_no_title string instead of
                        // an empty line.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }

                        textView.setText(text);
                    }

                    // Update artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional section has a heading, a divider line and a text. All three
                    // are shown together when the text is non-empty and hidden together otherwise,
                    // so no orphan heading remains.
                    View contentLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);

                    text = trackInfoArtist;
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    contentLine = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);

                    text = trackInfoAlbum;
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    contentLine = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);

                    text = trackInfoYear;
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    contentLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);

                    text = trackInfoShoutcast;
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    contentLine = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);

                    text = trackInfoDescription;
                    if (text != null && text.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(text);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is reapplied in a posted runnable, so it
                            // runs after the new text has been laid out.
                            view = trackInfoView.findViewById(R.id.scrollview);
                            if (view != null) {
                                final ScrollView scrollView = view;
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (contentLine != null) {
                            contentLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // A null pending item means there is nothing to fetch; the else branch then just
                // removes this dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get server metadata from TrackInfoLoader. Other items have
                    // their tags read from an asset or from their location.
                    if (item.type.isLiveStream()) {
                        // A stream whose previous lookup failed skips the network and shows basic
                        // info at once.
                        if (isNewHtml(item.location)) {
                            pendingTrackItem = item;

                            // Stream metadata lookup
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onSuccess(StreamMetadata result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String location, int code) {
                                    // Remembering the failed location makes the next request for
                                    // the same stream go straight to basic info.
                                    lastBadHtml = item.location;
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };

                            TrackInfoLoader task = new TrackInfoLoader(callback);
                            // Kept so cancelling the dialog or destroying the activity can stop
                            // the task.
                            trackInfoTask = task;
                            task.execute(new String[]{item.location});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackTagsCallback callback = new TrackTagsCallback() {
                            @Override
                            public void onTagsRead(AudioItem result) {
                                // If the tag reader returns null, the item's own fields are used
                                // instead.
                                final AudioItem tags = result != null ? result : item;
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // The dialog and field updates are posted to the handler, so
                                    // they run on the handler's thread whatever thread delivers
                                    // the tags.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            String title = tags.title;
                                            // An empty tag title falls back to the playlist title.
                                            if (title == null || title.length() == 0) {
                                                title = item.title;
                                            }
                                            trackInfoTitle = title;
                                            trackInfoArtist = tags.artist;
                                            trackInfoAlbum = tags.album;
                                            trackInfoYear = tags.year;
                                            trackInfoDescription = item.description;
                                            // The shoutcast and scroll fields are reset so nothing
                                            // from a previous stream lookup shows for a tagged
                                            // file.
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened through the asset manager; any other item is fetched
                        // by its location string.
                        if (item.isAsset()) {
                            TrackInfoAssetLoader task = new TrackInfoAssetLoader(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.location;
                                // Asset tracks sit under the playlist folder when one is set. For
                                // example, folder "music" and location "a.mp3" open "music/a.mp3". A
                                // lookup restored after a rotation may run before the playlist is back.
                                String folder = playlist != null ? playlist.folder : null;
                                // Only a non-empty folder is prefixed.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException for a missing path, and that case is
                                // handled below.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // On failure, the progress dialog is replaced with basic info
                                // instead of staying open.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            TrackInfoFetcher task = new TrackInfoFetcher(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.location});
                        }
                    }
                } else {
                    // The removal is posted, so it runs after this prepare call and the dialog's
                    // showing have finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Returns true only for a non-null location that differs from the last failed one. For
     * example, with lastBadHtml set to "x", location "x" gives false and "y" gives true.
     */
    private boolean isNewHtml(String location) {
        return location != null && !location.equals(lastBadHtml);
    }

    /**
     * Finishes a stream lookup. It clears the task state at once, then on the handler's thread
     * closes the progress dialog, fills the info fields from the metadata and shows the info
     * dialog. Artist, album and year are cleared because stream metadata carries none, which hides
     * those sections.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcast = "";

                    // The metadata is compared by reference with what StreamMetadata.empty()
                    // returns, so only that object counts as having no data.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        String music = item.title;
                        String nowPlaying = metadata.getSongTitle();
                        String title;

                        // A non-empty song title goes under the station title after a blank line.
                        // For example, "Radio" and "Song" give "Radio", the line separator twice,
                        // then "Song".
                        if (nowPlaying.length() > 0) {
                            title = music + separator + separator + nowPlaying;
                        } else {
                            title = music;
                        }

                        String metadataFormat;
                        // Any non-zero status shows as online.
                        if (metadata.status != 0) {
                            metadataFormat = getString(R.string.metadata_status_online) + separator;
                        } else {
                            metadataFormat = getString(R.string.metadata_status_offline) + separator;
                        }

                        // One line each for current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, joined by the platform line separator.
                        metadataFormat += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoTitle = title;
                        shoutcast = metadataFormat;
                    } else {
                        // No metadata
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.location);
                }
            });
        }
    }

    /**
     * Reads the row position from the item id and the command from the group id. GET_INFO starts
     * the info lookup; the other commands act on the item at that position. Returns true for any
     * command handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent serviceIntent;
        int position = menuItem.getItemId();

        // An item id of -1 carries no row and is passed to the base class.
        if (position != -1) {
            int command = menuItem.getGroupId();
            if (command != CONTEXT_MENU_COMMAND_GET_INFO) {
                switch (command) {
                    case CONTEXT_MENU_COMMAND_SET_RINGTONE:
                        // Ringtone-type commands first need permission to write system settings.
                        // Once it is held, requestRingtonePermission checks storage permission and
                        // sets the sound; without it, the user is sent to the settings screen
                        // first.
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
                            }
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_SET_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
                            }
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_SET_ALARM_SOUND:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                            } else {
                                requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
                            }
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_SHARE:
                        if (shareMenuEnabled) {
                            // Shares the chosen row's display text; missing playlists or items
                            // show an error toast instead.
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    String shareText = trackDisplayName(item);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    // Queues a download whose completion plays the track. Live streams and items
                    // that cannot be downloaded are skipped silently.
                    case CONTEXT_MENU_COMMAND_DOWNLOAD_NOW:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // PendingIntent.getService with flags 0 returns an existing
                                // PendingIntent whenever the action, component and request code
                                // already match, because extras are not compared. The request code
                                // here comes from IdGenerator.next for each download.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;

                                // The play intent names the row, the player type, the playlist id
                                // and the manager's action prefix. It carries the title only when
                                // non-empty.
                                Intent startIntent = new Intent("com.welnora.nuk_project.campursarijawa.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                startIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", position);
                                startIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    startIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                startIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_MANAGER_PREFIX", Audio574837_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    startIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TITLE", title);
                                }

                                // A separate PendingIntent wraps the manager's load intent for the
                                // saved playlist file, so the player can reload this playlist when
                                // the download finishes.
                                Intent loadIntent = Audio574837_PlaylistManager.createLoadIntent(this, "Audio574837_playlist.json");
                                startIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestCode,
                                        startIntent,
                                        0);

                                if (pendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request is sent as a DOWNLOAD intent with AUTOPLAY true and
                                    // the play PendingIntent attached.
                                    if (cacheService != null) {
                                        cacheService.downloadItem(item.location, false, true, pendingIntent);
                                    } else {
                                        serviceIntent = new Intent("com.welnora.nuk_project.campursarijawa.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", item.location);
                                        serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // getService returned null, so nothing was queued and the user
                                    // is told the service could not start.
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Plain download without auto-play, through the bound service when available
                    // and an intent otherwise.
                    case CONTEXT_MENU_COMMAND_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService == null) {
                                    serviceIntent = new Intent("com.welnora.nuk_project.campursarijawa.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", item.location);
                                    serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                } else {
                                    cacheService.download(item.location);
                                }
                            }
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_CANCEL:
                        // Cancelling needs the bound cache service; without it the command does
                        // nothing.
                        if (playlist != null && cacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                cacheService.cancelDownload(item.location);
                            }
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_PLAY:
                    // Play and stream share one path; playTrackAt decides nothing about streaming.
                    case CONTEXT_MENU_COMMAND_STREAM:
                        playTrackAt(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;

                    case CONTEXT_MENU_COMMAND_CANCEL_PLAY_ON_DOWNLOAD:
                        // Acts only on the row the service is currently playing from this same
                        // list. It clears resume and auto-play and pauses, so the download
                        // continues without starting playback.
                        if (audioService != null
                                && playlist != null
                                && playlist.isSameList(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_STOP:
                        if (audioService != null
                                && playlist != null
                                && playlist.isSameList(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // Like the previous command, but sends stop instead of pause.
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_RESET_POSITION:
                        // For the current track of this list, seeking the service to 0 and
                        // clearing the cached progress both happen. For any other row, only the
                        // cached progress is reset, which needs the cache service. Rows are
                        // redrawn only when something changed.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getLocation(position), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getLocation(position), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case CONTEXT_MENU_COMMAND_DELETE:
                        // Deletes the cached copy through the bound service or a DELETE intent.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                if (cacheService == null) {
                                    serviceIntent = new Intent("com.welnora.nuk_project.campursarijawa.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", item.location);
                                    startService(serviceIntent);
                                } else {
                                    cacheService.deleteItem(item.location);
                                }
                            }
                        }
                        break;

                    default:
                        // Commands not listed here go to the base class.
                        return super.onContextItemSelected(menuItem);
                }

            } else if (playlist != null) {
                // Sets the pending item and shows the progress dialog; onPrepareDialog then starts
                // the lookup.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the long-press menu for one row, giving each entry the command as group id and the
     * row position as item id. The info entry needs a real item; the ringtone entry also needs
     * telephony. Invalid positions get an empty menu.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);

            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(CONTEXT_MENU_COMMAND_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_COMMAND_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_COMMAND_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_COMMAND_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_COMMAND_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public void onRowClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Lowercases the event type and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * Stops any running lookup and drops references before the base class tears down.
     * onSaveInstanceState has already stored pendingTrackItem when the activity is being
     * recreated.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row, player state and current track are written on every pause, so they are
        // fresh whenever the activity leaves the screen.
        saveListState();
        retainedInstance = false;
    }

    /**
     * When returning to a stopped activity with an expandable playlist, expands again if the
     * manager's status is EXPANDED, or reloads the saved file (up to a day old) if SAVED. Other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio574837_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog and title state that onCreate reads back, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is in flight; onCreate treats the key's presence as a request
        // to run it again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save value if dialog is showing; otherwise outdated value from last time we saved
        if (showingTrackInfo && trackInfoView != null) {
            // Reads the live offset only while the dialog shows; otherwise the last stored value
            // is written below.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's retained object.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService (BIND_AUTO_CREATE creates it when needed) unless a bind is connected
     * or pending. Registers the three local receivers once, then draws the seek bar in its
     * disconnected state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stream type preference is re-read on every start.
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.welnora.nuk_project.campursarijawa.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnora.nuk_project.campursarijawa.broadcast.STATE_CHANGED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.POSITION_CHANGED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.TRACK_CHANGED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welnora.nuk_project.campursarijawa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Before the service connects, this disables the seek bar and shows the no_track title.
        updateSeekBar();
    }

    /**
     * Undoes onStart. Saves an expandable playlist unless the manager is busy, stops the cache
     * sync, unbinds, unregisters the receivers and clears cached views. Clearing seekBar makes
     * progressUpdater stop re-posting itself; clearing titleView makes setTrackTitle look it up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio574837_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when the connection never arrived, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred start.
        stopProgressSpinner();
    }

    /**
     * A color of -1 means the swatch has no toolbar color, and the bar keeps its background. The
     * readable accent is still applied, and -1 there makes applyThemeColors fall back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentReadableColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentReadableColor);
    }

    /**
     * Picks normalColor from the swatch or, for -1, from the toolbar theme's text color. A missing
     * theme attribute leaves normalColor unchanged. accentTintColor starts as normalColor and
     * becomes the theme's secondary color when the attribute exists. The main controls and texts
     * get normalColor; shuffle and repeat get accentTintColor.
     */
    private void applyThemeColors(int accentReadableColor) {
        // Update theme colors
        if (accentReadableColor == -1) {
            int attrOrRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrOrRes != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, attrOrRes);
                normalColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        } else {
            normalColor = accentReadableColor;
        }
        accentTintColor = normalColor;
        int attrOrRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrOrRes != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, attrOrRes);
            accentTintColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, normalColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        ImageView controlsImageView = findViewById(R.id.prev);
        if (controlsImageView != null) {
            controlsImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        controlsImageView = findViewById(R.id.next);
        if (controlsImageView != null) {
            controlsImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        controlsImageView = findViewById(R.id.indicator_shuffle);
        if (controlsImageView != null) {
            controlsImageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }

        controlsImageView = findViewById(R.id.indicator_repeat);
        if (controlsImageView != null) {
            controlsImageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * After the write-settings screen returns, a granted permission continues the recorded request
     * with the storage check. A refusal forgets it. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_ACTIVITY) {
            if (canWriteSettings()) {
                // Both fields must still be set; a cancelled dialog has already reset them to -1.
                if (pendingPermissionType != -1 && pendingPermissionPosition != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings permission exists as a runtime check from API 23 (M) on; older versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the command and row, then makes sure storage permission is held. A rationale dialog
     * or a direct request defers the work to onRequestPermissionsResult with the type as request
     * code. When permission is already held, the sound is set at once and the pending state is
     * cleared.
     */
    private void requestRingtonePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionType, which this
                                        // method has just set to type.
                                        ActivityCompat.requestPermissions(Audio574837.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps each command code to its RingtoneManager type; any other code sets nothing.
            switch (type) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * The request code is the ringtone type that requestRingtonePermission passed as its code.
     * pendingPermissionPosition holds the list position chosen earlier. Pending state is cleared
     * after every result, granted or not, so a later grant never acts on an old row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request code, including ones passed to the base class, ends with the pending state
        // cleared.
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a reported PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Localized name of a RingtoneManager type for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Checks mounted storage, an existing playlist, a valid row and a non-stream item, each
     * failure with its own toast. Then hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work without telephony; a ringtone needs
                        // it.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses one Toast, so rapid taps replace its text instead of queuing new toasts. Null or
     * empty text is ignored.
     */
    private void showToast(String text) {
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

    /**
     * Records the pending request and offers the system write-settings screen for this package.
     * The screen returns to onActivityResult with REQUEST_WRITE_SETTINGS_ACTIVITY; declining or
     * cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionPosition = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.welnora.nuk_project.campursarijawa"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACTIVITY);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Selects the row, gives the service this playlist and starts playback at that index. Without
     * an adapter item or a service, only the selection changes. When no binding exists it binds
     * with the play intent so the UI connects; otherwise the seek bar is refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, whose list refreshAdapter or onServiceConnected set.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            audioService.setAutoPlay(false);

            Intent startServiceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startServiceIntent
                    .putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", position);
            startService(startServiceIntent);
            // Forces setTrackTitle to look the view up again on its next call.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startServiceIntent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service while keeping the service's current
     * track selected in it. Both callers assign the field before calling, so this.playlist and the
     * parameter are the same object here. If the service holds a different list, the method
     * returns without handing anything over.
     */
    private void replacePlaylistFromLoad(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSameList(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first as an
                    // item and then by location. For example, if the service is at 3 but its
                    // current track sits at 5 in the new list, the selection becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state so rows show the right status.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * True only when the service exists and plays the same list as this activity.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Resets the transport bar when no service plays this list. Otherwise it enables the seek bar,
     * fills its range, position, times and title from the service, and starts progressUpdater
     * while playing. The seek listener is installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isServiceOnThisPlaylist()) {
                // No playback service or playing list other than current playlist
                seekBar.setEnabled(false);
                // Zeroed progress and times, the no_track title and no blinking mark the idle
                // state; the rows are redrawn to drop any playing mark.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // The range and times are read only once the service reports isPrepared; before
                // that, progress stays at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text exists, or the
                    // placeholder shows, so a status message is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int time = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 means unknown and shows as 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeText = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(0);
                        timeText =  "0:00";
                    }
                    setCurrentTimeText(timeText);

                    time = audioService.getDuration();
                    if (time != -1) {
                        timeText = TimeFormat.format(time);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop (SECOND_IN_MILLIS, 1000 ms).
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
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag in any case.
                        if (fromUser && audioService != null) {
                            if (Audio574837.this.isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Runs every second while playing. It stops re-posting itself on pause, or once onStop has
     * cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        // Needs both a service and the seek bar; once onStop clears seekBar, the loop ends.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    String timeText;
                    if (time != -1) {
                        seekBar.setProgress(time);
                        timeText = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(time);
                        timeText =  "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * BlinkController runs the runnable below to flash the current time while paused.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // After stopping, the time view is forced visible so blinking never leaves it hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Each tick flips the current-time view's visibility and the stored state.
     */
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkState ? TextView.VISIBLE : TextView.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            }
    );

    /**
     * Shows exactly one of play and pause. Pause appears only when playing on this list, so a
     * service playing another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = !isPlaying || !isServiceOnThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the bound AudioService. It draws the transport state, starts blinking for a paused
     * track, and reconciles playlists: an equal service list replaces the activity's list, and an
     * empty or missing one receives it. Then it runs any pending auto-play and draws the mode
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder holds the service in serviceRef, and get() supplies it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isServiceOnThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's list object when it holds the same list
                    if (playlist.isSameList(servicePlaylist)) {
                        // Sharing the service's list object means position changes made by the
                        // service show directly in this adapter.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no list or an empty list; give it this activity's list
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over auto-loading track 0, and both flags are cleared so
                // each plays only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoLoad = false;
                } else if (needsAutoLoad) {
                    playTrackAt(0);
                    needsAutoLoad = false;
                }
            }

            ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * SEQUENTIAL uses the muted accent tint and SHUFFLE the normal color; any other mode gets the
     * shuffle icon in the accent tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = null;
        int color;

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    color = accentTintColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, shuffling each when
     * turned on. The service list is reshuffled only when its order differs from the activity's
     * newly shuffled one, or when the activity has no list. The mode is stored under PLAYLIST_MODE
     * through commit, which writes synchronously.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences shufPrefs = getPrefs();
        if (shufPrefs != null) {
            SharedPreferences.Editor shufEditor = shufPrefs.edit();
            if (shufEditor != null) {
                shufEditor.putString("PLAYLIST_MODE", mode.name());
                shufEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. loadShuffleModePref returns null only when getPrefs does, so the
     * playlist, service and SEQUENTIAL fallbacks apply only then.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * A missing key reads as SEQUENTIAL. valueOf accepts only exact enum names.
     */
    private ShuffleMode loadShuffleModePref() {
        ShuffleMode mode = null;
        SharedPreferences shufPrefs = getPrefs();
        String shufString;

        if (shufPrefs != null) {
            shufString = shufPrefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(shufString);
        }

        return mode;
    }

    /**
     * OFF uses the muted tint with the repeat icon, ONE_TRACK the normal color with the repeat-one
     * icon, and ALL_TRACKS the repeat icon. Any other mode falls back to the repeat icon in the
     * accent tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = null;
        int color;

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    color = accentTintColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    color = normalColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = normalColor;
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this list, updates the indicator, and stores it under
     * REPEAT_MODE before any toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences repeatPrefs = getPrefs();
        if (repeatPrefs != null) {
            SharedPreferences.Editor repeatEditor = repeatPrefs.edit();
            if (repeatEditor != null) {
                repeatEditor.putString("REPEAT_MODE", mode.name());
                repeatEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same lookup order as getShuffleMode, defaulting to OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF.
     */
    private RepeatMode loadRepeatModePref() {
        RepeatMode mode = null;
        SharedPreferences repeatPrefs = getPrefs();
        String repeatString;

        if (repeatPrefs != null) {
            repeatString = repeatPrefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatString);
        }

        return mode;
    }

    /**
     * A named file for shuffle and repeat modes, separate from the per-activity preferences that
     * saveListState writes with getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.welnora.nuk_project.campursarijawa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * On connect it switches the cache service to "audio_cache.dat" and merges in the entries of
     * "Audio574837_cache.dat". Disconnecting also forgets pendingDialogItem.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchToCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio574837_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingDialogItem = null;
        }
    };

    /**
     * Paths are resolved under the cache service's directory; a null or empty path, or no service,
     * counts as unavailable.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState keeps it and later
     * checks see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * 0 is passed after a restored info dialog or lookup. PlaylistManagerReceiver handles
     * PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.LOAD",
                null,
                this,
                Audio574837_PlaylistManager.class);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", "Audio574837_playlist.json");
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander carrying the identifier and current
     * modes, then asks it to expand the resource arrays and save the result to the playlist file.
     * Uses the application context and shows the spinner until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio574837_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.identifier = "Audio574837/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.parentClassName = getClass().getName();
        Audio574837_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574837_track_files);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574837_track_titles);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574837_track_descriptions);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574837_track_types);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", "Audio574837_playlist.json");
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgressSpinner();
    }

    /**
     * The manager's static current playlist is set before the SAVE request starts, so the save
     * sees this activity's list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.action.SAVE",
                null,
                this,
                Audio574837_PlaylistManager.class);
        intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", "Audio574837_playlist.json");
        Audio574837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new list, then restores the
     * scroll row. With a list and a service, a pending auto-play starts only if the service is
     * stopped, or paused on another list; the precedence is isStopped() || (isPaused() &&
     * !loadedCurrentList). A service paused on this list keeps its position.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574837));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean loadedCurrentList = playlist.isSameList(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !loadedCurrentList) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when the service state blocked playback.
                autoPlayTrack = -1;
            } else if (needsAutoLoad) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean loadedCurrentList = playlist.isSameList(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !loadedCurrentList) {
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so there is nothing to clear.
                return;
            }
            needsAutoLoad = false;
        }
    }

    /**
     * Stores the first fully visible row, with 0 when none is, plus the player state and current
     * track, in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, defaulting to 0.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        int position;
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the spinner. Without the item it records the
     * request, and onCreateOptionsMenu starts the spinner later.
     */
    private void startProgressSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a later menu build does not restart the spinner.
     */
    private void stopProgressSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the transport bar from AudioService broadcasts. Every broadcast is ignored unless
     * the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServiceOnThisPlaylist()) {
                return;
            }

            if ("com.welnora.nuk_project.campursarijawa.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.STATE");

                intent.getIntExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);

                // Playing redraws the seek bar and stops blinking. Paused starts blinking.
                // Preparing shows the new title and resets the time. Stopped resets progress and
                // clears a real title.
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service blanks a real title but leaves the no_track
                        // placeholder alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after each state change so their status marks follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.welnora.nuk_project.campursarijawa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek positions from the service move the bar and time label directly.
                    int position = intent.getIntExtra("com.welnora.nuk_project.campursarijawa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.welnora.nuk_project.campursarijawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real title is
                // replaced by an empty string instead of the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.welnora.nuk_project.campursarijawa.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on a track change
            } else if ("com.welnora.nuk_project.campursarijawa.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a null message changes nothing.
                String message = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welnora.nuk_project.campursarijawa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into UI changes. LOADED and EXPANDED adopt the
     * manager's current playlist while keeping the user's modes. NOT_LOADED triggers expansion. An
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the list
                // shown until now. It is true when the service has no list or the same one.
                boolean loadedCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                // The manager passes the result through its static current playlist, not through
                // the intent.
                Playlist loadedPlaylist = Audio574837_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override those in the loaded file.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    replacePlaylistFromLoad(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again at once; an expanded one is not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (loadedCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServiceOnThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean loadedCurrentList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio574837_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    replacePlaylistFromLoad(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (loadedCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs whether or not an expanded list came back, so the spinner never stays on
                // after this broadcast.
                stopProgressSpinner();
            } else if ("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.welnora.nuk_project.campursarijawa.Audio574837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // Only ERROR_EXPANDING has a reaction; other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache records in line with file presence and player state for every row, off the main
     * thread. It returns whether anything changed so onPostExecute can redraw. Each loop checks
     * isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574837 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both network checks are taken once per run and used for every row.
                boolean online = NetworkChecker.isAvailable();

                boolean possibleDownload = NetworkChecker.canDownload();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one, so no row matches as playing.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.location;
                            boolean sameItem = item.isSame(currentItem);
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);

                                // A record marked downloaded counts as available only when the
                                // network is available and the cached file exists; otherwise the
                                // mark is cleared.
                                if (cacheItem.downloaded) {
                                    boolean isAvailable = online && activity.isCachedFileAvailable(cacheItem.filePath);

                                    if (!isAvailable) {
                                        activity.cacheService.setItemDownloaded(path, false);
                                        hasChanged = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // when the file is available, or drops back to NONE.
                                    if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                        boolean isAvailable = online && activity.isCachedFileAvailable(cacheItem.filePath);

                                        if (isAvailable) {
                                            activity.cacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setItemStatus(path, CacheItem.DownloadState.NONE);
                                        }
                                        hasChanged = true;
                                    }
                                }

                                CacheItem.DownloadState cacheItemState = cacheItem.state;
                                // Queued downloads resume when downloading is possible, except for
                                // streams and undownloadable items.
                                if (possibleDownload && cacheItemState == CacheItem.DownloadState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.location);
                                    }
                                } else if (cacheItemState == CacheItem.DownloadState.PLAYING || cacheItemState == CacheItem.DownloadState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row the service is not
                                    // currently playing becomes STOPPED.
                                    if (!sameList || !sameItem) {
                                        activity.cacheService.setItemStatus(path, CacheItem.DownloadState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }

                            // The row being played gets STREAMING or PLAYING, or PAUSED when
                            // paused.
                            if (sameList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(path, CacheItem.DownloadState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(path, CacheItem.DownloadState.PLAYING);
                                    }
                                    hasChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.DownloadState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked; play states are
                    // left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.location;
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.downloaded) {
                                    boolean isAvailable = online && activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!isAvailable) {
                                        activity.cacheService.setItemDownloaded(path, false);
                                        hasChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
                                        boolean isAvailable = online && activity.isCachedFileAvailable(cacheItem.filePath);

                                        if (isAvailable) {
                                            activity.cacheService.setItemDownloaded(path, true);
                                        } else {
                                            activity.cacheService.setItemStatus(path, CacheItem.DownloadState.NONE);
                                        }
                                        hasChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(hasChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // Redraws only when the task ran to completion and changed something.
            if (!isCancelled() && hasChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
