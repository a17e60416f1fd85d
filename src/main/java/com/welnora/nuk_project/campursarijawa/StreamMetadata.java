package com.welnora.nuk_project.campursarijawa;

/**
 * What a SHOUTcast-style status page (/7.html) tells of a live stream.
 */
public final class StreamMetadata {

    /**
     * All numbers are zero and the title is empty. Callers test for this instance by identity, so
     * an equal copy would not count as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * Non-zero while the stream is on the air.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no metadata"; callers compare with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from a status page, bare or inside
     * its body element. The title may itself hold commas. Null when the page holds no such line.
     */
    static StreamMetadata parse(String page) {
        String text = page;
        String lower = page.toLowerCase();
        int body = lower.indexOf("<body");
        if (body != -1) {
            // The text starts after the '>' that closes the body tag. With no '>', indexOf gives
            // -1 and start becomes 0.
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            // A missing closing tag takes the rest of the page.
            text = page.substring(start, end != -1 ? end : page.length());
        }
        // The limit of 7 keeps later commas in the title: "5,1,9,100,4,128,Artist, Song" gives the
        // title "Artist, Song".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; ++i) {
                // Spaces around the numbers are allowed. A single non-integer makes the whole page
                // unreadable.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
