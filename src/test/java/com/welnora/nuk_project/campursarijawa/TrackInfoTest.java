/*
 * Tests the row menu's "Track info" on three screens: long-press a row, pick the item, see a
 * progress dialog, run the lookup, then read the info dialog. Lookup tasks are queued in a list
 * instead of running. work() runs them on the test thread, so tests decide when they finish and
 * can count them. setUp seeds the shadow metadata retriever for one asset and one URL.
 * ManagedDialogs sends showDialog and removeDialog to Activity's real code so dialogs survive a
 * recreate. A last test checks StreamMetadata.parse directly.
 */
package com.welnora.nuk_project.campursarijawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Track info: long-press a row, "Track info", the progress dialog, the lookup, the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (an instrumented package of no classes), so that the dialog shadow is the one of every activity.
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.welnora.nuk_project.campursarijawa.trackinfo")
public class TrackInfoTest {
    /**
     * Index order matters: it picks each screen's row of expectations in the first test and
     * numbers the playlist name built in open.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio574837.class, Audio574844.class, Audio574851.class);
    /**
     * Expected text for the seeded asset: labels and values alternate, joined with " | ", with the
     * title first and no label.
     */
    private static final String ASSET = "Campursari Pagi | Artist | Gamelan Desa | Album | Lagu Pagi | Year | 2024"
            + " | Description | A morning tune";
    /**
     * Regex fragment, not literal text. Pipes and parentheses are escaped, and every count is \d+
     * so any listener numbers match.
     */
    private static final String STATUS = " \\| Stream \\| Online\nListeners: \\d+ \\(\\d+ unique\\)\nPeak listeners: \\d+"
            + "\nMaximum listeners: \\d+\nBitrate: \\d+ kbps \\| Description \\| ";
    /**
     * Expected for TRACKS[0]: only the item's title and description, since its status page yields
     * no metadata.
     */
    private static final String BAD = "Bad radio | Description | Its status page has no metadata";
    /** Tracks (file, title, description, type) a test hands to a screen as its list. */
    private static final String[][] TRACKS = {
            {"http://localhost:8000/bad/stream", "Bad radio", "Its status page has no metadata", "stream"},
            {"audio/campursari_pagi.mp3", "Pagi", "A morning tune", "asset"},
            {"audio/missing.mp3", "Missing", "Line\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine"
                    + "\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nLine\nEnd", "asset"}};

