/*
 * Runs one audio playlist screen: it gets a playlist, lists it in a RecyclerView, plays it through
 * a bound AudioService and shows that service's state in a control bar with a seek bar, times,
 * play/pause and shuffle/repeat buttons. If the playlist is not expandable, onCreate builds it
 * directly from four resource arrays. Otherwise Audio574844_PlaylistManager loads or expands it,
 * and PlaylistManagerReceiver swaps it in and syncs the service. The `playlist` and `audioService`
 * fields are shared by the service callbacks, the broadcast receivers and the UI handlers, so
 * nearly every path checks both for null first. onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The class also runs the
 * track-info dialogs, the permission steps for setting a track as a system sound, and download,
 * cache and playback actions from the row context menu.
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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control-bar button and as the adapter's row-click and
 * row-context-menu callback, so list rows and the control bar both end in playTrackAt and the
 * service intents built here.
 */
public class Audio574844 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowContextMenuListener {

	/**
	 * -1 means the app-name string resource has not been looked up yet. onCreate resolves it once
	 * through AudioUtils, and the share actions use it for their fallback text.
	 */
	int appNameResId = -1;

	/**
	 * These four flags gate both places a sound or share action can appear: onCreateRowContextMenu
	 * adds a menu entry only when its flag is true, and onContextItemSelected checks the flag
	 * again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon. When false,
	 * it removes the item from the menu.
	 */
	private boolean shareActionVisible = true;

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen. isParentReachable uses it to decide whether the
	 * parent screen can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager listLayoutManager;

	/**
	 * Root view of the track-info dialog (id 2). onCreateDialog inflates it, onPrepareDialog fills
	 * it, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The scroll offset and the trackInfo* strings hold what the track-info dialog shows. They are
	 * saved in the instance state and read back in onCreate, so a recreated dialog shows the same
	 * values and scroll position.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The playlist this screen shows. PlaylistManager broadcasts can replace it as a whole object,
	 * and it stays null until loading or building finishes, so callers check it before use.
	 */
	private Playlist playlist;
	/**
	 * While true, whichever of onServiceConnected or refreshPlaylistView first finds both a
	 * playlist and a service starts track 0, then clears the flag.
	 */
	private boolean playlistLoadPending;

	/**
	 * True when the resource arrays describe a playlist that Audio574844_PlaylistManager must
	 * expand. Only then is the playlist loaded through that service, saved in onStop, re-checked
	 * in onRestart, and given a refresh menu item.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Each receiver is non-null only between onStart and onStop. The null checks in onStart stop a
	 * second registration if onStart runs again without an onStop in between.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop, so a sync pass never outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item. refreshMenuItem
	 * holds that item so its progress view can be expanded later. startProgressWhenReady records a
	 * progress request made before the menu existed.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * The last text passed to setTitleText. It is saved across recreation and compared against the
	 * no_track string, so that text set by the service is not overwritten.
	 */
	private String statusText;

	/**
	 * The item whose info lookup is under way while the progress dialog (id 3) is up. Because it
	 * is saved as a Parcelable, a restored progress dialog can start the lookup again.
	 * trackInfoTask is the running lookup, which a dialog cancel or onDestroy cancels.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Location of the last live stream whose server reported no metadata (error codes -1 or -3).
	 * isNewBadHtml compares against it, so the same location is shown with empty info instead of
	 * being queried again.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;

	/**
	 * These two fields record which sound type a permission flow is for (1 ringtone, 2
	 * notification, 3 alarm) and which track it targets. -1 means no flow is pending. Every end of
	 * a flow (granted, denied, cancelled) resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Cleared when the cache service disconnects, since nothing can run against a missing service.
	 */
	CacheController pendingCacheTask;

	/**
	 * A single Toast reused by showToast, so each new message replaces the text of the last one.
	 */
	private Toast toast = null;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is true from the bindService
	 * call until onStop. Together they stop a second bind, and they tell onStop whether
	 * unbindService is needed.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;

