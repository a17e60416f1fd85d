/*
 * Fetches the status page beside a live stream's location and parses it into StreamMetadata, then
 * reports success or an error code to the callback on the main thread. doInBackground stores the
 * location and the code in fields that onPostExecute reads afterwards, so each instance serves one
 * execution.
 */
package com.welnora.nuk_project.campursarijawa;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Executed with a live stream's location: reads the status page 7.html beside the stream's location.
 */
public class TrackInfoLoader extends TrackInfoTask<String> {

    /**
     * A status page is one short line; reading stops here in case the server sends the stream.
     */
    private static final int MAX_PAGE_CHARS = 8192;

    private final Callback callback;
    private String location;
    private int errorCode;

    public TrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... locations) {
        location = locations[0];
        HttpURLConnection connection = null;
        try {
            URL page = new URL(new URL(location), "7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers send the status page to browsers and the stream to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 is code -3, kept apart from -2 because the server was reached and
            // answered.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[1024];
                int count;
                // The cap is checked before each read, so the text can overrun MAX_PAGE_CHARS by
                // up to 1023 characters: 8191 read so far plus one more full buffer.
                while (text.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            StreamMetadata metadata = StreamMetadata.parse(text.toString());
            if (metadata == null) {
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            callback.onSuccess((StreamMetadata) result);
        } else {
            callback.onError(location, errorCode);
        }
    }
}
