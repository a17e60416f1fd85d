/*
 * Checks what each screen shows and what AudioService does while tracks play, pause, stop, seek,
 * fail, end and come back after the screen is rebuilt. Helpers act on a screen and then call
 * host.run, so started service intents are delivered. The exception is idle, which only advances
 * the main looper clock. Assertions read the bound service's state and position, the title and
 * time labels, which of play or pause is visible, the marked row, and the notifications posted
 * through NotificationManager. A few tests replace the media info provider to record data sources,
 * inject errors or add a preparation delay. The last test drives a bare Playlist.
 */
package com.welnora.nuk_project.campursarijawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnora.nuk_project.campursarijawa.AudioService.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each screen plays its own tracks through AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Most tests run the same checks on each of these screens in turn, against the same service.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(Audio574837.class, Audio574844.class, Audio574851.class);

    private Host host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Host caches the service, so this field is the same object that receives the delivered
        // intents and that bindService hands out.
        host = new Host();
        service = host.service(AudioService.class);
    }


    /**
     * The provider records each data source MediaPlayer gets and keeps the two-second duration.
     * That duration shows up as a seekbar maximum of 2000 and a total time of "0:02". The
     * notification's content intent must reopen the same screen class with the fromNotification
     * extra set.
     */
    @Test
    public void tapRowPlaysItFromTheStartWithItsNotification() {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type).get();
            assertEquals("No track", text(screen, R.id.track_title));
            tap(screen, 1);
            AudioItem item = item(screen, 1);
            // Remote tracks go to MediaPlayer by their location, asset tracks as a file descriptor.
            assertEquals(item.isRemote(), played.get(played.size() - 1).equals(DataSource.toDataSource(item.location)));
            assertEquals(PlayerState.Playing, service.getState());
            assertEquals(title(screen, 1), text(screen, R.id.track_title));
            assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
            assertEquals("0:00", text(screen, R.id.time_current));
            assertEquals("0:02", text(screen, R.id.time_total));
            assertPlaying(screen, true);
            assertMarked(screen, 1);
            Intent opens = shadowOf(notification().contentIntent).getSavedIntent();
            assertEquals(type.getName(), opens.getComponent().getClassName());
            assertTrue(opens.getBooleanExtra("fromNotification", false));
        }
    }

    /**
     * Pausing at 1000 ms keeps the position, so Play resumes at 1000 ms or later. While paused,
     * the current-time label changes visibility within 500 ms. Stop from the menu blanks the
     * title, resets the time to "0:00" and removes the notification.
     */
    @Test
    public void pauseBlinksPlayResumesMenuStopBlanks() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type).get();
            tap(screen, 0);
            idle(1000);
            click(screen, R.id.pause);
            assertEquals(PlayerState.Paused, service.getState());
            assertPlaying(screen, false);
            View time = screen.findViewById(R.id.time_current);
            int shown = time.getVisibility();
            idle(500);
            assertNotEquals(shown, time.getVisibility());
            idle(1000);
            click(screen, R.id.play);
            assertEquals(PlayerState.Playing, service.getState());
            assertEquals(View.VISIBLE, time.getVisibility());
            assertTrue(service.getCurrentPosition() >= 1000);
            assertPlaying(screen, true);
            shadowOf(screen).clickMenuItem(R.id.stop);
            host.run();
            assertEquals(PlayerState.Stopped, service.getState());
            assertEquals("", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            assertPlaying(screen, false);
            assertTrue(notifications().isEmpty());
        }
    }

    /**
     * Prev and Next play tracks on the screen that is playing. On the following screen (the list
     * wraps with %), they only move the marked row: its title stays "No track" and the service
     * keeps playing the first screen's row 0.
     */
    @Test
    public void prevNextPlayOwnListAndOnlyMoveSelectionOnAnother() {
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity screen = open(SCREENS.get(i)).get();
            tap(screen, 0);
            click(screen, R.id.next);
            assertEquals(title(screen, 1), text(screen, R.id.track_title));
            assertMarked(screen, 1);
            click(screen, R.id.prev);
            assertEquals(title(screen, 0), service.getNowPlayingText());
            assertMarked(screen, 0);

            Activity other = open(SCREENS.get((i + 1) % SCREENS.size())).get();
            click(other, R.id.next);
            click(other, R.id.next);
            assertMarked(other, 1);
            click(other, R.id.prev);
            assertMarked(other, 0);
            assertEquals("No track", text(other, R.id.track_title));
            assertEquals(title(screen, 0), service.getNowPlayingText());
            assertEquals(PlayerState.Playing, service.getState());
        }
    }

    /**
     * Calling the listener with fromUser true at 900 seeks the service, and idle(0) runs the
     * pending tasks. One second later the bar reads 1900 ± 50, and the label shows "0:01", so the
     * time label drops partial seconds.
     */
    @Test
    public void seekBarSeeksAndFollowsThePositionEachSecond() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type).get();
            tap(screen, 0);
            SeekBar bar = screen.findViewById(R.id.seekbar);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 900, true);
            idle(0);
            assertEquals(900, service.getCurrentPosition());
            idle(1000);
            assertEquals(1900, bar.getProgress(), 50);
            assertEquals("0:01", text(screen, R.id.time_current));
        }
    }

    /**
     * Each track is 2000 ms, so idle(2100) ends it. Repeat is off at first, so row 0 moves on to
     * row 1 and the last row stops and blanks the screen. Repeat all wraps the last row to row 0.
     * Repeat one, chosen during row 0, restarts it near position 0.
     */
    @Test
    public void trackEndFollowsRepeatOffAllOne() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type).get();
            int last = Host.rows(screen).size() - 1;
            tap(screen, 0);
            idle(2100);
            assertEquals(title(screen, 1), service.getNowPlayingText());
            tap(screen, last);
            idle(2100);
            assertEquals(PlayerState.Stopped, service.getState());
            assertEquals("", text(screen, R.id.track_title));
            assertTrue(notifications().isEmpty());

            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            tap(screen, last);
            idle(2100);
            assertEquals(PlayerState.Playing, service.getState());
            assertEquals(title(screen, 0), text(screen, R.id.track_title));
            assertMarked(screen, 0);

            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            idle(2100);
            assertEquals(PlayerState.Playing, service.getState());
            assertMarked(screen, 0);
            assertTrue(service.getCurrentPosition() < 500);
            // Resets repeat to off, because the next screen's iteration assumes the off behaviour
            // and the service is shared.
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        }
    }

    @Test
    public void failingTrackShowsItsErrorInTheTitleAndStops() {
        // Asset tracks fail while playing (onError), remote ones when their data source is set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every track fails 1 ms into playback, while the remote URL fails as soon as it is
            // set as a data source.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(1, 1, -1004);
            return info;
        });
        String remote = "http://localhost:8000/tracks/langgam_jawa.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote), new IOException("refused"));
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type).get();
            // Audio574837 uses row 0. The other screens look for the row whose location is the
            // failing remote URL.
            int row = 0;
            while (type != Audio574837.class && !remote.equals(item(screen, row).location)) {
                row++;
            }
            tap(screen, row);
            // 10 ms is enough to pass the error scheduled at 1 ms.
            idle(10);
            assertEquals(PlayerState.Stopped, service.getState());
            assertEquals("Unable to play " + title(screen, row), text(screen, R.id.track_title));
            assertPlaying(screen, false);
            assertTrue(notifications().isEmpty());
        }
    }

    /**
     * Rebuilding the paused screen must show the service's track, times and marked row. After
     * Play, stopping the screen for 500 ms and bringing it back shows it still playing at 1500 ms,
     * which the label shows as "0:01".
     */
    @Test
    public void comingBackShowsThePlayingTracksState() {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = open(type);
            tap(controller.get(), 1);
            idle(1000);
            click(controller.get(), R.id.pause);
            controller.recreate();
            host.run();
            Activity screen = controller.get();
            assertEquals(title(screen, 1), text(screen, R.id.track_title));
            assertEquals("0:01", text(screen, R.id.time_current));
            assertEquals("0:02", text(screen, R.id.time_total));
            assertPlaying(screen, false);
            assertMarked(screen, 1);

            click(screen, R.id.play);
            controller.pause().stop();
            idle(500);
            controller.restart().start().resume();
            host.run();
            assertEquals(title(screen, 1), text(screen, R.id.track_title));
            assertPlaying(screen, true);
            assertEquals("0:01", text(screen, R.id.time_current));
            assertMarked(screen, 1);
        }
    }

    /**
     * Tapping another row while paused starts it under 100 ms. After Stop, Play restarts the same
     * row from the beginning instead of its old position of about 1000 ms.
     */
    @Test
    public void playAnotherOrStoppedTrackStartsFromTheBeginning() {
        Activity screen = open(Audio574837.class).get();
        tap(screen, 0);
        idle(1000);
        click(screen, R.id.pause);
        tap(screen, 1);
        assertTrue(service.getCurrentPosition() < 100);
        idle(1000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        click(screen, R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
        assertTrue(service.getCurrentPosition() < 100);
        assertEquals(title(screen, 1), text(screen, R.id.track_title));
    }

    /**
     * The 300 ms preparation delay keeps the service in Preparing right after the tap, while the
     * screen already shows pause. A pause during preparation leaves it Paused at position 0 once
     * the 400 ms have passed.
     */
    @Test
    public void pauseWhilePreparingWaitsForPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 300));
        Activity screen = open(Audio574837.class).get();
        tap(screen, 0);
        assertEquals(PlayerState.Preparing, service.getState());
        assertPlaying(screen, true);
        click(screen, R.id.pause);
        idle(400);
        assertEquals(PlayerState.Paused, service.getState());
        assertEquals(0, service.getCurrentPosition());
        assertPlaying(screen, false);
        click(screen, R.id.play);
        assertEquals(PlayerState.Playing, service.getState());
    }

    /**
     * On a freshly built list, the first manual next lands on index 0. Previous from 0 fails in
     * the default mode and wraps to 2 under ALL_TRACKS. Under ONE_TRACK a track end stays put, a
     * manual next still moves on, and a manual next from index 2 fails and leaves the index at 2.
     */
    @Test
    public void previousAndNextFollowTheRepeatMode() {
        Playlist list = new Playlist.PlaylistExpander("id", "name")
                .setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"})
                .build();
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
    }

    /**
     * Returns the controller so that tests can drive the lifecycle. host.run delivers the service
     * intents started during setup.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> type) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        host.run();
        return controller;
    }

    /**
     * Lays the list out before clicking, so that the child exists, then delivers the intents the
     * click started.
     */
    private void tap(Activity screen, int row) {
        Host.rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Only moves the looper clock. Intents started during that time wait for the next host.run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The row here is an adapter position, not a child index.
     */
    private static AudioItem item(Activity screen, int row) {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static String title(Activity screen, int row) {
        return item(screen, row).title;
    }

    private static void assertPlaying(Activity screen, boolean playing) {
        // Play and pause must each be GONE, never INVISIBLE, while the other one shows.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** Only the given row is shown as the current one (activated, bold title). */
    private static void assertMarked(Activity screen, int row) {
        // Layout first, so that the rows exist to check.
        Host.rows(screen);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            TextView title = child.findViewById(R.id.row_title);
            String where = screen.getClass().getSimpleName() + " row " + i;
            assertEquals(where, i == row, child.isActivated());
            // A title with a null typeface counts as not bold.
            assertEquals(where, i == row, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
        }
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification notification() {
        List<Notification> shown = notifications();
        // Exactly one notification must be posted.
        assertEquals(1, shown.size());
        return shown.get(0);
    }
}
