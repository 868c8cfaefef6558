/*
 * Runs the metadata tasks against a Station stub, which is started fresh for each test and stopped
 * after it, and checks their static parsers on byte arrays built here. Tasks go through
 * AsyncTask.execute. The result is waited on, then the main looper is idled so the callbacks
 * posted from onPostExecute reach the listener fields. calls counts every callback of either kind,
 * which lets a test prove exactly one report per run, or none after cancel. The helpers at the end
 * build ID3v2 tags with syncsafe sizes and 128-byte ID3v1 tags byte by byte.
 */
package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev137436.app222557.stubs.Station;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Holds the stub server for one test; stopStation frees it even when the test fails.
     */
    private Station station;
    /** What the callbacks were told, as the screens' status-page listeners and tag callbacks are told it. */
    private TrackInfo info;
    /**
     * Set only by onError; stays null while every run succeeds.
     */
    private String errorUrl;
    private int errorCode;
    /**
     * Set by the tag callback, which is also called with null when no tags could be read.
     */
    private TrackData data;
    /**
     * Counts every callback of both kinds across the whole test.
     */
    private int calls;

    private final RemoteMetadataTask.StatusPageListener listener = new RemoteMetadataTask.StatusPageListener() {
        @Override
        public void onInfoLoaded(TrackInfo loaded) {
            info = loaded;
            calls++;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
            calls++;
        }
    };
    private final TrackCallback callback = new TrackCallback() {
        @Override
        public void onTrackData(TrackData read) {
            data = read;
            calls++;
        }
    };

    @Before
    public void startStation() throws Exception {
        station = Station.start(0);
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Runs the task on AsyncTask's own background executor, then lets the main thread take its report. */
    @SafeVarargs
    private final <P> void run(MetadataTask<P> task, P... params) throws Exception {
        // get() blocks until doInBackground returns, or throws after twenty seconds; the idle then
        // runs the report that was posted to the main thread.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusCountsTheOpenStream() throws Exception {
        String stream = station.url("/stream/live");
        // Reading the first kilobyte makes the station count this open connection as a listener
        // while the status request runs.
        InputStream listening = new URL(stream).openStream();
        try {
            listening.read(new byte[1024]);
            run(new RemoteMetadataTask(listener), stream);
        } finally {
            listening.close();
        }
        assertEquals(1, calls);
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        // The fixed limit and bitrate come from the stub's status page.
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertTrue(info.getSongTitle(), info.getSongTitle().contains(" - "));
    }

    @Test
    public void urlFileTags() throws Exception {
        run(new StreamMetadataTask(callback), station.url("/files/morning.mp3"));
        assertEquals("The Loopbacks", data.artist);
        assertEquals("Local Host", data.album);
        assertEquals("2019", data.year);
    }

    /** An asset lies inside the APK: its descriptor starts and ends within a bigger file. Here it has an ID3v1 tag only. */
    @Test
    public void assetFileTagsFromItsOwnBytes() throws Exception {
        // 300 zero bytes, then the 128-byte tag, then 200 more: the tag sits at bytes 300 to 427
        // of a 628-byte file.
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        apk.write(new byte[300]);
        apk.write(id3v1("Song", "Asset Artist", "Asset Album", "1999"));
        apk.write(new byte[200]);
        File file = File.createTempFile("asset", ".apk");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        apk.writeTo(out);
        out.close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 100, 328);
        run(new AssetMetadataTask(callback), asset);
        assertEquals("Asset Artist", data.artist);
        assertEquals("Asset Album", data.album);
        assertEquals("1999", data.year);
    }

    /** Unreadable and HTTP-error pages are kept by the screens as lastBadHtml (the stream's URL); unreachable is not. */
    @Test
    public void errorsReachTheErrorPath() throws Exception {
        String stream = station.url("/stream/live");
        // The stub now serves a status page that cannot be parsed, which is reported as
        // ERROR_UNREADABLE against the stream's URL.
        station.statusBroken = true;
        run(new RemoteMetadataTask(listener), stream);
        assertEquals(stream, errorUrl);
        assertEquals(RemoteMetadataTask.ERROR_UNREADABLE, errorCode);

        run(new StreamMetadataTask(callback), station.url("/files/none.mp3"));
        // A missing file still produces one tag callback, with null; that is why three calls are
        // counted at the end.
        assertNull(data);

        // A port held but not listening, as a stopped station's is: a freed port could be taken by another server.
        Socket stopped = new Socket();
        // Binding without listen() holds a port that refuses connections, which the task reports
        // as ERROR_UNREACHABLE.
        stopped.bind(new InetSocketAddress("127.0.0.1", 0));
        try {
            run(new RemoteMetadataTask(listener), "http://127.0.0.1:" + stopped.getLocalPort() + "/stream/live");
        } finally {
            stopped.close();
        }
        assertEquals(RemoteMetadataTask.ERROR_UNREACHABLE, errorCode);
        // One error, one null tag callback and one more error: no success was ever reported.
        assertEquals(3, calls);
        assertNull(info);
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        RemoteMetadataTask task = new RemoteMetadataTask(listener);
        task.execute(station.url("/stream/live"));
        // Cancelled straight after start; the sleep gives the background work time to end before
        // the idle would deliver any report.
        task.cancel(true);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls);
    }

    @Test
    public void statusPageParse() {
        // The body holds six numbers in this order: current, status, peak, max, unique, bitrate.
        // Everything after the sixth comma is the title, commas and entities kept, so
        // 7,0,9,100,5,64 fills those fields.
        TrackInfo parsed = RemoteMetadataTask.parseStatusPage(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>7,0,9,100,5,64,Tom, Dick &amp; Harry"
                        + "</body></html>");
        assertEquals(7, parsed.currentListeners);
        assertEquals(0, parsed.status);
        assertEquals(9, parsed.peakListeners);
        assertEquals(100, parsed.maxListeners);
        assertEquals(5, parsed.uniqueListeners);
        assertEquals(64, parsed.bitrate);
        assertEquals("Tom, Dick &amp; Harry", parsed.getSongTitle());
        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", RemoteMetadataTask.parseStatusPage("<body>1,1,1,1,1,128,</body>").getSongTitle());
        // A body that is not numbers, a number field that does not parse, or text with no body tag
        // each yields null.
        assertNull(RemoteMetadataTask.parseStatusPage("<body>Server is updating</body>"));
        assertNull(RemoteMetadataTask.parseStatusPage("<body>1,1,x,1,1,128,Song</body>"));
        assertNull(RemoteMetadataTask.parseStatusPage("1,1,1,1,1,128,Song"));
    }

    /** ID3v2.4: syncsafe frame sizes, UTF-16 and UTF-8 text, TDRC timestamps, a data length indicator. */
    @Test
    public void id3v24Tags() throws Exception {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // TIT2 is written but no title is checked.
        frames.write(frame4("TIT2", 0, text(3, "Ignored".getBytes(StandardCharsets.UTF_8))));
        // Encoding 1 with the 0xff 0xfe byte order mark; only the value before the NUL separator
        // is kept as the artist.
        frames.write(frame4("TPE1", 0, text(1, "Ærtist\0Second".getBytes(StandardCharsets.UTF_16LE), 0xff, 0xfe)));
        byte[] album = text(3, "Albüm".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream withLength = new ByteArrayOutputStream();
        // Format flag 0x01 adds this four-byte data length before the text, and the reader must
        // skip it to reach the album.
        withLength.write(new byte[] {0, 0, 0, (byte) album.length});
        withLength.write(album);
        frames.write(frame4("TALB", 0x01, withLength.toByteArray()));
        frames.write(frame4("TDRC", 0, text(0, "2004-05-06".getBytes(StandardCharsets.ISO_8859_1))));
        // Zero padding after the last frame, where reading has to stop.
        frames.write(new byte[16]);
        TrackData tags = MetadataTask.readId3v2(new ByteArrayInputStream(tag(4, 0, frames.toByteArray())));
        assertEquals("Ærtist", tags.artist);
        assertEquals("Albüm", tags.album);
        assertEquals("2004", tags.year);
    }

    /** ID3v2.3 unsynchronised: the zero after each 0xFF is taken out before frames are read; absent frames are empty. */
    @Test
    public void id3v23UnsynchronisedTagAndOtherVersions() throws Exception {
        // After the zero following 0xFF is removed, this is 4 bytes: encoding 0, then A, 0xFF and
        // B, which is why the frame header declares size 4.
        byte[] value = {0, 'A', (byte) 0xff, 0, 'B'};
        // A version 3 frame size is a plain 32-bit number, not syncsafe, followed by two flag
        // bytes.
        byte[] frame = {'T', 'P', 'E', '1', 0, 0, 0, 4, 0, 0};
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(frame);
        frames.write(value);
        TrackData tags = MetadataTask.readId3v2(new ByteArrayInputStream(tag(3, 0x80, frames.toByteArray())));
        assertEquals("A\u00ffB", tags.artist);
        assertEquals("", tags.album);
        assertEquals("", tags.year);
        // Major version 2, and input with no ID3 header, both yield null.
        assertNull(MetadataTask.readId3v2(new ByteArrayInputStream(tag(2, 0, new byte[20]))));
        assertNull(MetadataTask.readId3v2(new ByteArrayInputStream(new byte[20])));

        byte[] v1 = id3v1("Title", "Artist   ", "Album", "2001");
        // Trailing spaces are trimmed from the fixed-width field.
        assertEquals("Artist", MetadataTask.parseId3v1(v1).artist);
        assertEquals("2001", MetadataTask.parseId3v1(v1).year);
        // Breaking the leading marker makes the block no longer count as a tag.
        v1[0] = 'X';
        assertNull(MetadataTask.parseId3v1(v1));
    }

    /**
     * Lays out an encoding byte, then any prefix bytes such as a byte order mark, then the value.
     */
    private static byte[] text(int encoding, byte[] value, int... prefix) {
        byte[] text = new byte[1 + prefix.length + value.length];
        text[0] = (byte) encoding;
        for (int i = 0; i < prefix.length; i++) {
            text[1 + i] = (byte) prefix[i];
        }
        System.arraycopy(value, 0, text, 1 + prefix.length, value.length);
        return text;
    }

    /**
     * A version 4 frame header: four-byte id, syncsafe size, status flags left zero, then the
     * format flags.
     */
    private static byte[] frame4(String id, int formatFlags, byte[] data) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(id.getBytes(StandardCharsets.ISO_8859_1));
        frame.write(syncsafe(data.length));
        frame.write(new byte[] {0, (byte) formatFlags});
        frame.write(data);
        return frame.toByteArray();
    }

    /**
     * Header of marker, major version, revision 0, flags and syncsafe body size; the two bytes
     * after the body are outside that size, so a reader must stop at the declared length.
     */
    private static byte[] tag(int version, int flags, byte[] body) throws Exception {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] {'I', 'D', '3', (byte) version, 0, (byte) flags});
        tag.write(syncsafe(body.length));
        tag.write(body);
        tag.write(new byte[] {(byte) 0xff, (byte) 0xfb});
        return tag.toByteArray();
    }

    /**
     * Seven bits per byte with the high bit clear; for example, 200 becomes {0, 0, 1, 72}, since
     * 200 = 1 × 128 + 72.
     */
    private static byte[] syncsafe(int size) {
        return new byte[] {(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)};
    }

    /**
     * Places "TAG", title, artist, album and year at offsets 0, 3, 33, 63 and 93 of a 128-byte
     * block; bytes not written stay zero.
     */
    private static byte[] id3v1(String title, String artist, String album, String year) {
        byte[] tag = new byte[128];
        String[] fields = {"TAG", title, artist, album, year};
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(field, 0, tag, offsets[i], field.length);
        }
        return tag;
    }
}
