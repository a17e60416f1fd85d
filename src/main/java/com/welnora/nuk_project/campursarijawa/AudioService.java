/*
 * Runs playback as a service: onStartCommand turns action intents into play, pause, stop, previous
 * and next; play builds a new MediaPlayer for an item and prepares it asynchronously, and
 * onPrepared, onCompletion and onError move the state on from there. Each state change is copied
 * into the playlist and sent as a local broadcast, and the ongoing notification keeps the service
 * in the foreground. The static instance and parentClassNames are shared with the playlist
 * managers; a play request for a list that is not yet loaded waits in autoPlay until
 * onPlaylistLoaded delivers that list.
 */
package com.welnora.nuk_project.campursarijawa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Plays a playlist through MediaPlayer; started for commands, bound by the screens. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.welnora.nuk_project.campursarijawa";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Lets onPlaylistLoaded, which runs on a worker thread, touch the service's fields only on the
     * main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Screen class of each playlist id, from the lists the playlist managers expand. */
    private static final Map<String, String> parentClassNames = new HashMap<>();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service.
     */
    private static AudioService instance;

    /** Position (ms) the next prepared track starts at. */
    public int resumePosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * False from the start of play until onPrepared. The getters and seekTo return -1 or do
     * nothing until then.
     */
    private boolean prepared;
    /**
     * Lets a pause during Preparing take effect: onPrepared then leaves the track paused instead
     * of starting it.
     */
    private boolean startWhenPrepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    /** A play request waiting for its playlist to be loaded (see PLAYLIST_LOAD_INTENT). */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** The managers call this on their worker thread with a freshly loaded list. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        fillParentClassName(loaded);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a list whose id matches the pending request plays. Clearing autoPlay first
                // keeps a later load of the same list from playing it again.
                if (service != null && service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.autoPlay = false;
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** The managers call this with a freshly expanded list, which keeps its template's screen. */
    public static void onPlaylistExpanded(Playlist expanded) {
        // A later expansion with the same id replaces the earlier screen.
        if (expanded.id != null && expanded.parentClassName != null) {
            synchronized (parentClassNames) {
                parentClassNames.put(expanded.id, expanded.parentClassName);
            }
        }
    }

    private static void fillParentClassName(Playlist list) {
        // A screen the list already has is kept, so the map only fills gaps.
        if (list != null && list.parentClassName == null) {
            synchronized (parentClassNames) {
                list.parentClassName = parentClassNames.get(list.id);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, and posting on this channel there needs
        // it. Low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayCommand(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next play only when the playlist reports that its index moved.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void onPlayCommand(Intent intent) {
        // -1 means the request named no track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Example: while list "a" is loaded, a request for "b" that carries a load intent loads
        // "b" first; a request for "a", or one without a load intent, plays from the current list.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another list is meant: load it first, then play (onPlaylistLoaded).
            autoPlay = true;
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // If the load intent is cancelled, no list will arrive, so the wait is dropped.
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // With no index given, the current track plays, or the first one when the current
            // index is not valid.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only a paused, prepared player whose index is still current and whose item is
        // still the same track. Otherwise the track is prepared again from the start.
        if (state == PlayerState.Paused && prepared && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            resume();
        } else {
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A track chosen to play starts a new shuffled round with it.
                playlist.setCurrentIndex(index);
                playlist.shuffle();
            }
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // Called with no playlist or no item for the index, it returns before the current
            // player is released, so playback goes on unchanged.
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.location;
        // Set on every play, so a pause made while an earlier track was preparing does not carry
        // over.
        startWhenPrepared = true;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.location;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // Example: folder "music" and location "song.mp3" open the asset
                    // "music/song.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.location);
            }
            // The result arrives later in onPrepared, or in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A track that cannot be opened stops the service and sends the error broadcast. The
            // return skips the Preparing state and the notification.
            fail();
            return;
        }
        // Listeners get STATE_CHANGED, then TRACK_CHANGED, then the new text, and the notification
        // comes last.
        setState(PlayerState.Preparing);
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText));
        showNotification();
    }

    private void pause() {
        // Only Playing can be paused. In Preparing, clearing the flag makes onPrepared pause
        // instead; in other states nothing happens.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            startWhenPrepared = false;
        }
    }

    private void resume() {
        // Callers check that the player is prepared; here the player is simply started.
        player.start();
        setState(PlayerState.Playing);
        showNotification();
    }

    private void stop() {
        releasePlayer();
        stopForeground(true);
        // STATE_CHANGED is sent only when the state actually changes.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // stopSelf ends the service even while screens are bound; it is destroyed once the last
        // one unbinds.
        stopSelf();
    }

    private void fail() {
        stop();
        // Sent after stop, with the text of the track that failed, which play set before
        // preparing.
        broadcast(new Intent(PACKAGE + ".broadcast.ERROR")
                .putExtra(PACKAGE + ".extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so a prepared flag never outlives its player.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (resumePosition > 0) {
            // Seeking before start makes playback begin at the saved position.
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        if (startWhenPrepared) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            // With no next track, playback ends and the service stops.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step, so code that reads the playlist sees
            // the same state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + ".extra.STATE", newState.name())
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        // Called only from play and resume, where a playlist is set. A tap opens the list's screen
        // with the fromNotification extra; request code 0 and FLAG_UPDATE_CURRENT reuse one
        // PendingIntent and replace its extras.
        fillParentClassName(playlist);
        if (playlist.parentClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.parentClassName)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Each call posts the notification again under the same id, which replaces it and keeps
        // the service in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swapping the list does not touch the player; the current track plays on until the next
        // play call.
        fillParentClassName(playlist);
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** Cancels a play request still waiting for its playlist when false. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            // Clearing the id means a list that arrives later no longer matches in
            // onPlaylistLoaded.
            pendingPlaylistId = null;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and shuffle SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getDuration() {
        // Both return -1 in milliseconds until the player is prepared.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Seeks only a prepared player, then tells listeners the new position in milliseconds.
            player.seekTo(position);
            broadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED")
                    .putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
        }
    }

    /**
     * The screens build their start intents with these actions, which onStartCommand compares
     * against.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