	/**
	 * Set by cacheConnection. While it is null, the cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Toggled on each blink tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created with the activity, so it posts to the thread that built the activity. Task callbacks
	 * use it to remove and show dialogs and to show toasts on that thread.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * displayRotation is recorded from the default display in onCreate. autoPlayTrack is the index
	 * from the "AutoPlayTrack" intent extra, with -1 meaning none, and it is consumed once by
	 * onServiceConnected or refreshPlaylistView.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Starting colors for the control-bar icons until applyToolbarTheme runs. iconColor marks
	 * active controls, and iconTintColor marks the inactive shuffle and repeat states.
	 */
	private int iconColor = -536870913;
	private int iconTintColor = -536870913;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Keeps a reference to the service and refreshes the controls. If the service already
		// holds a non-empty playlist that isSameList matches ours, this screen adopts the
		// service's object so both share one index and state. If the service holds no playlist or
		// an empty one, ours is handed over. A different non-empty list is left alone. Then any
		// pending auto-play runs and the mode icons are redrawn. The reference from
		// serviceRef.get() may be null, which the later checks allow for.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBarAndTimes();
			// Reconnecting to a service that is paused on this playlist restarts the blinking
			// time, which otherwise only starts on a Paused broadcast.
			if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Taking the service's instance, rather than keeping ours, means its current
					// index and player state drive the list highlight. The adapter is pointed at
					// the same object.
					if (playlist.isSameList(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0; // Reset the resume position
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0; // Reset the resume position
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play track wins over a pending load. Both flags are cleared
				// here, so refreshPlaylistView will not start a second track for the same request.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistLoadPending = false;
				}
				else if (playlistLoadPending) {
					playTrackAt(0);
					playlistLoadPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy, so code
		// that checks only audioService for null can still reach it.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Keeps the cache service and selects "audio_cache.dat". Then it passes this screen's own
		// cache file name to mergeAndDeleteCache, in that order.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio574844_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkController timeBlinker =
			new BlinkController(
				new Runnable() {
					@Override
					public final void run() {
						// currentTimeView is only found lazily by setCurrentTimeText, so ticks
						// that come before that lookup do nothing.
						if (currentTimeView != null) {
							currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
							timeBlinkVisible = !timeBlinkVisible;
						}
					}
				}
			);

	/**
	 * Refreshes the seek bar and current time, then re-posts itself one second later only while
	 * the service is playing. The loop therefore ends on its own on pause or stop.
	 * updateSeekBarAndTimes restarts it, and a null seekBar (set in onStop) also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					// A position of -1 means the service has none. The text then falls back to
					// "0:00", while the raw -1 still goes to the seek bar.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * The stored preference comes first. Because getString defaults to OFF, loadRepeatPref returns
	 * null only when no preferences object is returned. So on a fresh install this yields OFF even
	 * if the playlist carries another mode. The playlist, then the service, then OFF are used only
	 * in that null case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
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
	 * Same order as getRepeatMode: the stored preference (SEQUENTIAL by default), then the
	 * playlist's mode, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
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
	 * Uses a fixed preferences file name rather than this class's name, so any code reading that
	 * name shares the stored shuffle and repeat modes.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.welnora.nuk_project.campursarijawa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a ShuffleMode
	 * constant name. setShuffleMode stores mode.name(), so values written here read back as they
	 * were.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(mode);
		}
		return null;
	}

	/**
	 * Like loadShufflePref, but for the REPEAT_MODE key, with OFF as the default.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(mode);
		}
		return null;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
	 * save it to "Audio574844_playlist.json" afterwards. An empty playlist with this screen's
	 * identifier and current modes is handed to the manager first. The result comes back as a
	 * PLAYLIST_EXPANDED broadcast, which PlaylistManagerReceiver reads with getLastPlaylist.
	 * showRefreshMenu then starts the toolbar progress, or defers it until the menu exists.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574844_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.identifier = "Audio574844/playlist_1";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.parentClassName = getClass().getName();
		Audio574844_PlaylistManager.setLastPlaylist(playlistExpander.build());
		serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574844_track_files);
		serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574844_track_titles);
		serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574844_track_descriptions);
		serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574844_track_types);
		serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", "Audio574844_playlist.json");
		serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		showRefreshMenu();
	}

	/**
	 * The request codes 1, 2 and 3 select ringtone, notification and alarm. If storage write
	 * permission is already granted, the sound is set at once and the pending fields are cleared.
	 * Otherwise either a rationale dialog is shown or permission is requested directly. The answer
	 * arrives in onRequestPermissionsResult under the same code, which reads the track from
	 * pendingItemIndex.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission is already available
			switch (requestCode) {
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		} else {
			// The platform returns true here after the user has denied the permission once without
			// choosing not to be asked again. In that case a confirm dialog asks first, and only
			// its OK button starts the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio574844.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				// Storage permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio574844_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper, passing this screen and the "material" tag.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Builds the share text from the item's title, with any of album, artist and year in
	 * parentheses, comma-separated, in that order. For example, title "Song", album "A", artist
	 * "B" and no year give "Song (A, B)", and with only year "1999" it gives "Song (1999)". Remote
	 * items then get a space and their location appended. A title-less item uses its location
	 * alone. A null item formats an empty string into listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String streamTitle = audioItem.title;
			if (streamTitle != null && streamTitle.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					streamTitle += " (";
					if (hasAlbum) {
						streamTitle += album;
						if (hasArtist) {
							streamTitle += ", " + artist;
						}
						if (hasDate) {
							streamTitle += ", " + date;
						}
					}
					else {
						if (hasArtist) {
							streamTitle += artist;
							if (hasDate) {
								streamTitle += ", " + date;
							}
						}
						else if (hasDate) {
							streamTitle += date;
						}
					}
					streamTitle += ")";
				}
				trackTitle = streamTitle;
				// Remote items also carry their location, so the shared text includes the address
				// being played.
				if (audioItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += ' ';
					}
					trackTitle += audioItem.location;
				}
			} else {
				String url = audioItem.location;
				if (url != null && url.length() > 0) {
					trackTitle = audioItem.location;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Inflates the control bar, hooks every control to onClick, and sets up the list. It restores
	 * saved dialog and status state, then either starts the asynchronous playlist load or builds a
	 * fixed playlist at once. Binding and receiver registration wait for onStart, so any playlist
	 * built here reaches the service later through onServiceConnected.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio574844_activity_title);
		// Associate the music controls ViewStub with the layout resource
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout. onToolbarSwatchReady relies on
			// that id.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			// If it couldn't be inflated, hide the ViewStub
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields, because updatePlayPauseButtons swaps
		// their visibility often. Every control, including the duplicated indicators, shares this
		// activity as its click listener.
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

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Indicators are duplicated in control bar
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout of itself when adapter contents change,
		// since rows change only through notifyDataSetChanged here.
		recyclerView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(listLayoutManager);

		if (appNameResId == -1) {
			appNameResId = AudioUtils.getAppNameResId(this);
		}

		// restoring starts as "there is saved state" but is narrowed below to "a track-info lookup
		// was in progress". That value decides whether the playlist load ignores its one-day age
		// limit.
		boolean restoring = savedInstanceState != null;

		if (restoring) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one used in onSaveInstanceState, character for character, or
			// the last failing location is lost.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// Example: after a rotation during a lookup, gettingTrackInfo is non-null, restoring
			// stays true, and the load further down passes 0 as its maximum age instead of one
			// day.
			restoring = gettingTrackInfo != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistLoadPending = false;
		// A load already running (for example one started before a rotation) is not started twice.
		// Its later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast supplies the playlist.
		if (!Audio574844_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio574844_track_types, R.array.Audio574844_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 when the info dialog was showing or a lookup was being
				// restored, and one day otherwise.
				refreshPlaylistIfOlder(showingTrackInfo || restoring ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays.
				// It uses the stored modes and is shown at once, with no manager service involved.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.identifier = "Audio574844/playlist_1";
				Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Audio574844_track_files, R.array.Audio574844_track_titles, R.array.Audio574844_track_descriptions, R.array.Audio574844_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.parentClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start the expandable flag is computed from the resources. On a restore,
			// the saved flag read above is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio574844_track_types, R.array.Audio574844_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio574844_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		applyToolbarTheme(-1);
	}

	/**
	 * A background of -1 means no swatch color, so the control bar keeps its current background.
	 * The icons are recolored either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * A textColor of -1 means the toolbar theme's text color is used. If the theme attribute is
	 * missing (0), iconColor keeps its previous value. The tint is the theme's secondary text
	 * color derived from iconColor. Shuffle and repeat start with the tint, and updateShuffleIcon
	 * and updateRepeatIcon recolor them per mode later.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				iconColor = textColor;
			}
		} else {
			iconColor = textColor;
		}
		iconTintColor = iconColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), iconColor);
		}
		ImageView iconView = findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		iconView = findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only a reported PHONE_TYPE_NONE
	 * hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * For id 2 it fills the info dialog from the trackInfo* fields. A missing title becomes
	 * track_has_no_title, and each empty optional section hides its heading, separator and text
	 * together. For id 3 it starts the lookup the progress dialog waits on. Live streams query
	 * stream metadata. Other tracks read tags from an asset file descriptor or from their
	 * location. The saved gettingTrackInfo lets a restored progress dialog start the lookup again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// Empty and null titles both fall back to the placeholder string, because
						// length() <= 0 also catches "".
						String text = trackInfoTitle;
						if (text == null || text.length() <= 0) {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}
					View heading, line;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the scroll position once the children have been laid out
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case 3:
				final AudioItem finalAudioItem = gettingTrackInfo;
				if (finalAudioItem != null) {
					// Start the task
					if (finalAudioItem.type.isLiveStream()) {
						if (isNewBadHtml(finalAudioItem.location)) {
							gettingTrackInfo = finalAudioItem;
							TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
								@Override
								public void onSuccess(StreamMetadata metadata) {
									showTrackInfo(finalAudioItem, metadata);
								}
								// Codes -1 and -3 mean the server sent no stream metadata: the location is
								// remembered and empty info is shown. For other codes the fields are cleared
								// at once, and dialog removal and the toast are posted to the handler created
								// with the activity.
								@Override
								public void onError(String location, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = finalAudioItem.location;
										showTrackInfo(finalAudioItem, StreamMetadata.empty());
										return;
									}
									trackInfoTask = null;
									gettingTrackInfo = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(3);
												showToast(getString(R.string.unable_to_get_track_info));
											}
										});
									}
								}
							};
							// The task is kept in trackInfoTask so that cancelling the progress
							// dialog or onDestroy can cancel it.
							TrackInfoLoader loader = new TrackInfoLoader(listener);
							trackInfoTask = loader;
							loader.execute(finalAudioItem.location);
						}
						else {
							showTrackInfo(finalAudioItem, StreamMetadata.empty());
						}
					}
					else {
						gettingTrackInfo = finalAudioItem;
						TrackTagsCallback listener = new TrackTagsCallback() {
							// The fields are cleared at once and the dialogs are swapped on the handler.
							// Readable tags fill title, artist, album and year; unreadable ones (null) close the
							// progress dialog with a toast.
							@Override
							public void onTagsRead(final AudioItem tags) {
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											if (tags == null) {
												showToast(getString(R.string.unable_to_get_track_info));
												return;
											}
											trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : finalAudioItem.title;
											trackInfoArtist = tags.artist;
											trackInfoAlbum = tags.album;
											trackInfoYear = tags.year;
											trackInfoShoutcast = "";
											trackInfoDescription = finalAudioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Bundled assets are read through a file descriptor from the asset
						// manager. Any other location goes to TrackInfoFetcher as a string.
						if (finalAudioItem.isAsset()) {
							TrackInfoAssetLoader loader = new TrackInfoAssetLoader(listener);
							trackInfoTask = loader;
							try {
								String uri = finalAudioItem.location;
								// Asset paths are relative to the playlist folder when one is set;
								// for example folder "audio" with uri "a.mp3" opens "audio/a.mp3". A
								// lookup restored after a rotation may run before the playlist is back.
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null && !"".equals(assetFolder)) {
									uri = assetFolder + "/" + uri;
								}
								loader.execute(getAssets().openFd(uri));
							} catch (IOException exception) {
								exception.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(finalAudioItem, StreamMetadata.empty());
										}
									});
								}
							}
						} else {
							TrackInfoFetcher fetcher = new TrackInfoFetcher(listener);
							trackInfoTask = fetcher;
							fetcher.execute(finalAudioItem.location);
						}
					}
				}
				else {
					// With no item to look up, the progress dialog removes itself. The removal is
					// posted so it runs after the current preparation pass.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Returns false for a null location and for the location that last returned no metadata. For
	 * example, with lastBadHtml "a", "a" gives false and "b" gives true.
	 */
	private boolean isNewBadHtml(String location) {
		return location != null && !location.equals(lastBadHtml);
	}

	/**
	 * Clears the lookup fields at once, so a late cancel finds nothing to stop. The dialog swap is
	 * posted to the handler. There the progress dialog is removed, the title is extended by the
	 * stream's song title after a blank line, and the server status block is built. Artist, album
	 * and year are blanked, because stream metadata carries none.
	 */
	void showTrackInfo(final AudioItem finalAudioItem, final StreamMetadata finalMetadata) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String title;
					String shoutcastInfo;
					// Only the shared empty instance counts as no metadata, since the test
					// compares references.
					if (finalMetadata != null && finalMetadata != StreamMetadata.empty()) {
						String eol = System.getProperty("line.separator");
						if (finalMetadata.getSongTitle().length() > 0) {
							title = finalAudioItem.title + eol + eol + finalMetadata.getSongTitle();
						} else {
							title = finalAudioItem.title;
						}
						// A non-zero status is shown as online.
						shoutcastInfo = getString(finalMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								eol +
								getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) +
								eol + getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) +
								eol + getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) +
								eol + getString(R.string.metadata_bitrate, finalMetadata.bitrate);
					} else {
						title = finalAudioItem.title;
						shoutcastInfo = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalAudioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(finalAudioItem.location);
				}
			});
		}
	}

	/**
	 * Id 2 inflates a fresh info view each time it is created, so onPrepareDialog always fills the
	 * view the dialog shows. Both dismiss paths clear showingTrackInfo, so the dialog is not
	 * reshown after recreation. Id 3 is an indeterminate progress dialog, and cancelling it
	 * cancels the lookup and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Only a running lookup is cancelled. removeDialog discards the managed
						// dialog, so the next showDialog(3) builds it again through
						// onCreateDialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private void showToast(String text) {
		// Null or empty text shows nothing. Otherwise the shared Toast's text is replaced and
		// shown again.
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
	 * SEQUENTIAL resets the shuffle drawable and dims it with the tint color. SHUFFLE keeps the
	 * current drawable and switches to the full icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int colorInt;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorInt = iconTintColor;
					break;
				case SHUFFLE:
					colorInt = iconColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon in full color.
	 * ALL_TRACKS shows the plain repeat icon in full color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int imageResId;
			int colorInt;
			switch (mode) {
				case OFF:
					imageResId = R.drawable.ic_repeat_black_24dp;
					colorInt = iconTintColor;
					break;
				case ONE_TRACK:
					imageResId = R.drawable.ic_repeat_one_black_24dp;
					colorInt = iconColor;
					break;
				case ALL_TRACKS:
					imageResId = R.drawable.ic_repeat_black_24dp;
					imageView.setImageDrawable(getResources().getDrawable(imageResId));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setImageDrawable(getResources().getDrawable(imageResId));
			imageView.setColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the icon, then stores the mode
	 * with a synchronous commit. getRepeatMode reads the stored value before anything else, so
	 * without this write the menu checks and the next toggle would still see the old mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Persist the mode so that the next time audio starts playing, it will
		// set the playlist to the last mode used.
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	/**
	 * Shuffles this playlist when SHUFFLE is chosen. The service's playlist is reshuffled only if
	 * this screen has no playlist or the two orders differ. When the service holds the very same
	 * object (as adopted in onServiceConnected), hasSameOrder is true right after the first
	 * shuffle, so the list is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist target = playlist;
		if (target != null) {
			target.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				target.shuffle();
			}
		}
		target = null;
		if (audioService != null) {
			target = audioService.getPlaylist();
		}
		if (target != null) {
			target.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !target.hasSameOrder(playlist)) {
					target.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Persist the mode so that the next time audio starts playing, it will
		// set the playlist to the last mode used.
		SharedPreferences settings = getModePreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reads the stream-type preference, binds the service unless a bind is done or pending,
	 * registers the three local receivers, and redraws the controls from whatever service
	 * reference is held.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getStreamType(this);

		// bindRequested blocks a second bind while a connection is pending. Both flags are reset
		// in onStop, which unbinds a completed or a pending bind.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action and a player type of 0 go to the service with the bind.
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent serviceIntent = new Intent("com.welnora.nuk_project.campursarijawa.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.STATE_CHANGED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.POSITION_CHANGED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.TRACK_CHANGED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.welnora.nuk_project.campursarijawa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBarAndTimes();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
	 * sync, unbinds a completed or pending bind, and unregisters all three receivers. titleView
	 * and seekBar are dropped, so later updates look the views up again and the progress loop ends
	 * at its seekBar check.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio574844_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * Cancels any running info lookup and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the list scroll position, player state and current track to this screen's preferences
	 * each time it leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing.
		// Otherwise the last stored offset is saved unchanged.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For expandable playlists, the manager's stored status decides the next step. EXPANDED starts
	 * a new expansion, and SAVED reloads the saved file if it is more than a day old. Other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio574844_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				refreshPlaylistIfOlder(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Pins or removes the share item. The refresh item is kept only when needRefreshAction is set,
	 * and its reference is kept for showRefreshMenu. If progress was requested before this menu
	 * existed, it is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionVisible) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// The progress was requested before the menu item existed
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio item that matches the current modes. Any shuffle mode other than SEQUENTIAL
	 * checks shuffle_mode_on, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set checkable items to their current state
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for the items it fully handles. For the shuffle items, and for the repeat items
	 * when there is no playlist, handled stays false, so the result comes from the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			// The scroll position is saved before expansion, because the new playlist rebuilds the
			// list and refreshPlaylistView scrolls back to the saved index.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// The share text prefers the prepared service's now-playing text, unless that text
				// is the no_track placeholder, and appends the location of a remote item. Without
				// a prepared service it uses buildNowPlayingText on the playlist's current item.
				// If still empty, it falls back to "listening to" with the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += ' ';
						}
						nowPlaying += audioItem.location;
					}
				} else if (playlist != null) {
					int trackNdx = playlist.getCurrentIndex();
					if (trackNdx != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The menu item id carries the track index (see onCreateRowContextMenu), and the group id
	 * picks the action. An id of -1 or an unknown group goes to the base class. Every known group
	 * returns true, even when its checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int trackNdx = item.getItemId();
		if (trackNdx == -1) {
			return super.onContextItemSelected(item);
		}
		// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info,
		// 11-13 and 19 cache actions, 14-18 playback actions
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					// Setting a sound needs the system-settings write grant first. Without it, the
					// flow opens the system screen and continues into the storage permission step
					// in onActivityResult.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, trackNdx);
					} else {
						requestWriteSettingsThenSet(1, trackNdx);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, trackNdx);
					} else {
						requestWriteSettingsThenSet(2, trackNdx);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, trackNdx);
					} else {
						requestWriteSettingsThenSet(3, trackNdx);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					String nowPlaying = "";
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackNdx);
						if (selectedItem != null) {
							nowPlaying = buildNowPlayingText(selectedItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AudioUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(trackNdx);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service is on this playlist and the row is its
			// current track. Rows for other tracks are ignored.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNdx)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNdx)) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// Restarts the row from 0. For the service's current track it also seeks to 0 and
			// clears the stored cache progress. For any other track it clears only the stored
			// progress, which needs the cache service. The list is then redrawn so the row's
			// progress updates.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean synchronizedPlaylists = playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNdx);
					if (!synchronizedPlaylists && audioCacheService == null) {
						break;
					}
					if (synchronizedPlaylists) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getLocation(trackNdx), 0);
						}
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getLocation(trackNdx), 0);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					break;
				}
				break;
			}
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNdx);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator. The
						// platform treats pending intents that differ only in extras as the same,
						// so reusing a code could hand over another track's play intent.
						int requestCode = IdGenerator.next();
						Playlist queue = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", trackNdx);
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
						if (queue != null) {
							intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_ID", queue.id);
						}
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_MANAGER_PREFIX", Audio574844_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TITLE", title);
						}
						Intent loadIntent = Audio574844_PlaylistManager.createLoadIntent(this, "Audio574844_playlist.json");
						// The load intent is wrapped as well, so the PLAY intent carries a way to
						// load the saved playlist by file name along with the playlist id and
						// track index.
						intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// With a bound cache service, the download is requested directly and
							// the play intent runs after it. Otherwise AudioCacheService is
							// started with the DOWNLOAD action and the play intent as the autoplay
							// extra.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.location, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.welnora.nuk_project.campursarijawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", audioItem.location);
								cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNdx);
					if (audioItem != null) {
						// The progress dialog's onPrepareDialog reads gettingTrackInfo and starts
						// the lookup, so it must be set before showDialog.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNdx);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.location);
						} else {
							Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", audioItem.location);
							intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackNdx);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.location);
						} else {
							Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.FROM_URI", audioItem.location);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service. Unlike download and delete,
				// there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackNdx);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.location);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
	 */
	@Override
	public final void onRowClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu only for a valid index. Each entry is added with the track index as its
	 * item id, which onContextItemSelected reads back. The ringtone entry also needs phone
	 * service. A null item still gets the sound and share entries under a generic header.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int trackNdx) {
		AudioItem audioItem;

		if (playlist != null && playlist.isValidIndex(trackNdx)) {
			audioItem = playlist.getItem(trackNdx);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackNdx, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, trackNdx, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, trackNdx, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, trackNdx, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackNdx, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request 50 returns from the system write-settings screen. If the grant is now present and a
	 * flow is pending, the storage permission step continues with the saved code and track.
	 * Otherwise the pending flow is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1  && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm, and the track comes from
	 * pendingItemIndex, which the request stored. The pending fields are cleared after every
	 * result, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Before Android 6.0 there is no runtime grant for writing system settings, so this always
	 * returns true there.
	 */
	private boolean canWriteSettings() {
		boolean canSetRingtone = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canSetRingtone = Settings.System.canWrite(this);
		}
		return canSetRingtone;
	}

	/**
	 * Stores the pending flow, then asks the user before opening the system write-settings screen
	 * for this package. The screen is opened with request code 50, which onActivityResult handles.
	 * A negative answer or a cancel clears the pending flow.
	 */
	private void requestWriteSettingsThenSet(int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.welnora.nuk_project.campursarijawa"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone is not being set on a device without phone
	 * service. Each failing check shows a toast and stops. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the sound type.
	 */
	private void setAsSound(int position, int soundType) {
		// Setting a sound needs mounted external storage
		if (!isStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(resId);
	}
	
	/**
	 * Expands the refresh item's action view to show progress. If the menu item does not exist
	 * yet, startProgressWhenReady is set and onCreateOptionsMenu shows the progress once the item
	 * is created.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady  = true;
		}
	}

	/**
	 * Also clears a deferred request, so progress asked for before the menu existed does not
	 * appear after the work has ended.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The same click listener serves both buttons, and its which argument tells OK from Cancel.
	 * Cancelling with back or outside touch goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Stores the first fully visible row, and when a playlist exists also its player state name
	 * and current index. commit writes synchronously, so the values are on disk before the screen
	 * goes to the background.
	 */
	private void saveListState() {
		LinearLayoutManager lm = listLayoutManager;
		if (lm != null) {
			int index = lm.findFirstCompletelyVisibleItemPosition();
			// This will be -1 if the list is empty, so save 0
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Scrolls to the row index stored by saveListState, or to row 0 if none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Looks the view up once and caches it. A missing view means the text is silently dropped.
	 */
	private void setCurrentTimeText(String text) {
		TextView view = currentTimeView;
		if (view == null) {
			view = currentTimeView = findViewById(R.id.time_current);
		}
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the saved status survives
	 * recreation and later comparisons still see it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		TextView view = titleView;
		if (view == null) {
			view = titleView = findViewById(R.id.track_title);
		}
		if (view != null) {
			view.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		TextView view = totalTimeView;
		if (view == null) {
			view = totalTimeView = findViewById(R.id.time_total);
		}
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. When the service is on
	 * this playlist, it enables seeking and, if the service is prepared, sets the maximum,
	 * position, times and title and restarts the one-second updater while playing. Otherwise the
	 * bar is reset to a disabled "no track" state, the blink stops, and the list is redrawn.
	 */
	private void updateSeekBarAndTimes() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServiceOnThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no status yet, no cached view, or
					// the placeholder is showing, so an error message set by the service stays
					// visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String text;
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as "0:00".
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service only while it is on this playlist, but the
				// current-time text follows the thumb either way. Changes made in code, where
				// fromUser is false, are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServiceOnThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than the given age in
	 * milliseconds. PlaylistManagerReceiver handles the result, and PLAYLIST_NOT_LOADED falls
	 * through to expandPlaylist.
	 */
	private void refreshPlaylistIfOlder(long ago) {
		Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.action.LOAD", null, this, Audio574844_PlaylistManager.class);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", "Audio574844_playlist.json");
		intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.MAX_AGE_MILLISECS", ago);
		startService(intent);
	}
	
	/**
	 * The current playlist is handed to the manager before the SAVE action starts, so the service
	 * saves the object passed here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.action.SAVE", null, this, Audio574844_PlaylistManager.class);
		intent.putExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.FILENAME", "Audio574844_playlist.json");
		Audio574844_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and later just swaps its playlist, then restores the
	 * scroll position. With a service present, a requested auto-play track starts only if the
	 * service is stopped, or paused on a different list, so a track already playing from this list
	 * is not restarted. autoPlayTrack is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574844));
		} else {
			AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(playlist);
			}
		}
		// Set the previous list position
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean synchronizedPlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !synchronizedPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending load there is nothing to start, and the method returns before
				// playlistLoadPending would be cleared.
				if (!playlistLoadPending) {
					return;
				}
				boolean synchronizedPlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !synchronizedPlaylist)) {
					playTrackAt(0);
				}
			}
			playlistLoadPending = false;
		}
	}
	
	/**
	 * Moves the playlist's index first, so the list and service agree. The item comes from the
	 * adapter, so without an adapter or service no play intent is sent. The service gets this
	 * playlist and a PLAY intent for the index. If it is not bound, the same intent is used to
	 * bind again.
	 */
	private void playTrackAt(int trackNdx) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNdx);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackNdx) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", trackNdx);
			startService(intent);
			// The control bar title view is looked up again on the next setTitleText, because a
			// cached view may not be the one currently on screen.
			titleView = null; // Force it to find the right one
			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBarAndTimes();
			}
		}
	}

	// Keeps the service's playlist in step with a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Only runs when both the service and the new playlist exist. If the service holds a
		// playlist whose contents differ from ours but which isSameList matches the new one, the
		// service's current index is carried over. It is kept as is when it still points at the
		// service's current item, and otherwise found in the new list by item, then by location.
		// The service's player state is copied over, and the service then gets the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist state is synced before the isSameList comparisons below, which run on a
				// playlist that has just been replaced.
				Playlist.syncState();
				// Callers assign the new playlist to `playlist` before calling, so this compares
				// the service's list with the one being handed over.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						// A service on some other list keeps its own playlist, and the new one is
						// not pushed to it.
						return;
					}
					int newTrackNdx = servicePlaylist.getCurrentIndex();
					if (newTrackNdx == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(newTrackNdx), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						// Find the service's current item in the new playlist, by item or by URL
						if (audioItem != null) {
							newTrackNdx = newPlaylist.indexOf(audioItem);
							if (newTrackNdx == -1) {
								newTrackNdx = newPlaylist.indexOf(audioItem.location);
							}
						} else {
							newTrackNdx = -1;
						}
					}
					// Example: the service's current item was at index 3, and the reloaded list
					// gained one row before it. indexOf finds it at 4 and that index is set. If
					// the item is found neither by item nor by location, the new list's index
					// stays unchanged.
					if (newPlaylist.isValidIndex(newTrackNdx)) {
						newPlaylist.setCurrentIndex(newTrackNdx);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0; // Reset the resume position
		}
	}
	
	/**
	 * The play button hands this playlist to the service and plays its current index, or 0 without
	 * a playlist. Prev and next go to the service only when it is on this playlist. Otherwise they
	 * just move this list's index and redraw, without starting playback. The shuffle button
	 * toggles between SEQUENTIAL and SHUFFLE, and the repeat button cycles OFF to ONE_TRACK to
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Explicitly set this playlist so that any queued play intents
				// have the correct playlist to work with.
				audioService.setPlaylist(playlist);
				// Reset the resume position
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev) {
			if (isServiceOnThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next) {
			if (isServiceOnThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * False when either side is missing. Otherwise it defers to Playlist.isSameList, which gates
	 * every broadcast and control action that should only touch this screen's own playback.
	 */
	private boolean isServiceOnThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * The playing state counts only when the service is on this playlist. Exactly one of play and
	 * pause is visible, and each missing cached button is looked up and kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		playing &= isServiceOnThisPlaylist();

		ImageButton button = playButton;
		if (button == null) {
			button = playButton = findViewById(R.id.play);
		}
		if (button != null) {
			if (playing) {
				button.setVisibility(View.GONE);
			}
			else {
				button.setVisibility(View.VISIBLE);
			}
		}
		button = pauseButton;
		if (button == null) {
			button = pauseButton = findViewById(R.id.pause);
		}
		if (button != null) {
			if (playing) {
				button.setVisibility(View.VISIBLE);
			}
			else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing until the time view has been looked up. When it does act, the time is left
	 * visible, since the blink may have stopped mid-cycle with the text hidden.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the control bar from service broadcasts, but only while the service is on this
	 * playlist, so playback started from another list does not change this screen. Each state sets
	 * the buttons, seek bar, time text and blink to match. After any state change the list is
	 * redrawn, so row indicators follow the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServiceOnThisPlaylist()) {
				return;
			}
			if ("com.welnora.nuk_project.campursarijawa.broadcast.STATE_CHANGED".equals(action)) {
				String sPlayerState = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.STATE");
				intent.getIntExtra("com.welnora.nuk_project.campursarijawa.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(sPlayerState);
				switch (playerState) {
					// During preparation the pause button is already shown and the time is reset,
					// so the bar looks active before the first position update.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Playing redraws everything through updateSeekBarAndTimes, which also
						// restarts the one-second progress loop.
						updateSeekBarAndTimes();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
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
						stopTimeBlink();
						// On stop, any real track title is cleared to an empty string, but the
						// no_track placeholder is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.welnora.nuk_project.campursarijawa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.welnora.nuk_project.campursarijawa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.welnora.nuk_project.campursarijawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no_track placeholder. While the service is
				// stopped and a real title is showing, non-empty text is replaced by an empty
				// string. For example, a stopped service sending "Song" with status "Song" blanks
				// the title instead of showing it again.
				String nowPlayingText = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			} else if ("com.welnora.nuk_project.campursarijawa.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.welnora.nuk_project.campursarijawa.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.welnora.nuk_project.campursarijawa.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Takes the manager's results. LOADED and EXPANDED replace the playlist, reapply the stored
	 * modes, sync the service and redraw. NOT_LOADED starts an expansion. An ERROR carrying
	 * ERROR_EXPANDING stops the refresh progress, and other error statuses are ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sPlaylistStatus;
			String action = intent.getAction();
			if ("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only keep the service on the new playlist if it was already following this one
				boolean force = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loadedPlaylist = Audio574844_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored modes override whatever modes the loaded file carried, so the
					// toolbar icons and the preferences stay in agreement.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now with the current modes, is written back through the
					// manager.
					savePlaylist();
					if (force) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0; // Reset the resume position
					}
					updateSeekBarAndTimes();
					if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			}
			else if ("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only keep the service on the new playlist if it was already following this one
				boolean force = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist expandedPlaylist = Audio574844_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (force) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0; // Reset the resume position
					}
				}
				hideRefreshMenu();
			}
			else if ("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			}
			else if ("com.welnora.nuk_project.campursarijawa.Audio574844.PlaylistManager.broadcast.ERROR".equals(action)) {
				sPlaylistStatus = intent.getStringExtra("com.welnora.nuk_project.campursarijawa.PlaylistManager.extra.STATUS");
				if (sPlaylistStatus != null)
				{
					// valueOf throws for a status string that is not a PlaylistStatus constant
					// name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(sPlaylistStatus);
					switch (playlistStatus) {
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
	 * Runs in the background to reconcile cache records with the files on disk and with what the
	 * service is playing, then redraws the list if any record changed. owner must be set before
	 * execute, since doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio574844 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {
			// The snapshot is only used for the null check. The loops read owner.playlist again,
			// so a replacement during the run is seen mid-loop.
			Playlist playlist = owner.playlist;
			boolean changed = false;
			if (playlist != null && owner.audioCacheService != null) {
				// networkCachingAllowed is part of every cacheExists test below, so when it is
				// false each item marked downloaded loses that mark.
				boolean networkCachingAllowed = NetworkChecker.isAvailable();
				boolean downloadAllowed = NetworkChecker.canDownload();
				if (owner.audioService != null) {
					boolean servicePlaying = owner.playlist.isSameList(owner.audioService.getPlaylist());
					// When the service is on another list, the current item is the empty item, so
					// no track here counts as current and any playing state is reset to STOPPED.
					AudioItem current = servicePlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends the sweep
					// early.
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.location;
							boolean currentTrack = audioItem.isSame(current);
							if (owner.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
								// A downloaded flag whose file is missing is cleared. A DOWNLOADED
								// state without the flag sets the flag if the file exists, and
								// falls back to NONE otherwise. Either case marks the list as
								// changed.
								if (cacheItem.downloaded) {
									boolean cacheExists = networkCachingAllowed &&
											owner.audioCacheService != null &&
											cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0 &&
											(new File(owner.audioCacheService.getCacheDirectory(), cacheItem.filePath)).exists();
									if (!cacheExists) {
										owner.audioCacheService.setItemDownloaded(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
									boolean cacheExists = networkCachingAllowed &&
											owner.audioCacheService != null &&
											cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0 &&
											(new File(owner.audioCacheService.getCacheDirectory(), cacheItem.filePath)).exists();
									if (cacheExists) {
										owner.audioCacheService.setItemDownloaded(trackUri, true);
									} else {
										owner.audioCacheService.setItemStatus(trackUri, CacheItem.DownloadState.NONE);
									}
									changed = true;
								}
								CacheItem.DownloadState downloadState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed,
								// and only for downloadable tracks that are not live streams.
								if (downloadAllowed && downloadState == CacheItem.DownloadState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										owner.audioCacheService.download(audioItem.location);
									}
								} else if ((downloadState == CacheItem.DownloadState.PLAYING ||
										downloadState == CacheItem.DownloadState.STREAMING) && (!servicePlaying || !currentTrack)) {
									// Playing states are only valid for the service's current track
									owner.audioCacheService.setItemStatus(trackUri, CacheItem.DownloadState.STOPPED);
									changed = true;
								}
							}
							// After the cache checks, the service's current track gets STREAMING
							// or PLAYING while playing, or PAUSED while paused. Other service
							// states leave its record alone.
							if (servicePlaying && currentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(trackUri, CacheItem.DownloadState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(trackUri, CacheItem.DownloadState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(trackUri, CacheItem.DownloadState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file-existence checks run, and playing states
					// are left as they were.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String trackUri = audioItem.location;
							if (owner.audioCacheService.hasItem(trackUri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);
								if (cacheItem.downloaded) {
									boolean cacheExists = networkCachingAllowed &&
											owner.audioCacheService != null &&
											cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0 &&
											(new File(owner.audioCacheService.getCacheDirectory(), cacheItem.filePath)).exists();
									if (!cacheExists) {
										owner.audioCacheService.setItemDownloaded(trackUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.DownloadState.DOWNLOADED) {
									boolean cacheExists = networkCachingAllowed &&
											owner.audioCacheService != null &&
											cacheItem.filePath != null &&
											cacheItem.filePath.length() > 0 &&
											(new File(owner.audioCacheService.getCacheDirectory(), cacheItem.filePath)).exists();
									if (cacheExists) {
										owner.audioCacheService.setItemDownloaded(trackUri, true);
									} else {
										owner.audioCacheService.setItemStatus(trackUri, CacheItem.DownloadState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Redraws the list only if the sweep was not cancelled and changed at least one record.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
