package com.mivorio.dev137436.app222557.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the radio stations and file hosts that the app's track data point at: a small HTTP/1.0 server on
 * 127.0.0.1 serving tagged MP3 files, endless live streams, Shoutcast v1 status pages and M3U
 * playlists, all made up from its own state. Run by the start script (main) and by the tests (start/stop).
 */
public final class Station {
    /** The port the app's track data (res arrays) name. */
    public static final int DEFAULT_PORT = 8765;

    private static final int MAX_LISTENERS = 32;
    private static final int SONG_SECONDS = 30;
    /** 128 kbit/s at 44.1 kHz: 144 * 128000 / 44100 bytes per frame without padding, 1152 samples (~26 ms) each. */
    private static final int FRAME_LENGTH = 417;
    private static final int FRAME_MILLIS = 26;
    /** Frames sent at once when a listener connects, so players (and tests) get going without waiting. */
    private static final int BURST_FRAMES = 40;
    private static final int FILE_FRAMES = 115;

    /** Files offered under /files/: name -> title, artist, album, year. */
    private static final Map<String, String[]> FILES = new LinkedHashMap<>();
    /** Live mounts under /stream/: mount -> station name. */
    private static final Map<String, String> MOUNTS = new LinkedHashMap<>();
    /** Playlists under /playlists/: name -> paths listed (titles come from the tables above). */
    private static final Map<String, String[]> PLAYLISTS = new LinkedHashMap<>();
    private static final String[] SONGS = {
        "The Loopbacks - Morning Light", "Quiet Ports - Listen Here", "Ada Local - Home Address", "Nine Frames - Silence"
    };

    static {
        FILES.put("morning", new String[] {"Morning Light", "The Loopbacks", "Local Host", "2019"});
        FILES.put("listen", new String[] {"Listen Here", "Quiet Ports", "Open Sockets", "2020"});
        FILES.put("home", new String[] {"Home Address", "Ada Local", "Local Host", "2021"});
        MOUNTS.put("live", "Loopback Radio");
        MOUNTS.put("jazz", "Loopback Jazz");
        PLAYLISTS.put("stations", new String[] {"/stream/live", "/stream/jazz"});
        PLAYLISTS.put("album", new String[] {"/files/morning.mp3", "/files/listen.mp3", "/files/home.mp3"});
    }

    private final ServerSocket server;
    private final long started = System.currentTimeMillis();
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private final Set<String> uniqueListeners = Collections.synchronizedSet(new HashSet<String>());
    private int listeners;
    private int peakListeners;
    /** Set to make /7.html a page that can't be read (a station whose page is broken). */
    public volatile boolean statusBroken;

    private Station(ServerSocket server) {
        this.server = server;
    }

    /** Starts serving on the given port (0 = any free port) in daemon threads. */
    public static Station start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final Station station = new Station(server);
        daemon(new Runnable() {
            @Override
            public void run() {
                station.acceptLoop();
            }
        });
        return station;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    /** Live-stream connections open now. */
    public synchronized int getListeners() {
        return listeners;
    }

