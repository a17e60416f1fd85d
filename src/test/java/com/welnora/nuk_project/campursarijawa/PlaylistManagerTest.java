/*
 * Robolectric tests that drive the three playlist manager services with intents and check three
 * outputs: the local broadcasts each one sends, the STATUS string it leaves in its own shared
 * preferences, and the JSON file it writes to app storage. A Manager record ties each service
 * class to the setter and getter of its static playlist, so the same loops run over all three, and
 * SCREEN is the one that Audio574851 drives. Requests go through host.deliver, and the main looper
 * is then idled so that broadcasts arrive before the status is read. DeadRadio routes the app's
 * HTTP to a local socket that never answers, which makes fetching fail or hang on demand.
 */
package com.welnora.nuk_project.campursarijawa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Expandable playlists: Audio574851 loads, expands and saves its list through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends in a dot so that class and action names can be appended directly.
     */
    private static final String PACKAGE = "com.welnora.nuk_project.campursarijawa.";
    /**
     * Extra keys use this one prefix for every manager, while actions, broadcasts and preferences
     * use the prefix of each manager.
     */
    private static final String PE = PACKAGE + "PlaylistManager.extra.";
    /**
     * Row texts as Host.rows gives them after expansion, in screen order; the tests compare the
     * whole list, so any change in order, title or description fails them.
     */
    private static final List<String> EXPANDED_ROWS = asList("gending malam | The radio's tracks and stream",
            "langgam jawa | The radio's tracks and stream", "Live radio | The radio's tracks and stream",
            "Campursari Pagi | A morning tune");

    /** A manager and its static playlist slot, under the names its own copy gives them. */
    private record Manager(Class<? extends Service> type, Consumer<Playlist> setPlaylist, Supplier<Playlist> playlist) {
        /**
         * The underscore becomes a dot, so Audio574851_PlaylistManager gives the prefix
         * "com.welnora.nuk_project.campursarijawa.Audio574851.PlaylistManager."; status strips the
         * trailing dot to get the preferences name.
         */
        String prefix() {
            return PACKAGE + type.getSimpleName().replace('_', '.') + ".";
        }
    }

    /**
     * The order matters, since SCREEN takes index 2; each manager names its static playlist slot
     * differently, hence the method references.
     */
    private static final List<Manager> MANAGERS = asList(
            new Manager(Audio574837_PlaylistManager.class, Audio574837_PlaylistManager::setCurrentPlaylist,
                    Audio574837_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio574844_PlaylistManager.class, Audio574844_PlaylistManager::setLastPlaylist,
                    Audio574844_PlaylistManager::getLastPlaylist),
            new Manager(Audio574851_PlaylistManager.class, Audio574851_PlaylistManager::setSharedPlaylist,
                    Audio574851_PlaylistManager::getSharedPlaylist));

    private static final Manager SCREEN = MANAGERS.get(2);

    private Host host;

    /**
     * A new Host for each test, so services and screens from one test do not carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        host = new Host();
    }


    /**
     * The first start finds no file (NOT_FOUND), so the list is expanded and saved; later loads
     * must come from that file, with DeadRadio in place to catch any network use.
     */
    @Test
    public void firstStartExpandsAndLaterStartsLoadTheSavedFileWithoutFetching() throws Exception {
        List<String> heard = listen(SCREEN);
        ActivityController<Audio574851> screen = open();
        assertEquals(EXPANDED_ROWS, Host.rows(screen.get()));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        heard.clear();

        try (DeadRadio dead = new DeadRadio(false)) {
            // Stopping the screen makes its manager write the list, which leaves the status SAVED.
            screen.pause().stop(); // saves
            host.run();
            assertEquals("SAVED", status(SCREEN));
            screen.restart().resume(); // reloads what it saved
            host.run();
            assertEquals(EXPANDED_ROWS, Host.rows(screen.get()));
            screen.pause().stop().destroy();
            host.run();
            screen = open(); // the next start
            assertEquals(EXPANDED_ROWS, Host.rows(screen.get()));
            // The exact broadcasts in order across the stop, the restart and the new start; an
            // extra or missing save or load fails the test.
            assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED", "PLAYLIST_SAVED",
                    "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
            // No connection reached the dead proxy, so every load came from the saved file.
            assertEquals(0, dead.tries.get());
        }
        screen.pause().stop().destroy();
    }

    /**
     * Refresh shows progress through the expanded action view of the menu item and hides it once
     * the manager reports, whether it succeeded or failed.
     */
    @Test
    public void refreshExpandsAgainWithProgressUntilTheResultOrError() throws Exception {
        List<String> heard = listen(SCREEN);
        ActivityController<Audio574851> screen = open();
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        heard.clear();

        assertTrue(screen.get().onOptionsItemSelected(refresh));
        // The action view stays expanded while the expansion is still queued and collapses only
        // after host.run lets the manager finish.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED_ROWS, Host.rows(screen.get()));
        heard.clear();

        // With the proxy dropping every connection, the second refresh cannot fetch; tries above
        // zero shows that it did reach the network.
        try (DeadRadio dead = new DeadRadio(false)) {
            screen.get().onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.run();
            assertTrue(dead.tries.get() > 0);
        }
        // After the error the progress ends, only an ERROR broadcast is sent, and the rows from
        // the earlier expansion stay on screen.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(asList("ERROR ERROR_EXPANDING"), heard);
        assertEquals("ERROR_EXPANDING", status(SCREEN));
        assertEquals(EXPANDED_ROWS, Host.rows(screen.get()));
        screen.pause().stop().destroy();
    }

    /**
     * The status sequence for each manager: a load before any file exists gives NOT_FOUND, an
     * expansion with saving gives SAVED, a reload gives FRESH (broadcast as PLAYLIST_LOADED), and
     * an explicit save gives SAVED again.
     */
    @Test
    public void eachManagerLoadsExpandsAndSavesWithItsStatusesAndBroadcasts() throws Exception {
        for (Manager manager : MANAGERS) {
            List<String> heard = listen(manager);
            String file = manager.type().getSimpleName() + ".json";
            List<String> statuses = new ArrayList<>();
            statuses.add(send(manager, load(manager, file)));
            manager.setPlaylist().accept(template());
            statuses.add(send(manager, expand(manager, file)));
            Playlist expanded = manager.playlist().get();
            // The timestamp that the expansion wrote, kept to compare after the later save.
            long built = json(file).getLong("timestamp");
            statuses.add(send(manager, load(manager, file)));
            // The load builds a new Playlist object whose contents equal the expanded one.
            assertTrue(manager.playlist().get() != expanded && manager.playlist().get().contentEquals(expanded));
            statuses.add(send(manager, save(manager, file)));
            String name = manager.type().getSimpleName();
            assertEquals(name, asList("NOT_FOUND", "SAVED", "FRESH", "SAVED"), statuses);
            assertEquals(name, asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                    "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
            // Item 2 (the "Live radio" row) must be typed as a live stream and item 0 must not.
            assertTrue(name, expanded.getItem(2).type.isLiveStream() && !expanded.getItem(0).type.isLiveStream());
            // The explicit save writes the same timestamp that the expansion recorded, not the
            // time of the save.
            assertEquals(name, built, json(file).getLong("timestamp"));
        }
    }

    /**
     * Uses file timestamps, bad JSON and unwritable targets to produce STALE, ERROR_LOADING and
     * ERROR_SAVING; the expected broadcasts show that a max age of 0 loads a file that is two days
     * old.
     */
    @Test
    public void staleUnreadableAndUnsavableFilesGiveTheirStatuses() throws Exception {
        // A directory named folder.json, so saving to that name cannot open a file.
        assertTrue(new File(host.app.getFilesDir(), "folder.json").mkdirs());
        for (Manager manager : MANAGERS) {
            List<String> heard = listen(manager);
            String file = manager.type().getSimpleName() + ".json";
            manager.setPlaylist().accept(template());
            send(manager, expand(manager, file));
            heard.clear();
            // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
            long day = 24 * 60 * 60 * 1000L;
            // A file two days old, loaded with a one-day limit, must be refused as STALE.
            write(file, json(file).put("timestamp", System.currentTimeMillis() - 2 * day));
            send(manager, load(manager, file).putExtra(PE + "MAX_AGE_MILLISECS", day));
            send(manager, load(manager, file).putExtra(PE + "MAX_AGE_MILLISECS", 0L));
            // A timestamp one minute in the future, loaded with a one-day limit, is also STALE.
            write(file, json(file).put("timestamp", System.currentTimeMillis() + 60000));
            send(manager, load(manager, file).putExtra(PE + "MAX_AGE_MILLISECS", day));
            // "items" is a number here, so the file parses as JSON but cannot be read as a
            // playlist, which gives ERROR_LOADING.
            write(file, "{\"items\": 7}");
            send(manager, load(manager, file));
            assertEquals("ERROR_LOADING", status(manager));
            // Both saves fail with ERROR_SAVING: an empty file name and the folder.json directory.
            send(manager, save(manager, ""));
            send(manager, save(manager, "folder.json"));
            assertEquals("ERROR_SAVING", status(manager));
            assertEquals(manager.type().getSimpleName(), asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                    "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                    "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), heard);
        }
    }

    /**
     * Covers cancelling before any work starts and cancelling while an expansion waits on the
     * network; either way the playlist object and storage stay unchanged.
     */
    @Test
    public void cancelEndsALoadOrExpansionUnderWay() throws Exception {
        for (Manager manager : MANAGERS) {
            List<String> heard = listen(manager);
            Playlist before = template();
            manager.setPlaylist().accept(before);
            // The cancel reaches the worker before the list is fetched: each request ends cancelled, once.
            host.service(manager.type()).onStartCommand(action(manager, "CANCEL"), 0, 1);
            // Both of these requests arrive after the CANCEL, and each ends as CANCELLED.
            send(manager, load(manager, "x.json"));
            send(manager, expand(manager, "x.json"));
            assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);

            // A fresh manager (stopSelf ended the cancelled one) cancelled while it waits for the M3U.
            Host fresh = new Host();
            heard = listen(manager);
            Service service = fresh.service(manager.type());
            // The hold mode keeps the connection open without replying, so the expansion blocks
            // while reading the M3U.
            try (DeadRadio dead = new DeadRadio(true)) {
                // The delivery runs on its own thread because it blocks until the cancel arrives.
                Thread worker = new Thread(() -> fresh.deliver(expand(manager, "x.json")));
                worker.start();
                // Waits until the request bytes have reached the socket, so the cancel lands while
                // the fetch is under way.
                assertTrue(dead.requested.await(10, TimeUnit.SECONDS));
                service.onStartCommand(action(manager, "CANCEL"), 0, 1);
                worker.join(10000);
                // The worker must end within ten seconds, which shows that the cancel freed the
                // blocked fetch.
                assertFalse(worker.isAlive());
            }
            // The broadcasts are queued on the main looper and only reach the receiver once it is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard);
            assertEquals("CANCELLED_EXPANDING", status(manager));
            // The same object stays in the slot, and no file was written even though
            // SAVE_AFTER_EXPANDING was set.
            assertTrue(manager.playlist().get() == before);
            assertFalse(host.app.getFileStreamPath("x.json").exists());
        }
    }

    private ActivityController<Audio574851> open() {
        // setup() carries the activity through create, start and resume; host.run then runs the
        // manager work the screen started.
        ActivityController<Audio574851> controller = Robolectric.buildActivity(Audio574851.class).setup();
        host.run();
        return controller;
    }

    /**
     * Records each broadcast as the last segment of its action, followed by its STATUS extra if
     * there is one, for example "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private List<String> listen(Manager manager) {
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(manager.prefix() + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT only match with it added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PE + "STATUS");
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    private Intent action(Manager manager, String name) {
        // An explicit intent: the action under the manager's prefix and the manager class as its
        // component.
        return new Intent(manager.prefix() + "action." + name, null, host.app, manager.type());
    }

    private Intent load(Manager manager, String file) {
        return action(manager, "LOAD").putExtra(PE + "FILENAME", file);
    }

    private Intent save(Manager manager, String file) {
        return action(manager, "SAVE").putExtra(PE + "FILENAME", file);
    }

    private Intent expand(Manager manager, String file) {
        // Every manager expands from Audio574851's resource arrays; SAVE_AFTER_EXPANDING also
        // writes the result under FILENAME, so the status after expanding is SAVED.
        return action(manager, "EXPAND").putExtra(PE + "FILES_RES_ID", R.array.Audio574851_track_files)
                .putExtra(PE + "TITLES_RES_ID", R.array.Audio574851_track_titles)
                .putExtra(PE + "DESCRIPTIONS_RES_ID", R.array.Audio574851_track_descriptions)
                .putExtra(PE + "TRACK_TYPES_RES_ID", R.array.Audio574851_track_types)
                .putExtra(PE + "FILENAME", file).putExtra(PE + "SAVE_AFTER_EXPANDING", true);
    }

    /** Delivers the request, lets its broadcasts arrive and gives the status it left. */
    private String send(Manager manager, Intent intent) {
        // send then idles the main looper so that queued broadcasts are delivered before the
        // status is read.
        host.deliver(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return status(manager);
    }

    private String status(Manager manager) {
        String prefix = manager.prefix();
        // The preferences name is the prefix without its final dot; the result is null if the
        // manager never wrote a status.
        return host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /** The unexpanded list a screen hands its manager before EXPAND. */
    private Playlist template() {
        // Only the identifier is set, so the built list is the unexpanded one that EXPAND fills
        // in.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.identifier = "test/playlist";
        return expander.build();
    }

    private JSONObject json(String file) throws Exception {
        // Reads the manager's saved file from the app files directory as UTF-8 JSON.
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(file).toPath()), UTF_8));
    }

    private void write(String file, Object json) throws IOException {
        // Overwrites the saved file with the text of json, which can be a JSONObject or a raw
        // string.
        Files.write(host.app.getFileStreamPath(file).toPath(), json.toString().getBytes(UTF_8));
    }

    /** Proxies the app's HTTP to a port that never answers (the radio as if down); counts tries, drops or holds them. */
    private static final class DeadRadio implements AutoCloseable {
        /**
         * Counts accepted connections, that is, each HTTP attempt the app made.
         */
        final AtomicInteger tries = new AtomicInteger();
        /**
         * Released once a held connection has received its first request byte.
         */
        final CountDownLatch requested = new CountDownLatch(1);
        /**
         * Port 0 lets the system choose a free port, which is then published as the proxy port.
         */
        private final ServerSocket server = new ServerSocket(0);

        DeadRadio(boolean hold) throws IOException {
            // Accepts until close() closes the socket, at which point accept throws and the loop
            // ends.
            Thread acceptor = new Thread(() -> {
                try (ServerSocket listening = server) {
                    while (true) {
                        Socket socket = listening.accept();
                        tries.incrementAndGet();
                        if (hold) {
                            // Reading one byte makes sure the request was sent; the socket is then
                            // left open, with no reply.
                            socket.getInputStream().read(); // the request is sent: the app now waits for an answer
                            requested.countDown();
                        } else {
                            // Closing at once makes the app's connection fail straight away.
                            socket.close();
                        }
                    }
                } catch (IOException closed) {
                    // close() ends it.
                }
            });
            // Daemon, so a thread blocked in accept never keeps the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            // Java's default non-proxy list includes localhost, and clearing it sends local
            // addresses through the proxy too.
            System.setProperty("http.nonProxyHosts", "");
        }

        /**
         * Clears the proxy properties before closing the socket, so later HTTP in the same JVM
         * goes direct again.
         */
        @Override
        public void close() throws IOException {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            server.close();
        }
    }
}
