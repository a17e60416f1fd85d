/*
 * For each of the three screens this test drives Share two ways: from the options menu and from a
 * row's context menu. It reads what was shared from the ACTION_SEND intent the activity starts.
 * The tests cover the text before playback, while playing and after stop, how album, artist and
 * year are joined, and the toasts for an unreadable row or an absent list. Every assertion message
 * starts with the screen's class name, so a failure names its screen.
 */
package com.welnora.nuk_project.campursarijawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

/**
 * The options menu's Share and the row menu's Share on each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /** Each screen and its first row: title, and the location shared after it for a remote track. */
    private static final List<String[]> SCREENS = List.of(
            new String[] {"Audio574837", "Campursari Pagi", ""},
            new String[] {"Audio574844", "Langgam Jawa", " http://localhost:8000/tracks/langgam_jawa.mp3"},
            new String[] {"Audio574851", "gending malam", " http://localhost:8000/tracks/gending_malam.mp3"});
    /**
     * Expected from the options menu when nothing has played and no row is current. This holds on
     * every screen and on a screen still waiting for its list.
     */
    private static final String NO_TRACK = "Listening to Campursari Jawa";

    private Host host;

    @Before
    public void setUp() throws IOException {
        // A fresh Host per test, so no service or screen state carries over between tests.
        host = new Host();
    }


    @Test
    public void bothShareEntriesSendNoTrackPlayingAndSelectedTrack() throws Exception {
        for (String[] screen : SCREENS) {
            Activity activity = open(screen[0]);
            String title = screen[1];
            String location = screen[2];
            // The adapter's item is edited in place; the expected texts show that the row menu's
            // Share reads these same fields.
            AudioItem first = row(activity, 0);
            first.album = "Album";
            first.artist = "Artist";
            first.year = "1999";
            String rowText = "Listening to " + title + " (Album, Artist, 1999)" + location;

            // Rows exist but none has been played, so the options menu still falls back to the
            // generic text.
            assertEquals(screen[0], NO_TRACK, shareFromOptionsMenu(activity));
            assertEquals(screen[0], rowText, shareFromRowMenu(activity, 0));

            // Playing: the menu takes the service's now-playing text (the title), the row its own.
            ((AudioListAdapter.RowClickListener) activity).onRowClick(0);
            // host.run() comes between each command and the service-state assertion that follows
            // it.
            host.run();
            assertTrue(screen[0], host.service(AudioService.class).isPlaying());
            // The playing text has the title and location but no tag parentheses, unlike the row
            // text.
            assertEquals(screen[0], "Listening to " + title + location, shareFromOptionsMenu(activity));
            assertEquals(screen[0], rowText, shareFromRowMenu(activity, 0));

            // Stopped: the menu takes the screen's current row.
            activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
            host.run();
            assertTrue(screen[0], host.service(AudioService.class).isStopped());
            // After stop the options menu gives the same full text as the row menu.
            assertEquals(screen[0], rowText, shareFromOptionsMenu(activity));
            assertEquals(screen[0], rowText, shareFromRowMenu(activity, 0));
        }
    }

    @Test
    public void sharedTextJoinsThePresentTagsInOrder() throws Exception {
        // Columns are album, artist, year and the expected suffix. Present tags are joined with ",
        // " in that order inside parentheses, e.g. {null, null, "1999"} gives " (1999)".
        String[][] cases = {
                {null, "Artist", "1999", " (Artist, 1999)"},
                {"Album", null, "1999", " (Album, 1999)"},
                {"Album", "Artist", null, " (Album, Artist)"},
                {null, null, "1999", " (1999)"}};
        for (String[] screen : SCREENS) {
            Activity activity = open(screen[0]);
            AudioItem first = row(activity, 0);
            for (String[] tags : cases) {
                first.album = tags[0];
                first.artist = tags[1];
                first.year = tags[2];
                assertEquals(screen[0], "Listening to " + screen[1] + tags[3] + screen[2],
                        shareFromRowMenu(activity, 0));
            }
            // Without a title the location alone is shared.
            first.title = "";
            // The expected text uses the item's own location field, not screen[2], which holds a
            // leading space.
            assertEquals(screen[0], "Listening to " + first.location, shareFromRowMenu(activity, 0));
        }
    }

    @Test
    public void unreadableRowAndMissingListShowToasts() throws Exception {
        for (String[] screen : SCREENS) {
            Activity activity = open(screen[0]);
            // A position equal to the row count is one past the last row. No intent is started, so
            // null is returned and a toast is expected instead.
            assertNull(screen[0], shareFromRow(activity, Host.rows(activity).size()));
            assertEquals(screen[0], "Could not read the selected track", ShadowToast.getTextOfLatestToast());
        }
        // Audio574851 has no list until its playlist manager answers.
        Activity waiting = Robolectric.buildActivity(Audio574851.class).setup().get();
        assertNull(shareFromRow(waiting, 0));
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        // With no list, the options menu still shares the generic text.
        assertEquals(NO_TRACK, shareFromOptionsMenu(waiting));
    }

    private Activity open(String screen) throws ClassNotFoundException {
        // Resolves the simple class name inside this test's package. asSubclass throws if the
        // class is not an Activity.
        return host.open(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
    }

    private static AudioItem row(Activity activity, int position) {
        // Casts the recycler's adapter to AudioListAdapter; the item returned is the one the tests
        // edit.
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Chooses Share in the screen's options menu; the text it sends. */
    private static String shareFromOptionsMenu(Activity activity) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        return sentText(activity);
    }

    /** Long-presses the row and chooses Share in the menu it builds; the text it sends. */
    private static String shareFromRowMenu(Activity activity, int position) {
        // Called before getChildAt; its result is discarded.
        Host.rows(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        // The row menu marks Share by its group id and carries the row position as the item id,
        // which is checked before selecting.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == Audio574837.CONTEXT_MENU_COMMAND_SHARE) {
                assertEquals(position, item.getItemId());
                activity.onContextItemSelected(item);
                return sentText(activity);
            }
        }
        // Reached when the built menu has no item in the Share group.
        throw new AssertionError("no Share in the row menu");
    }

    /** Chooses the row menu's Share command for a position no menu offers; the text it sends. */
    private static String shareFromRow(Activity activity, int position) {
        // A hand-made item with the Share group and the given position as id, so positions that no
        // row's menu would offer can be sent.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(Audio574837.CONTEXT_MENU_COMMAND_SHARE);
        activity.onContextItemSelected(item);
        return sentText(activity);
    }

    private static String sentText(Activity activity) {
        // getNextStartedActivity consumes the intent, so each share call sees only its own. It
        // gives null when nothing was started.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        if (sent == null) {
            return null;
        }
        // Every share must be a plain-text ACTION_SEND; the shared text is its EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