    /** Stops accepting and closes every open connection, which ends the streams too. */
    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        synchronized (open) {
            for (Socket socket : open) {
                closeQuietly(socket);
            }
        }
    }

    /** Runs on DEFAULT_PORT until killed. */
    public static void main(String[] args) throws Exception {
        Station station = start(DEFAULT_PORT);
        System.out.println("Station on " + station.url("/"));
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "station");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                if (server.isClosed()) {
                    // A connection that the closing server still took in is not answered.
                    closeQuietly(socket);
                    break;
                }
                open.add(socket);
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            serve(socket);
                        } catch (IOException ignored) {
                            // the client went away
                        } finally {
                            open.remove(socket);
                            closeQuietly(socket);
                        }
                    }
                });
            } catch (IOException ignored) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String[] request = readLine(in).split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        // A request line with fewer than two fields gets no answer at all, where an HTTP server
        // would send 400 Bad Request; any method other than HEAD is served as GET rather than
        // refused.
        if (request.length < 2) {
            return;
        }
        boolean head = "HEAD".equals(request[0]);
        String path = request[1];
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        OutputStream out = socket.getOutputStream();
        String name;
        if ((name = between(path, "/files/", ".mp3")) != null && FILES.containsKey(name)) {
            String[] file = FILES.get(name);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(id3(file[0], file[1], file[2], file[3]));
            for (int i = 0; i < FILE_FRAMES; i++) {
                body.write(silentFrame());
            }
            respond(out, head, "200 OK", "audio/mpeg", body.toByteArray());
        } else if ((name = between(path, "/stream/", "")) != null && MOUNTS.containsKey(name)) {
            // Shoutcast v1 answers a stream request with an "ICY 200 OK" status line and headers
            // such as icy-name and icy-br; this stub sends a plain HTTP/1.0 status with only a
            // content type and ignores an Icy-MetaData request header, so no in-stream titles are
            // ever sent.
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            if (!head) {
                stream(socket, out);
            }
        } else if ("/7.html".equals(path) && !statusBroken) {
            String status;
            synchronized (this) {
                // On a Shoutcast v1 status page, the second field reports whether a source is
                // connected; here it is always 1, and the bitrate is always 128, whatever state
                // the station is in.
                status = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                        + ",128," + songOnAir();
            }
            respond(out, head, "200 OK", "text/html", html(status));
        } else if ("/7.html".equals(path)) {
            respond(out, head, "200 OK", "text/html", html("Server is updating, please come back later."));
        } else if ((name = between(path, "/playlists/", ".m3u")) != null && PLAYLISTS.containsKey(name)) {
            String host = headers.containsKey("host") ? headers.get("host") : "127.0.0.1:" + getPort();
            StringBuilder m3u = new StringBuilder("#EXTM3U\n");
            for (String entry : PLAYLISTS.get(name)) {
                String file = between(entry, "/files/", ".mp3");
                String title = file != null ? FILES.get(file)[1] + " - " + FILES.get(file)[0]
                        : MOUNTS.get(entry.substring("/stream/".length()));
                m3u.append("#EXTINF:-1,").append(title).append('\n').append("http://").append(host).append(entry)
                        .append('\n');
            }
            respond(out, head, "200 OK", "audio/x-mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
        } else if ("/page.html".equals(path)) {
            respond(out, head, "200 OK", "text/html", html("<h1>Loopback Radio</h1><p>Not a sound file.</p>"));
        } else {
            respond(out, head, "404 Not Found", "text/plain", "Not found\n".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /** Sends silent frames at about real time (after a first burst) until the listener hangs up or stop() is called. */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueListeners.add(socket.getInetAddress().getHostAddress());
        }
        try {
            byte[] frame = silentFrame();
            for (long sent = 0; ; sent++) {
                out.write(frame);
                out.flush();
                if (sent >= BURST_FRAMES) {
                    Thread.sleep(FRAME_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** The song on air rotates through SONGS every SONG_SECONDS. */
    private String songOnAir() {
        long slot = (System.currentTimeMillis() - started) / (SONG_SECONDS * 1000L);
        return SONGS[(int) (slot % SONGS.length)];
    }

    /** A silent MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, mono: header then zero side info and data. */
    private static byte[] silentFrame() {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC4;
        return frame;
    }

    /** An ID3v2.3 tag with text frames TIT2, TPE1, TALB and TYER (ISO-8859-1). */
    private static byte[] id3(String title, String artist, String album, String year) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] texts = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", year}};
        for (String[] text : texts) {
            byte[] value = text[1].getBytes(StandardCharsets.ISO_8859_1);
            int size = value.length + 1;
            frames.write(text[0].getBytes(StandardCharsets.ISO_8859_1));
            frames.write(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0});
            frames.write(value);
        }
        int size = frames.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0,
            (byte) ((size >>> 21) & 0x7F), (byte) ((size >>> 14) & 0x7F), (byte) ((size >>> 7) & 0x7F), (byte) (size & 0x7F)});
        frames.writeTo(tag);
        return tag.toByteArray();
    }

    private static byte[] html(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, boolean head, String status, String type, byte[] body)
            throws IOException {
        String headers = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /** The part of path between prefix and suffix, or null if path has not that form or the part is empty. */
    private static String between(String path, String prefix, String suffix) {
        if (!path.startsWith(prefix) || !path.endsWith(suffix) || path.length() <= prefix.length() + suffix.length()) {
            return null;
        }
        return path.substring(prefix.length(), path.length() - suffix.length());
    }

    /** One request or header line, read byte by byte so nothing past the headers is consumed. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
