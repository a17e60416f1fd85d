/*
 * Exercises the repeat and shuffle modes on three screens and on a bare Playlist. Each screen test
 * opens a screen through Host, changes a mode either from the options menu (choose) or by clicking
 * an indicator image, and then advances playback by tapping a row, pressing Next, or letting the
 * main looper clock pass the two-second track length that Host gives every data source (endTrack).
 * The current track is read as the playlist index inside AudioService. Host.run follows every
 * action so that service intents started by the screen are delivered before anything is asserted.
 * The last test drives Playlist's next and previous directly, with no screen or service.
 */
package com.welnora.nuk_project.campursarijawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Shuffle and repeat: the options submenus, the indicator buttons, what plays next, and the stored choices. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * Each screen test loops over these. Within one test the Host and its cached AudioService
     * carry over from one screen to the next, except where a test replaces the Host.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            List.of(Audio574837.class, Audio574844.class, Audio574851.class);

    private Host host;

    @Before
    public void setUp() throws Exception {
        // A fresh Host per test resets the LocalBroadcastManager singleton and builds a new
        // AudioService, which it binds for bindService.
        host = new Host();
    }


    /**
     * The prev button's colour filter serves as the "on" colour. Both indicators must start in
     * another colour.
     */
    @Test
    public void indicatorsCycleWithToastsAndTheSubmenusFollowOnEachScreen() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = host.open(screen);
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            int on = colorOf(activity.findViewById(R.id.prev));
            assertNotEquals(on, colorOf(repeat));
            assertIcon(screen + " repeat off", R.drawable.ic_repeat_black_24dp, repeat);
            assertChecked(activity, R.id.repeat_mode_off, R.id.shuffle_mode_off);

            // Index i describes the state after the (i+1)th click, so the cycle is single, all,
            // off. For example, after the first click the toast reads "Repeating the current
            // track", the icon is repeat-one and the colour is on.
            String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
            int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
            int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                    R.drawable.ic_repeat_black_24dp};
            for (int i = 0; i < 3; i++) {
                repeat.performClick();
                assertEquals(screen + " toast", toasts[i], ShadowToast.getTextOfLatestToast());
                assertIcon(screen + " icon " + i, icons[i], repeat);
                // Only single and all (i = 0 and 1) use the on colour. The third click returns to
                // off and its other colour.
                assertEquals(screen + " colour " + i, i < 2, colorOf(repeat) == on);
                assertChecked(activity, items[i], R.id.shuffle_mode_off);
            }

            // The repeat loop ended on off, so each shuffle check also expects repeat_mode_off to
            // be the checked repeat item.
            ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
            assertNotEquals(on, colorOf(shuffle));
            shuffle.performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(on, colorOf(shuffle));
            assertChecked(activity, R.id.repeat_mode_off, R.id.shuffle_mode_on);
            shuffle.performClick();
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertNotEquals(on, colorOf(shuffle));
            assertChecked(activity, R.id.repeat_mode_off, R.id.shuffle_mode_off);
        }
    }

    /**
     * Repeat one replays row 0 when the track ends, but Next still moves on to row 1. Under repeat
     * all the last row wraps to row 0, and under repeat off it stops the service.
     */
    @Test
    public void repeatChoicesDecideWhatPlaysAtATracksEndAndOnNextOnEachScreen() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = host.open(screen);
            AudioService service = host.service(AudioService.class);
            // Rows are counted after Host.rows lays the list out 4000 pixels tall. That count is
            // used as the list size.
            int last = rowCount(activity) - 1;

            choose(activity, R.id.repeat_mode_single);
            tapRow(activity, 0);
            assertEquals(screen + " plays row 0", 0, playing(service));
            endTrack();
            assertEquals(screen + " repeat one replays", 0, playing(service));
            assertTrue(service.isPlaying());
            activity.findViewById(R.id.next).performClick();
            host.run();
            assertEquals(screen + " Next skips on", 1, playing(service));

            choose(activity, R.id.repeat_mode_all);
            tapRow(activity, last);
            endTrack();
            assertEquals(screen + " repeat all wraps", 0, playing(service));
            assertTrue(service.isPlaying());

            choose(activity, R.id.repeat_mode_off);
            tapRow(activity, last);
            endTrack();
            assertEquals(screen + " repeat off stops", AudioService.PlayerState.Stopped, service.getState());
        }
    }

    /**
     * Repeat all keeps playback going past the end of a shuffled round. Ending tracks and pressing
     * Next alternate, so that both ways of advancing must respect the round.
     */
    @Test
    public void shufflePlaysEveryTrackOncePerRoundAndOffGoesBackToListOrderOnEachScreen() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = host.open(screen);
            AudioService service = host.service(AudioService.class);
            int size = rowCount(activity);
            choose(activity, R.id.repeat_mode_all);
            tapRow(activity, 0);
            activity.findViewById(R.id.indicator_shuffle).performClick();
            for (int round = 0; round < 2; round++) {
                HashSet<Integer> played = new HashSet<>();
                for (int i = 0; i < size; i++) {
                    // The index is recorded before advancing, so round 0 starts its set with row
                    // 0.
                    played.add(playing(service));
                    if (i % 2 == 0) {
                        endTrack();
                    } else {
                        activity.findViewById(R.id.next).performClick();
                        host.run();
                    }
                }
                assertEquals(screen + " round " + round, size, played.size());
            }

            // Once shuffle is off, each track end moves one step in list order and wraps under
            // repeat all. For example, with size 3 and from 2 the expected indexes are 0, 1, 2.
            choose(activity, R.id.shuffle_mode_off);
            int from = playing(service);
            for (int i = 1; i <= size; i++) {
                endTrack();
                assertEquals(screen + " list order", (from + i) % size, playing(service));
            }
        }
    }

    /**
     * The reopened screen runs under a new Host with a new AudioService. The expected menu checks,
     * repeat-one icon, "on" shuffle colour and repeat-one replay therefore cannot come from the
     * first service object.
     */
    @Test
    public void choicesSurviveClosingAndReopeningEachScreen() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> closing = Robolectric.buildActivity(screen).setup();
            host.run();
            choose(closing.get(), R.id.repeat_mode_single);
            choose(closing.get(), R.id.shuffle_mode_on);
            // Running the full teardown, followed by host.run, delivers any intents the screen
            // starts while closing.
            closing.pause().stop().destroy();
            host.run();

            host = new Host();
            Activity reopened = host.open(screen);
            assertChecked(reopened, R.id.repeat_mode_single, R.id.shuffle_mode_on);
            assertIcon(screen + " repeat one", R.drawable.ic_repeat_one_black_24dp,
                    reopened.findViewById(R.id.indicator_repeat));
            assertEquals(colorOf(reopened.findViewById(R.id.prev)), colorOf(reopened.findViewById(R.id.indicator_shuffle)));
            AudioService service = host.service(AudioService.class);
            tapRow(reopened, 1);
            endTrack();
            assertEquals(screen + " still repeats one", 1, playing(service));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        }
    }

    /**
     * For each starting row the shuffled round has to begin with that row and play every track
     * exactly once before playback stops. The size bound ends the loop after size + 1 entries if
     * playback never stops.
     */
    @Test
    public void aTappedRowStartsAShuffledRoundThatPlaysEveryTrackOnce() {
        Activity activity = host.open(Audio574851.class);
        AudioService service = host.service(AudioService.class);
        int size = rowCount(activity);
        choose(activity, R.id.shuffle_mode_on);
        for (int row = 0; row < size; row++) {
            tapRow(activity, row);
            List<Integer> played = new ArrayList<>();
            while (service.isPlaying() && played.size() <= size) {
                played.add(playing(service));
                endTrack();
            }
            assertEquals("from row " + row + ": " + played, size, new HashSet<>(played).size());
            assertEquals(row, (int) played.get(0));
        }
    }

    /**
     * Builds a three-track list of assets, turns shuffle on from index 1 and collects the shuffled
     * order until next reports that it cannot move.
     */
    @Test
    public void previousAndNextFollowTheShuffledOrderAndTheRepeatMode() {
        Playlist list = new Playlist.PlaylistExpander("id", "name").setTracks(new String[] {"a", "b", "c"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        List<Integer> order = new ArrayList<>(List.of(1));
        while (list.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            order.add(list.getCurrentIndex());
        }
        assertEquals(order.toString(), 3, new HashSet<>(order).size());
        // Two previous calls walk back to the round's first index, 1, and a third call at the
        // round's start reports false.
        assertTrue(list.previous());
        assertTrue(list.previous());
        assertFalse(list.previous());
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous from the round's start wraps to the last index of the
        // shuffled order.
        assertTrue(list.previous());
        assertEquals(order.get(2), (Integer) list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a track end stays on the same index, but a manual next from the end of
        // the round reports false.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(order.get(2), (Integer) list.getCurrentIndex());
        assertFalse(list.next(Playlist.AdvanceReason.MANUAL));

        // In list order with repeat off, previous from index 0 fails and a manual next goes to
        // index 1.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    /**
     * The item comes from a freshly inflated menu. host.run then delivers whatever service intents
     * the selection started.
     */
    private void choose(Activity activity, int itemId) {
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
        host.run();
    }

    /**
     * The PopupMenu only supplies an empty Menu anchored to the screen. The screen inflates it,
     * and onPrepareOptionsMenu sets the items, so the checks reflect the state at the time of the
     * call.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.music_controls)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Exactly the two given items must be checked and the other three unchecked. Each failure is
     * labelled with the resource entry name.
     */
    private static void assertChecked(Activity activity, int repeatItem, int shuffleItem) {
        Menu menu = menu(activity);
        for (int id : new int[] {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all,
                R.id.shuffle_mode_off, R.id.shuffle_mode_on}) {
            assertEquals(activity.getResources().getResourceEntryName(id),
                    id == repeatItem || id == shuffleItem, menu.findItem(id).isChecked());
        }
    }

    private static void assertIcon(String what, int drawable, ImageView view) {
        // Compares the drawable resource id that the shadow recorded when the drawable was
        // created.
        assertEquals(what, drawable, shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    private static int colorOf(ImageView view) {
        // Expects the indicator's filter to be a PorterDuffColorFilter. Any other filter makes the
        // cast throw and fails the test.
        return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
    }

    private static int rowCount(Activity activity) {
        return Host.rows(activity).size();
    }

    /**
     * Host.rows measures and lays out the list first, so that the child views exist. The row
     * number is a child position among the laid-out views.
     */
    private void tapRow(Activity activity, int row) {
        Host.rows(activity);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.getChildAt(row).performClick();
        host.run();
    }

    /** Lets the playing two-second track run to its end. */
    private void endTrack() {
        // 2100 ms runs 100 ms past the 2000 ms duration that Host's media info provider gives
        // every track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
    }

    private static int playing(AudioService service) {
        return service.getPlaylist().getCurrentIndex();
    }
}
