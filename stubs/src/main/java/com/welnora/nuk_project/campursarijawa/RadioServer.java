package com.welnora.nuk_project.campursarijawa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote radio/file server that the app's track lists point at (http://localhost:8000/...).
 * It is not part of the app. On localhost it serves, from one folder of audio files:
 *   /tracks/NAME            a file of the folder (.mp3 audio/mpeg, .ogg audio/ogg), 404 for anything else
 *   /playlist.m3u           an extended M3U of the folder's files (#EXTINF seconds, 0 when unknown)
 *                           and the live stream (#EXTINF:-1) while it is up
 *   /stream                 the live stream: the folder's first .mp3 by name, repeated endlessly at its bitrate
 *                           (no .mp3: the stream is down, 404, status 0)
 *   /7.html                 the stream's SHOUTcast-style status page from its real listener counts
 *   /bad/stream, /bad/7.html  the same audio, whose status page answers without stream metadata
 * Run from the project root: java stubs/src/main/java/com/welnora/nuk_project/campursarijawa/RadioServer.java [port [dir]]
 * (or -Dradio.port / -Dradio.dir; defaults 8000 and stubs/radio). Tests: start(port, dir), getPort(), stop().
 */
public class RadioServer {
    /** Listener capacity reported as "max" on the status page (configuration, -Dradio.max). */
    static final int MAX_LISTENERS = Integer.getInteger("radio.max", 32);
    static final String STREAM_NAME = "Live radio";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dir;
    /** Open /stream connections per remote address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int current;
    private int peak;

    private RadioServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RadioServer start(int port, File dir) throws IOException {
        return new RadioServer(port, dir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The port it listens on (the real one when started with port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        String env = System.getenv("radio.port");
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("radio.port", env != null ? env : "8000"));
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("radio.dir", "stubs/radio"));
        RadioServer radio = start(port, dir);
        System.out.println("Radio stand-in on http://localhost:" + radio.getPort() + "/ serving " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/tracks/") && path.indexOf('/', 8) < 0 && contentType(path) != null
                    && new File(dir, path.substring(8)).isFile()) {
                File file = new File(dir, path.substring(8));
                ex.getResponseHeaders().set("Content-Type", contentType(path));
                if (ex.getRequestMethod().equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            } else if (path.equals("/playlist.m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (File file : audioFiles()) {
                    m3u.append("#EXTINF:").append(Math.round(new AudioInfo(file).seconds)).append(',').append(title(file))
                            .append('\n').append(url("/tracks/" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8)
                                    .replace("+", "%20"))).append('\n');
                }
                if (streamFile() != null) {
                    m3u.append("#EXTINF:-1,").append(STREAM_NAME).append('\n').append(url("/stream")).append('\n');
                }
                send(ex, "audio/x-mpegurl", m3u.toString());
            } else if (path.equals("/7.html")) {
                File file = streamFile();
                int bitrate = file == null ? 0 : new AudioInfo(file).kbps;
                String line;
                synchronized (this) {
                    line = current + "," + (file == null ? 0 : 1) + "," + peak + "," + MAX_LISTENERS + ","
                            + listeners.size() + "," + bitrate + "," + (file == null ? "" : title(file));
                }
                send(ex, "text/html", "<html><body>" + line + "</body></html>");
            } else if (path.equals("/bad/7.html")) {
                send(ex, "text/html", "<html><body>No stream information here.</body></html>");
            } else if ((path.equals("/stream") || path.equals("/bad/stream")) && streamFile() != null) {
                stream(ex, streamFile(), path.equals("/stream"));
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            ex.close();
        }
    }

    /** Sends the file's audio (after any ID3v2 tag) over and over, a tenth of a second's worth at a time. */
    private void stream(HttpExchange ex, File file, boolean counted) throws IOException {
        AudioInfo info = new AudioInfo(file);
        byte[] audio = Files.readAllBytes(file.toPath());
        audio = Arrays.copyOfRange(audio, (int) info.audioStart, audio.length);
        int tick = Math.max(1, info.kbps * 1000 / 8 / 10);
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", STREAM_NAME);
        ex.sendResponseHeaders(200, 0);
        if (counted) {
            synchronized (this) {
                listeners.merge(address, 1, Integer::sum);
                peak = Math.max(peak, ++current);
            }
        }
        try (OutputStream out = ex.getResponseBody()) {
            for (int pos = 0; ; ) {
                int n = Math.min(tick, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the server stops.
        } finally {
            if (counted) {
                synchronized (this) {
                    current--;
                    listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
                }
            }
        }
    }

    private File[] audioFiles() {
        File[] files = dir.listFiles(f -> f.isFile() && contentType(f.getName()) != null);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** The first .mp3 of the folder, or null: then the stream is down. */
    private File streamFile() {
        for (File file : audioFiles()) {
            if (file.getName().endsWith(".mp3")) {
                return file;
            }
        }
        return null;
    }

    private String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    private static String title(File file) {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.')).replace('_', ' ');
    }

    private static String contentType(String name) {
        return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : null;
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Duration and average bitrate read from the file: for MP3 the Xing/Info frame count, else the first
     * frame's bitrate over the audio bytes; for Ogg Vorbis the last page's granule over the sample rate.
     * Both stay 0 (bitrate: 128) when the file gives no answer.
     */
    static class AudioInfo {
        double seconds;
        int kbps = 128;
        long audioStart;

        AudioInfo(File file) throws IOException {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                byte[] head = new byte[(int) Math.min(in.length(), 65536)];
                in.readFully(head);
                if (file.getName().endsWith(".ogg")) {
                    int id = indexOf(head, "\u0001vorbis", 0);
                    byte[] tail = new byte[(int) Math.min(in.length(), 65536)];
                    in.seek(in.length() - tail.length);
                    in.readFully(tail);
                    int page = lastIndexOf(tail, "OggS");
                    if (id >= 0 && page >= 0 && le(head, id + 12, 4) > 0) {
                        seconds = (double) le(tail, page + 6, 8) / le(head, id + 12, 4);
                    }
                } else {
                    mp3(head, in.length());
                }
                if (seconds > 0) {
                    kbps = (int) Math.round((in.length() - audioStart) * 8 / seconds / 1000);
                }
            }
        }

        private void mp3(byte[] b, long length) {
            if (b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                audioStart = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
            }
            for (int i = (int) audioStart; i + 48 < b.length; i++) {
                if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe6) != 0xe2) {
                    continue; // not a Layer III frame header
                }
                boolean mpeg1 = (b[i + 1] & 0x18) == 0x18;
                int rateIndex = (b[i + 2] >> 2) & 3;
                int bitrate = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[(b[i + 2] >> 4) & 15];
                if (bitrate == 0 || rateIndex == 3 || (b[i + 1] & 0x18) == 0x08) {
                    continue;
                }
                int sampleRate = new int[]{44100, 48000, 32000}[rateIndex] >> (mpeg1 ? 0 : (b[i + 1] & 0x18) == 0x10 ? 1 : 2);
                boolean mono = (b[i + 3] & 0xc0) == 0xc0;
                int xing = i + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
                if ((indexOf(b, "Xing", xing) == xing || indexOf(b, "Info", xing) == xing) && (b[xing + 7] & 1) != 0) {
                    seconds = (double) be4(b, xing + 8) * (mpeg1 ? 1152 : 576) / sampleRate;
                } else {
                    seconds = (length - i) * 8.0 / (bitrate * 1000);
                }
                return;
            }
        }

        private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

        private static long le(byte[] b, int at, int n) {
            long v = 0;
            for (int k = n - 1; k >= 0; k--) {
                v = v << 8 | (b[at + k] & 0xff);
            }
            return v;
        }

        private static long be4(byte[] b, int at) {
            return (b[at] & 0xffL) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
        }

        private static int indexOf(byte[] b, String s, int from) {
            byte[] p = s.getBytes(StandardCharsets.ISO_8859_1);
            outer:
            for (int i = from; i + p.length <= b.length; i++) {
                for (int k = 0; k < p.length; k++) {
                    if (b[i + k] != p[k]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static int lastIndexOf(byte[] b, String s) {
            int found = -1;
            for (int i = indexOf(b, s, 0); i >= 0; i = indexOf(b, s, i + 1)) {
                found = i;
            }
            return found;
        }
    }
}
