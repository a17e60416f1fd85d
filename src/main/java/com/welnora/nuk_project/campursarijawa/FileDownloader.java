/*
 * An IntentService runs one request at a time on its worker thread, while cancels are handled on
 * the main thread in onStartCommand so they can reach a download already in progress. Both threads
 * share cancelTimes, and the worker publishes the current request and its connection under the
 * service's lock so a cancel can tell whether that request is hit. A download sends DOWNLOADING,
 * then PROGRESS broadcasts at most every half second plus a final one after a complete read, and
 * then its ending broadcast. ERROR broadcasts also carry an ERROR_MESSAGE extra.
 */
package com.welnora.nuk_project.campursarijawa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one location per intent (FROM_URI) to TO_PATH, writing to TO_PATH + ".part" first.
 * Every broadcast carries the request's extras; each request ends in exactly one of DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent cancels the location's requests made at or before its
 * TIMESTAMP, running or queued.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.welnora.nuk_project.campursarijawa.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus a name such as DOWNLOADING, PROGRESS or ERROR.
     */
    private static final String BROADCAST = "com.welnora.nuk_project.campursarijawa.FileDownloader.broadcast.";
    /**
     * Extra keys are this prefix plus a name, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.welnora.nuk_project.campursarijawa.extra.";
    /**
     * Applied separately to the connect and to each read, so a slow but steady download never
     * times out.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /** The latest cancel time of each location. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /** The request being downloaded and its connection; guarded by this. */
    private Intent request;
    private HttpURLConnection connection;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so the cancel reaches the running download at once; the
        // queued CANCEL intent itself does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The latest put for a location replaces any earlier cancel time, and a cancel without
            // a TIMESTAMP uses now, so it covers every request for that location made up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                            intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            synchronized (this) {
                // Example: the running request has TIMESTAMP 1000 and the cancel has 1200, so it
                // is disconnected; a request stamped 1500 would keep running.
                if (connection != null && isCancelled(request)) {
                    connection.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent)
    {
        Long time = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A request without a TIMESTAMP reads as 0, so any cancel for its location matches it.
        return time != null && time >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A request cancelled while still queued sends CANCELLED without ever sending DOWNLOADING.
        if (isCancelled(intent)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The data goes to the partial file and reaches toPath only through the rename below, so
        // toPath never holds a half-written download.
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        String error = null;
        try {
            download(intent, temp);
        } catch (IOException e) {
            // Some exceptions have no message, and toString still gives at least the exception's
            // class name.
            error = (e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Cancellation is checked first, so a disconnect that made download() throw is reported as
        // CANCELLED rather than ERROR.
        if (isCancelled(intent)) {
            temp.delete();
            send(intent, "CANCELLED");
        } else if (error == null && temp.renameTo(new File(toPath))) {
            send(intent, "DOWNLOADED");
        } else {
            // Reached when the download threw or the rename failed; in the second case the message
            // is the "Unable to write" text.
            temp.delete();
            Intent broadcast = createBroadcast(intent, "ERROR");
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", (error != null ? error : "Unable to write " + toPath));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /** Returns early, leaving the file incomplete, once the request is cancelled. */
    private void download(Intent intent, File temp) throws IOException
    {
        // openConnection does not contact the server yet; the request goes out at getResponseCode
        // below.
        HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        // The connection is published before connecting, so a cancel that arrives during the
        // connect or the wait for the response can disconnect it.
        synchronized (this) {
            request = intent;
            connection = conn;
        }
        try {
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            // Any code other than 200 fails the request; a 404, for example, gives a message
            // starting with "HTTP 404".
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            String type = conn.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg"; entries in the refused list must therefore be lower case.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // -1 when the server gives no length; this value turns off the completeness check
            // below.
            long total = conn.getContentLength();
            long done = 0;
            long reported = System.currentTimeMillis();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // Cancellation is checked before each read, so at most one more 16 KiB buffer is
                // written after a cancel; a read blocked when the disconnect comes fails instead.
                while (!isCancelled(intent) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Throttles progress: reads during the first 499 ms send nothing, and the
                    // first broadcast goes out at 500 ms or later.
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                // Both streams are closed on every exit from the copy loop, including a failed
                // read.
                out.close();
                in.close();
            }
            // Returning without the length check lets onHandleIntent report CANCELLED instead of
            // an incomplete download.
            if (isCancelled(intent)) {
                return;
            }
            // Example: with 1000 bytes announced and 800 received this throws, and the partial
            // file is deleted.
            if (total >= 0 && done != total) {
                throw new IOException("Incomplete download: " + done + " of " + total + " bytes");
            }
            // A final report with the full count, even if a throttled one was sent just before.
            sendProgress(intent, done, total);
        } finally {
            // Cleared before disconnecting, so a cancel arriving later finds no connection to
            // touch.
            synchronized (this) {
                request = null;
                connection = null;
            }
            conn.disconnect();
        }
    }

    private Intent createBroadcast(Intent intent, String name)
    {
        Intent broadcast = new Intent(BROADCAST + name);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, or these broadcasts will not match
        // it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get every extra of the request, such as FROM_URI, TO_PATH and TIMESTAMP, and
        // can match a broadcast to its request by them.
        broadcast.putExtras(intent);
        return broadcast;
    }

    private void send(Intent intent, String name)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(intent, name));
    }

    private void sendProgress(Intent intent, long done, long total)
    {
        Intent broadcast = createBroadcast(intent, "PROGRESS");
        // Sent as a long, so a receiver must read it with getLongExtra.
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        // 0 when the server did not tell the length.
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
