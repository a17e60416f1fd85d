/*
 * Drives AudioCacheService in a Robolectric host against the local HTTP server on Host.RADIO_PORT
 * and records every AudioCache and FileDownloader broadcast. The tests check item states, cache
 * files and foreground state after each command. Each command is started and then the host is run
 * before anything is checked. The cache registry and LocalBroadcastManager both outlive a test, so
 * setUp forgets the named caches and tearDown unregisters the recorder.
 */
package com.welnora.nuk_project.campursarijawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.welnora.nuk_project.campursarijawa.CacheItem.DownloadState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService started in the host against the stand-in radio server: download, delete, save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every action name and E every extra key, so renaming the service's constants
     * breaks every test here.
     */
    private static final String X = "com.welnora.nuk_project.campursarijawa.";
    private static final String E = X + "extra.";
    private static final String RADIO = "http://localhost:" + Host.RADIO_PORT;
    private static final String TRACK = RADIO + "/tracks/langgam_jawa.mp3";
    /**
     * Every cache file name that a test here switches to; setUp unregisters each one.
     */
    private static final String[] NAMES = {"a.dat", "b.dat", "old.dat"};

    private Host host;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (String name : NAMES) {
            AudioCacheService.registerCache(name, null); // the registry is static: forget earlier tests' maps
        }
        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        for (String name : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
                "LOADED", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter lists each of the intent's categories, so
        // this admits broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton too: this test's receivers must not hear the next test
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        service.onDestroy();
    }

    private Intent command(String action) {
        return new Intent(X + "AudioCache.action." + action).setClass(host.app, AudioCacheService.class);
    }

    private void start(Intent intent) {
        host.app.startService(intent);
        // The host is run after each start so that the checks that follow see the broadcasts the
        // command produced.
        host.run();
    }

    private void download(String location) {
        start(command("DOWNLOAD").putExtra(E + "FROM_URI", location));
    }

    /** The last broadcast of that name (AudioCache's, or FileDownloader's PROGRESS), or null. */
    private Intent last(String name) {
        // Searching from the end returns the newest match, so a test that repeats a command reads
        // the second reply unless it cleared the list first.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Runs the host until the condition holds (file deletes finish on a background thread), 10 s at most. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each pass; each pass sleeps 10 ms and then runs the host
        // again, and after 10000 ms the assertion fails rather than looping on.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run();
        }
    }

    private void assertNoFile(String location) {
        String path = service.getItemPath(location);
        // A finished file and its ".part" file both count, so a download that stopped partway also
        // fails this check.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void downloadsRemoteTrackIntoCacheAndAutoplaysIt() throws Exception {
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 0, new Intent(host.app, Audio574844.class),
                PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with its intent should start Audio574844 once the file is in place; this is
        // checked through the next started activity below.
        start(command("DOWNLOAD").putExtra(E + "FROM_URI", TRACK).putExtra(E + "AUTOPLAY", true)
                .putExtra(E + "AUTOPLAY_INTENT", autoplay));

        byte[] track = Files.readAllBytes(new File("stubs/radio/langgam_jawa.mp3").toPath());
        assertNotNull(last("DOWNLOADING"));
        // PROGRESS_BYTES equal to TOTAL_BYTES, both the local file's length, shows that the last
        // progress report covered the whole file.
        assertEquals(track.length, last("PROGRESS").getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals(track.length, last("PROGRESS").getLongExtra(E + "TOTAL_BYTES", 0));
        String path = last("DOWNLOADED").getStringExtra(E + "TO_PATH");
        assertEquals(service.getItemPath(TRACK), path);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(TRACK));
        assertEquals(DownloadState.DOWNLOADED, service.getItem(TRACK).state);
        assertEquals(Audio574844.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        // In every test here the service must leave the foreground once a download ends, whether
        // it finished, was already cached, failed or was cancelled.
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        // A second request for a cached location answers ALREADY_IN_CACHE with the same path and
        // sends no DOWNLOADING.
        download(TRACK);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
        assertNull(last("DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesCachedTrack() throws Exception {
        download(TRACK);
        start(command("DELETE").putExtra(E + "FROM_URI", TRACK));
        // Deletes finish on a background thread, so the test polls for DELETED instead of checking
        // right after start.
        await(() -> last("DELETED") != null);
        assertEquals(TRACK, last("DELETED").getStringExtra(E + "FROM_URI"));
        assertNoFile(TRACK);
        assertFalse(service.isCached(TRACK));

        // A delete still under way when the service is destroyed finishes without it.
        download(TRACK);
        broadcasts.clear();
        // Called directly, deleteItem must return true. The service is then destroyed while the
        // delete may still be running, yet DELETED must still arrive and the file must still go.
        assertTrue(service.deleteItem(TRACK));
        service.onDestroy();
        await(() -> last("DELETED") != null);
        assertNoFile(TRACK);
    }

    @Test
    public void savesCacheFileAndReloadsIt() throws Exception {
        download(TRACK);
        service.switchToCache("a.dat"); // takes over the unnamed cache's items
        host.run();
        assertTrue(service.isCached(TRACK));
        start(command("SAVE_CACHE"));
        assertEquals("a.dat", last("SAVED").getStringExtra(E + "FILENAME"));

        service.switchToCache("b.dat");
        host.run();
        assertFalse(service.isCached(TRACK));
        AudioCacheService.registerCache("a.dat", null); // as after a restart: only the file is left
        service.switchToCache("a.dat");
        host.run();
        assertEquals("a.dat", last("LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(service.isCached(TRACK));

        broadcasts.clear();
        start(command("LOAD_CACHE"));
        assertEquals("a.dat", last("LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(service.isCached(TRACK));
    }

    @Test
    public void unreachableOrRefusedLocationsAnswerError() throws Exception {
        // Binding port 0 and closing the socket yields a free port that nothing is expected to
        // listen on during the test.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String[] locations = {"http://localhost:" + closedPort + "/langgam_jawa.mp3", // nothing listens
                RADIO + "/7.html", // text/html
                RADIO + "/tracks/missing.mp3"}; // 404
        for (String location : locations) {
            broadcasts.clear();
            download(location);
            Intent error = last("ERROR");
            // The ERROR broadcast names the failing location in FILE and carries a non-empty
            // message.
            assertEquals(location, error.getStringExtra(E + "FILE"));
            assertFalse(error.getStringExtra(E + "ERROR_MESSAGE").isEmpty());
            assertNull(last("DOWNLOADED"));
            assertEquals(DownloadState.ERROR, service.getItem(location).state);
            assertNoFile(location);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        FileDownloader downloader = host.service(FileDownloader.class);
        String stream = RADIO + "/bad/stream"; // endless, and not counted as a listener
        service.onStartCommand(command("DOWNLOAD").putExtra(E + "FROM_URI", stream), 0, 1);
        // onStartCommand only records a FileDownloader intent on the host; it is taken here and
        // run on its own thread, so the endless stream can be cancelled mid-transfer.
        Intent running = shadowOf(host.app).getNextStartedService();
        Thread worker = new Thread(() -> downloader.onHandleIntent(running));
        worker.start();
        await(() -> service.getItem(stream).state == DownloadState.DOWNLOADING);
        assertEquals("Downloading", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        service.cancelDownload(stream);
        // cancelDownload sends its own intent to FileDownloader. Delivering it through
        // onStartCommand, as the system would, lets the cancel reach the worker while
        // onHandleIntent is still running.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2); // the system's part
        // Joining with a 10000 ms limit and then checking isAlive turns a cancel that never stops
        // the worker into a failure rather than a hang.
        worker.join(10000);
        assertFalse(worker.isAlive());
        host.run();
        assertEquals(DownloadState.CANCELLED, service.getItem(stream).state);
        assertNoFile(stream);
        assertTrue(shadowOf(service).isForegroundStopped());

        // This time the download is only queued: it is cancelled before onHandleIntent runs, so
        // the handler must skip it when it finally gets the intent.
        service.onStartCommand(command("DOWNLOAD").putExtra(E + "FROM_URI", TRACK), 0, 3);
        Intent queued = shadowOf(host.app).getNextStartedService();
        service.cancelDownload(TRACK);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 4);
        downloader.onHandleIntent(queued);
        host.run();
        assertEquals(DownloadState.CANCELLED, service.getItem(TRACK).state);
        assertNoFile(TRACK);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteReportsAFileItCannotDelete() throws Exception {
        String stuck = RADIO + "/tracks/stuck.mp3";
        new File(service.getCacheDirectory()).mkdirs();
        service.setItemDownloaded(stuck, true);
        File dir = new File(service.getItemPath(stuck)); // a non-empty directory stands where the file was
        new File(dir, "inside").mkdirs();
        start(command("DELETE").putExtra(E + "FROM_URI", stuck));
        await(() -> last("ERROR") != null);
        assertEquals("Unable to delete " + dir.getAbsolutePath(), last("ERROR").getStringExtra(E + "ERROR_MESSAGE"));
        assertTrue(service.isCached(stuck));
    }

    @Test
    public void downloadFinishedForAnotherCacheIsWrittenToItsFile() throws Exception {
        service.switchToCache("a.dat");
        host.run();
        service.onStartCommand(command("DOWNLOAD").putExtra(E + "FROM_URI", TRACK), 0, 1);
        service.switchToCache("b.dat"); // before the download runs
        host.run();
        // The path is asked of the service after the switch and still matches, so an item's path
        // does not depend on which cache is current.
        assertEquals(service.getItemPath(TRACK), last("DOWNLOADED").getStringExtra(E + "TO_PATH"));
        // The finished item went to a.dat, not the current b.dat, and it appears again once a.dat
        // is reloaded from its file below.
        assertFalse(service.isCached(TRACK));
        assertTrue(shadowOf(service).isForegroundStopped());

        AudioCacheService.registerCache("a.dat", null);
        service.switchToCache("a.dat");
        host.run();
        assertTrue(service.isCached(TRACK));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.switchToCache("old.dat");
        download(TRACK);
        start(command("SAVE_CACHE"));
        service.switchToCache("b.dat");
        host.run();
        assertFalse(service.isCached(TRACK));

        // Reads old.dat into the current cache b.dat, broadcasts LOADED with the merged file's
        // name and removes the file in the background, hence the wait.
        service.mergeAndDeleteCache("old.dat");
        File file = host.app.getFileStreamPath("old.dat");
        await(() -> !file.exists());
        assertEquals("old.dat", last("LOADED").getStringExtra(E + "FILENAME"));
        assertTrue(service.isCached(TRACK));
    }

    @Test
    public void loadCacheOfAnotherNameCanBeLoadedAgain() throws Exception {
        download(TRACK);
        start(command("SAVE_CACHE").putExtra(E + "FILENAME", "a.dat"));
        start(command("LOAD_CACHE").putExtra(E + "FILENAME", "a.dat")); // not the current cache: only read
        service.switchToCache("a.dat");
        host.run();
        broadcasts.clear();
        // An earlier LOAD_CACHE for a name other than the current cache must not stop a later load
        // of that name once it becomes current.
        start(command("LOAD_CACHE"));
        assertEquals("a.dat", last("LOADED").getStringExtra(E + "FILENAME"));
    }
}
