/*
 * Robolectric tests of the ringtone path: a row on each screen is long-pressed, a command is
 * chosen from its context menu, the flow passes through the write-settings dialog and system
 * screen and then the storage rationale and permission request, and the service run that follows
 * is checked. MediaStoreStandIn is registered under MediaStore.AUTHORITY and keeps the rows the
 * service inserts, so the test can read the file path, title and kind flags it wrote. A local
 * receiver collects the service's RINGTONE_SET and ERROR broadcasts. The grant helper sets the
 * user's grants through shadows of AppOpsManager and the application, while click and answer play
 * the user's and the system's part.
 */
package com.welnora.nuk_project.campursarijawa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A row's track as ringtone, notification or alarm sound, through the grants and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /** Each screen with the titles of its asset track, its remote track and its live stream (null: it has none). */
    private static final Object[][] SCREENS = {{Audio574837.class, "Campursari Pagi", null, null},
            {Audio574844.class, null, "Langgam Jawa", "Radio Campursari"},
            {Audio574851.class, "Campursari Pagi", "langgam jawa", "Live radio"}};
    /**
     * Index 0 is the asset track and index 1 the remote track, matching the screen entries s[1]
     * and s[2] through s[1 + track].
     */
    private static final String[] SOURCES = {"audio/campursari_pagi.mp3", "http://localhost:" + Host.RADIO_PORT + "/tracks/langgam_jawa.mp3"};
    /** Row-menu command (group id), the type it sets, its label; the media-store flag of each kind. */
    private static final int[][] COMMANDS = {{1, RingtoneManager.TYPE_RINGTONE, R.string.ringtone},
            {2, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_sound}, {3, RingtoneManager.TYPE_ALARM, R.string.alarm_sound}};
    /**
     * In the same order as COMMANDS, so the k-th flag is the one the k-th command must set.
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    private MediaStoreStandIn media;
    /**
     * Actions of the RINGTONE_SET and ERROR broadcasts, in order of arrival.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Storage starts mounted; tests that remove it put it back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The provider answers media-store URIs, so the service's inserts and deletes land in
        // media.rows.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }


    /**
     * For every screen, track and sound kind, both grants are revoked first, so the full chain of
     * dialogs runs each time before the service may start.
     */
    @Test
    public void eachScreenSetsItsAssetAndRemoteTracksAsEachSoundAfterTheGrants() throws Exception {
        for (Object[] s : SCREENS) {
            Activity screen = open(s);
            for (int track = 0; track < SOURCES.length; track++) {
                // A null title means the screen has no such track, so that pair is skipped.
                String title = (String) s[1 + track];
                if (title == null) {
                    continue;
                }
                // The expected bytes come from the same asset or URL the service copies from.
                byte[] source = read(SOURCES[track]);
                for (int[] command : COMMANDS) {
                    // Android gives the storage rationale for two kinds and asks for the third at once.
                    boolean rationale = command[0] != 3;
                    // Both grants start revoked so that each command walks the whole flow.
                    grant(false, false);
                    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, rationale);
                    choose(screen, title, command[0]);
                    // The write-settings dialog, then the system screen for this package.
                    click(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
                    // Write settings is granted on a system screen for this package, started for a
                    // result.
                    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
                    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                    assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
                    // Grants write settings before the result comes back, as if the user had
                    // enabled it on that screen.
                    grant(true, false);
                    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
                    // The storage rationale, then the permission request, answered by the system.
                    if (rationale) {
                        // The rationale dialog comes only when the shadow package manager says one
                        // should be shown.
                        click(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
                    }
                    // After the dialogs the screen only waits on the permission request: no dialog
                    // is left and no service has started.
                    assertNull(ShadowDialog.getLatestDialog());
                    assertNull(shadowOf(host.app).peekNextStartedService());
                    grant(true, true);
                    answer(screen, PackageManager.PERMISSION_GRANTED);

                    broadcasts.clear();
                    // Runs the service that the granted request started.
                    host.run();
                    String what = title + command[1];
                    assertEquals(what, List.of(SetRingtoneService.RINGTONE_SET), broadcasts);
                    // The system default for the sound type must point at a row that the service
                    // inserted.
                    ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, command[1]));
                    assertNotNull(what, row);
                    assertArrayEquals(what, source, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
                    assertEquals(what, title, row.getAsString(MediaStore.MediaColumns.TITLE));
                    for (int k = 0; k < FLAGS.length; k++) {
                        // Compares references: only the chosen command's flag is true, and the
                        // other two are false.
                        assertEquals(what + FLAGS[k], COMMANDS[k] == command, row.getAsBoolean(FLAGS[k]));
                    }
                }
            }
        }
    }

    /**
     * Each refusal shows its own toast and starts no service; write settings and storage are fully
     * granted, so the refusals come from the track, the storage state and the phone type.
     */
    @Test
    public void liveStreamNoStorageAndNoTelephonyAreRefusedWithTheirToasts() {
        // Both grants are given, so no permission dialog comes between the choice and the refusal.
        grant(true, true);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        for (Object[] s : SCREENS) {
            Activity screen = open(s);
            String title = title(s);
            for (int[] command : COMMANDS) {
                String label = host.app.getString(command[2]);
                // s[3] is the screen's live-stream title; screens without one skip that check.
                if (s[3] != null) {
                    choose(screen, (String) s[3], command[0]);
                    refused(host.app.getString(R.string.unable_to_set_live_stream, label));
                }
                // With external storage removed the choice is refused for every kind; storage is
                // restored at once for the next command.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
                choose(screen, title, command[0]);
                refused(host.app.getString(R.string.unable_to_set_no_external_storage, label));
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            }
            // No phone radio: no ringtone entry, and one chosen before the radio went is refused.
            MenuItem ringtone = item(screen, title, 1);
            // With no phone type the row menu no longer offers group 1 (ringtone).
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(item(screen, title, 1));
            screen.onContextItemSelected(ringtone);
            refused(host.app.getString(R.string.unable_to_set_ringtone_on_wifi));
            // Restores the phone type for the next screen.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    /**
     * Each refusal clears the pending choice, so a grant that arrives later starts nothing.
     */
    @Test
    public void refusedGrantsDropTheChoice() {
        for (Object[] s : SCREENS) {
            Activity screen = open(s);
            String title = title(s);
            // Cancel on the write-settings dialog: no system screen, and a later result resumes nothing.
            grant(false, false);
            // Chooses the notification sound (group 2) with both grants off.
            choose(screen, title, 2);
            click(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
            grant(true, true);
            // A result arriving later, with both grants now given, must not resume the dropped
            // choice.
            shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
            assertNull(shadowOf(host.app).peekNextStartedService());
            // Back from the system screen without the grant: nothing more is asked.
            grant(false, false);
            // Chooses again, this time pressing the positive button and coming back from the
            // system screen with no grant.
            choose(screen, title, 2);
            click(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(screen).getLastRequestedPermission());
            // Storage refused: nothing starts, and a later grant answers no old choice.
            grant(true, false);
            // Write settings is granted but storage is not, so choosing the alarm (group 3) goes
            // straight to the permission request.
            choose(screen, title, 3);
            // The denial drops the choice; the grant that follows finds nothing to resume.
            answer(screen, PackageManager.PERMISSION_DENIED);
            answer(screen, PackageManager.PERMISSION_GRANTED);
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
    }

    /**
     * Delivers the service request directly with a missing asset and then a missing remote file.
     */
    @Test
    public void serviceReportsErrorAndLeavesTheDefaultWhenTheTrackCannotBeRead() {
        for (AudioItem item : List.of(new AudioItem(AudioItem.Type.ASSET, "audio/missing.mp3", "Missing", ""),
                new AudioItem(AudioItem.Type.URL, "http://localhost:" + Host.RADIO_PORT + "/tracks/missing.mp3", "Missing", ""))) {
            // Cleared per item, so each delivery must give exactly one ERROR.
            broadcasts.clear();
            // Notification is the type checked: its default must stay unset and no file may reach
            // the public notifications directory.
            host.deliver(new Intent(host.app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(item.location, List.of(SetRingtoneService.ERROR), broadcasts);
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "missing.mp3").exists());
        }
    }

    /** Opens the screen, dropping what the screen before left started for a result. */
    private Activity open(Object[] s) {
        // Robolectric keeps started activities in a queue, and the loop pops each one so that
        // later checks see only what this screen starts.
        Activity screen = host.open(((Class<?>) s[0]).asSubclass(Activity.class));
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // dropped
        }
        return screen;
    }

    /**
     * Prefers the asset title and falls back to the remote one; Audio574844 has no asset, so it
     * gives "Langgam Jawa".
     */
    private static String title(Object[] s) {
        return (String) (s[1] != null ? s[1] : s[2]);
    }

    /** Write-settings (app op) and storage permission as the user has left them. */
    private void grant(boolean writeSettings, boolean storage) {
        // MODE_ERRORED stands for write settings not allowed; the mode is set for this app's uid
        // and package.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(STORAGE);
        }
    }

    /** Long-presses the row titled title and chooses the command from its menu. */
    private void choose(Activity screen, String title, int command) {
        // Fails straight away if the row's menu lacks this command.
        MenuItem item = item(screen, title, command);
        assertNotNull(title + " " + command, item);
        // Resets the dialog record so that the latest dialog afterwards belongs to this choice.
        ShadowDialog.reset();
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the row whose text starts with the title plus " |", builds a context menu from the
     * child view at the same index, and returns the item whose group id is the command; it returns
     * null if that menu lacks the command and throws if no row matches.
     */
    private static MenuItem item(Activity screen, String title, int command) {
        List<String> rows = Host.rows(screen);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(title + " |")) {
                ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                recycler.getChildAt(i).createContextMenu(menu);
                for (int j = 0; j < menu.size(); j++) {
                    if (menu.getItem(j).getGroupId() == command) {
                        return menu.getItem(j);
                    }
                }
                return null;
            }
        }
        throw new AssertionError("no row " + title + " in " + rows);
    }

    /** Presses button on the dialog that shows, which must ask message. */
    private static void click(int message, int button) {
        // Checks the dialog's message text against the expected string before pressing the button,
        // then idles and resets so the next lookup sees only new dialogs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(android.R.id.message);
        assertEquals(dialog.getContext().getString(message), text.getText().toString());
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
    }

    /** The system's answer to the screen's last permission request. */
    private static void answer(Activity screen, int result) {
        // Replays the permission result in the form the framework delivers it: the requested
        // names, one result, and the last request's code under the requestPermissions id.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * A refusal shows exactly this toast and starts no service; the toast record is reset for the
     * next check.
     */
    private void refused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(toast, shadowOf(host.app).peekNextStartedService());
        ShadowToast.reset();
    }

    /**
     * URLs are fetched over HTTP; anything else is opened from the app's assets.
     */
    private byte[] read(String location) throws Exception {
        try (InputStream in = location.startsWith("http") ? new URL(location).openStream() : host.app.getAssets().open(location)) {
            return in.readAllBytes();
        }
    }

    /** Stands for the system's media store. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows keyed by the URI that insert returned.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();
        private long nextId = 1;

        @Override
        public boolean onCreate() { return true; }

        /**
         * Each insert appends the next id (1, 2, …) to the given URI and stores a copy of the
         * values.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, nextId++);
            rows.put(row, new ContentValues(values));
            return row;
        }

        /**
         * Removes every row whose DATA equals the first argument, and reports 1 if any were
         * removed, however many.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) { // the service deletes by DATA=?
            return rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) ? 1 : 0;
        }

        /**
         * The type comes from the MIME_TYPE stored in the row.
         */
        @Override
        public String getType(Uri uri) { return rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }

        /**
         * Queries return no cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

        /**
         * Updates change nothing and report zero rows.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
