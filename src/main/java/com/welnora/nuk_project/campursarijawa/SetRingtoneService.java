package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the shared
 * folder for that kind of sound (from the app's assets or downloaded from its location), adds it to
 * the media store marked as that kind and sets it as RingtoneManager's default. Broadcasts
 * RINGTONE_SET, or ERROR when a step fails, by LocalBroadcastManager.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The AudioItem to use.
     */
    public static final String AUDIO_ITEM = "com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_ITEM";
    /**
     * The playlist folder an asset track's location is relative to; may be null.
     */
    public static final String AUDIO_FOLDER = "com.welnora.nuk_project.campursarijawa.SetRingtoneService.AUDIO_FOLDER";
    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String RINGTONE_TYPE = "com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.welnora.nuk_project.campursarijawa.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.welnora.nuk_project.campursarijawa.SetRingtoneService.ERROR";

    /**
     * IntentService handles intents one at a time on a worker thread with this name.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means the default ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step succeeds and the media store accepts the new row.
        String result = ERROR;

        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            // The result is ignored. A folder that already exists gives false, and a folder that
            // could not be made makes the copy fail with an IOException.
            directory.mkdirs();
            // Both kinds of location come down to their last path part, so two tracks with the
            // same file name share one file in the folder.
            String name = item.isAsset() ? new File(item.location).getName() : Uri.parse(item.location).getLastPathSegment();
            File file = new File(directory, name);
            Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A row left from an earlier copy of this file goes first: deleting a row can delete its
            // file as well.
            getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});

            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location);
            } else {
                URLConnection connection = new URL(item.location).openConnection();
                // The limits apply to connecting and to each read, so a stalled server ends in an
                // IOException instead of holding the worker.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            // copy closes in itself and removes a half-written file.
            copy(in, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A null or empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // At most one of the three flags is true, matching type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(collection, values);

            // A null uri means the media store refused the row; the default sound is left
            // unchanged and ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }

        // Every category of a broadcast must be in a receiver's filter, so receivers have to list
        // CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Public folder for the kind of sound; any type other than notification or alarm goes to
     * ringtones.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Copies in to file and closes in; a partial file is removed.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // This runs after out's finally has closed the file, so no open handle remains.
            file.delete();
            throw e;
        } finally {
            // in is closed whether the copy succeeded or failed.
            in.close();
        }
    }
}