    /**
     * FIFO of pending lookups; its size shows whether a lookup was queued.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Every opened controller, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Lookups queue here and run on this thread when a test lets them (work()).
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        host = new Host();
        // The retriever answers for an asset descriptor by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("audio/campursari_pagi.mp3")) {
            // Reads the asset's start offset to build the same key the transform will produce when
            // the screen opens it.
            tags("asset@" + asset.getStartOffset(), "Campursari Pagi", "Gamelan Desa", "Lagu Pagi", "2024");
        }
        // Tags for this URL, keyed by the URL itself.
        tags("http://localhost:8000/tracks/langgam_jawa.mp3", "Langgam Jawa", "Radio Desa", "Langgam", "2023");
    }

    @After
    public void tearDown() {
        screens.forEach(screen -> screen.pause().stop().destroy());
        // Clears the descriptor transform and seeded data so later tests start without them.
        DataSource.reset();
    }

    @Test
    public void showsTheInfoOfEachKindOfTrackOnEachScreen() {
        String asset = Pattern.quote(ASSET);
        String url = Pattern.quote("Langgam Jawa | Artist | Radio Desa | Album | Langgam | Year | 2023 | Description | ");
        // One array per screen, indexed like SCREENS. Each entry is a regex for that row, and null
        // skips the row.
        String[][] rows = {
                {asset},
                {url + "A track to download", "Radio Campursari\n\ngending malam" + STATUS + "The live stream"},
                {null, url + "The radio's tracks and stream", "Live radio\n\ngending malam" + STATUS + "The radio's tracks and stream",
                        asset}};
        // For example, Audio574844 row 1 must match "Radio Campursari", a blank line, "gending
        // malam", the STATUS fragment and "The live stream".
        for (int s = 0; s < SCREENS.size(); s++) {
            Activity screen = open(SCREENS.get(s), null).get();
            for (int row = 0; row < rows[s].length; row++) {
                if (rows[s][row] == null) {
                    continue;
                }
                trackInfo(screen, row);
                // The progress dialog is up before work(), because lookups wait in the queue until
                // then.
                assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
                assertTrue(ShadowDialog.getLatestDialog().isShowing());
                work();
                String shown = shown();
                assertTrue(SCREENS.get(s).getSimpleName() + " row " + row + ": " + shown, shown.matches(rows[s][row]));
                close();
            }
        }
    }

    @Test
    public void badStatusPageIsRememberedAndAnAssetThatCannotBeOpenedShowsItsItem() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, TRACKS).get();
            trackInfo(screen, 0);
            // The first ask queues exactly one lookup.
            assertEquals(type.getSimpleName(), 1, background.size());
            work();
            assertEquals(BAD, shown());
            close();
            trackInfo(screen, 0);
            // The second ask queues nothing, yet the same text still appears after work().
            assertTrue("asked again", background.isEmpty());
            work();
            assertEquals(BAD, shown());
            close();
            trackInfo(screen, 2);
            work();
            // An asset that cannot be read shows the item's own title and description.
            assertEquals(type.getSimpleName(), "Missing | Description | " + TRACKS[2][2], shown());
            close();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = open(type, null).get();
            trackInfo(screen, 0);
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            // Idles the main looper so the cancel is handled before the queued lookup runs.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(progress.isShowing());
            work();
            // The latest dialog is still the cancelled progress one, so running the lookup showed
            // no info dialog.
            assertTrue(type.getSimpleName(), ShadowDialog.getLatestDialog() == progress);
        }
    }

    @Test
    public void dialogAndLookupSurviveARotation() {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller = open(type, TRACKS);
            trackInfo(controller.get(), 0);
            work();
            close();
            // A lookup under way is asked again by the new screen.
            trackInfo(controller.get(), 1);
            // Recreated while row 1's lookup is still queued.
            controller.recreate();
            host.run();
            assertTrue(type.getSimpleName(), ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            work();
            // Row 1 of TRACKS is the seeded asset, so its full tag text is expected.
            assertEquals(ASSET, shown());
            close();
            // The info dialog keeps its text and scroll position.
            trackInfo(controller.get(), 2);
            work();
            String text = shown();
            // The long description of row 2 makes the text tall enough to scroll.
            ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            scroll.scrollTo(0, 40);
            controller.recreate();
            work();
            assertEquals(text, shown());
            // Looked up again, because after recreate the dialog on screen is a new one.
            scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            assertEquals(40, scroll.getScrollY());
            close();
            // The failed status page stays remembered.
            trackInfo(controller.get(), 0);
            // The failed status page from the first ask still queues no lookup after two
            // recreates.
            assertTrue(background.isEmpty());
            work();
            assertEquals(BAD, shown());
        }
    }

    @Test
    public void readsTheStatusLineOfAStatusPage() {
        // Fields in order: current, status, peak, max, unique, bitrate, then the title. The title
        // keeps its inner comma and loses the trailing space, and the BODY tag matches in any
        // case.
        StreamMetadata metadata = StreamMetadata.parse("<html><BODY>5,1,9,32,4,128,Song, with a comma </body></html>");
        assertEquals(Arrays.asList(5, 1, 9, 32, 4, 128, "Song, with a comma"), Arrays.asList(metadata.currentListeners,
                metadata.status, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
                metadata.bitrate, metadata.getSongTitle()));
        // A body without the comma fields gives null, as does text without a body.
        assertNull(StreamMetadata.parse("<html><body>No stream information here.</body></html>"));
        assertNull(StreamMetadata.parse("1,2,3"));
    }

    /**
     * Seeds title, artist, album and year for one data source in the shadow retriever.
     */
    private static void tags(String source, String title, String artist, String album, String year) {
        DataSource dataSource = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /**
     * Opens the screen; with tracks, they are its list, handed over as the app does: Audio574837 and Audio574844
     * take the service's copy of their list when they bind, Audio574851 loads its saved list through its manager.
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> type, String[][] tracks) {
        if (tracks != null) {
            // Turns track rows into the four columns setTracks takes. The 3x4 TRACKS gives 4x3,
            // e.g. columns[1] = {"Bad radio", "Pagi", "Missing"}.
            String[][] columns = new String[4][tracks.length];
            for (int i = 0; i < tracks.length; i++) {
                for (int k = 0; k < 4; k++) {
                    columns[k][i] = tracks[i][k];
                }
            }
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                    type.getSimpleName() + "/playlist_" + SCREENS.indexOf(type), null);
            Playlist list = expander.setTracks(columns[0], columns[1], columns[2], columns[3]).build();
            // Audio574851 gets its list from a saved file. The other two screens get it from the
            // service.
            if (type == Audio574851.class) {
                try {
                    new Playlist.PlaylistLoader(list).save(host.app, "Audio574851_playlist.json");
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                host.service(AudioService.class).setPlaylist(list);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        screens.add(controller);
        // Lets opening work finish, so the screen has its list when the test starts.
        work();
        return controller;
    }

    /** Long-presses the row and chooses "Track info" in its context menu. */
    private static void trackInfo(Activity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Called before asking the recycler for a row's view holder.
        Host.rows(screen);
        assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The row menu appears as a dialog only after the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the item by its title string, not its position.
            if (((MenuItem) items.getItem(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no Track info in the row menu");
    }

    /** Runs the queued background work on this thread and delivers what follows, until nothing is left. */
    private void work() {
        // Each task runs, then host.run() delivers its result. Tasks queued meanwhile run too,
        // until the queue is empty.
        host.run();
        while (!background.isEmpty()) {
            background.remove(0).run();
            host.run();
        }
    }

    /** The texts of the info dialog on screen, joined with " | ". */
    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog must be showing and must not be the progress dialog.
        assertTrue(dialog.isShowing());
        assertFalse(dialog instanceof ProgressDialog);
        return Host.texts(dialog.findViewById(R.id.scrollview));
    }

    /** Closes the info dialog with OK. */
    private static void close() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dismissal is handled before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's ShadowActivity keeps dialogs of its own: showDialog prepares a dialog only when it creates it,
     * removeDialog leaves it on screen, and no dialog is saved or restored with the activity. Activity's own managed
     * dialogs run instead, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The reflector's @Direct calls Activity's own showDialog, bypassing ShadowActivity's
            // dialog handling.
            return reflector(Managed.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Managed.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Managed {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
