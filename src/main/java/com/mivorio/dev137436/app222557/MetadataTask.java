/*
 * Base for AsyncTasks whose background work returns a Runnable, which onPostExecute runs on the
 * main thread; it also holds static ID3 helpers. readId3v2 reads a 10-byte header, sizes the body
 * with id3v2Size and hands both to parseId3v2, which walks the frames. parseId3v1 reads fixed
 * fields from a 128-byte tail. Both produce TrackData with artist, album and year, each empty
 * where the tag lacks it.
 */
package com.mivorio.dev137436.app222557;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The track-info dialog's background work; a screen keeps the running one in trackInfoTask and
 * cancels it when it goes. The work ends in the report to make, which is made on the main thread,
 * because the screens' callbacks open dialogs; a cancelled task makes none.
 *
 * The tag tasks share the ID3 reader below: ID3v2.3 and 2.4 at the start of a file, ID3v1 in its
 * last 128 bytes.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Runnable> {
    /** A station or file host that doesn't answer within this long is given up. */
    static final int TIMEOUT_MILLIS = 15000;
    static final int ID3V2_HEADER_SIZE = 10;
    static final int ID3V1_SIZE = 128;

    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    /**
     * Indexed by the encoding byte that opens a text frame: 0 is Latin-1, 1 is UTF-16 with a byte
     * order mark, 2 is UTF-16BE and 3 is UTF-8.
     */
    private static final Charset[] TEXT_ENCODINGS = {
            ISO_8859_1, Charset.forName("UTF-16"), Charset.forName("UTF-16BE"), Charset.forName("UTF-8") };

    @Override
    protected void onPostExecute(Runnable report) {
        // Subclasses must return a non-null report. AsyncTask skips this method for a cancelled
        // task, so nothing is shown then.
        report.run();
    }

    /** Without timeouts one silent host would hold up every later task on the serial executor. */
    static void setTimeouts(URLConnection connection) {
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
    }

    /** The report that gives data to the callback. */
    static Runnable report(final TrackCallback callback, final TrackData data) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onTrackData(data);
            }
        };
    }

    /** Reads the ID3v2 tag that in starts with, and nothing after it; null where there is none. */
    static TrackData readId3v2(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[ID3V2_HEADER_SIZE];
        // A stream shorter than the header or the stated size makes readFully throw EOFException.
        data.readFully(header);
        int size = id3v2Size(header);
        if (size < 0) {
            return null;
        }
        byte[] body = new byte[size];
        data.readFully(body);
        return parseId3v2(header, body);
    }

    /** The size of the tag after its header, or -1 where the header is not that of ID3v2.3 or 2.4. */
    static int id3v2Size(byte[] header) {
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (header[3] != 3 && header[3] != 4)) {
            return -1;
        }
        // Bytes 6 to 9 hold the size, which leaves out the 10-byte header; for example 00 00 02 01
        // gives 2 << 7 | 1 = 257.
        return syncsafe(header, 6);
    }

    /**
     * Artist (TPE1), album (TALB) and year (TYER in 2.3, the year of TDRC in 2.4) from the tag's
     * frames. Compressed or encrypted frames are skipped; unsynchronisation is undone.
     */
    static TrackData parseId3v2(byte[] header, byte[] body) {
        // header[3] is the major version and header[5] holds the tag flags: 0x80 for
        // unsynchronisation and 0x40 for an extended header.
        int version = header[3];
        int flags = header[5];
        // In 2.3 the whole tag is unsynchronised, frame sizes included; in 2.4 each frame is.
        if (version == 3 && (flags & 0x80) != 0) {
            body = resynchronise(body);
        }
        int pos = 0;
        if ((flags & 0x40) != 0) {
            // The extended header: in 2.3 its size leaves out the size's own 4 bytes.
            pos = version == 3 ? 4 + bigEndian(body, 0) : syncsafe(body, 0);
        }
        String artist = "";
        String album = "";
        String year = "";
        // The frames run until padding (a zero byte where an id would start), until fewer than 10
        // bytes remain, or until a frame overruns the body. A pos below zero also stops the loop.
        while (pos >= 0 && pos + 10 <= body.length && body[pos] != 0) {
            String id = new String(body, pos, 4, ISO_8859_1);
            int size = version == 4 ? syncsafe(body, pos + 4) : bigEndian(body, pos + 4);
            int frameFlags = body[pos + 9];
            int start = pos + 10;
            pos = start + size;
            if (size < 0 || pos > body.length) {
                break;
            }
            // These are the compression and encryption bits: 0x08 and 0x04 in 2.4, 0x80 and 0x40
            // in 2.3. pos already points past the skipped frame.
            if ((frameFlags & (version == 4 ? 0x0c : 0xc0)) != 0) {
                continue;
            }
            byte[] frame = Arrays.copyOfRange(body, start, pos);
            if (version == 4) {
                if ((frameFlags & 0x01) != 0) {
                    // A data length indicator comes before the data.
                    frame = Arrays.copyOfRange(frame, Math.min(4, frame.length), frame.length);
                }
                // In 2.4 a frame is resynchronised when either its own flag or the tag-wide flag
                // is set.
                if ((frameFlags & 0x02) != 0 || (flags & 0x80) != 0) {
                    frame = resynchronise(frame);
                }
            }
            // A later frame with the same id overwrites an earlier one.
            if (id.equals("TPE1")) {
                artist = text(frame);
            } else if (id.equals("TALB")) {
                album = text(frame);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                String time = text(frame);
                // Keeps the first four characters, so TDRC 2004-05-12 gives 2004, while TYER 1999
                // stays as it is.
                year = time.length() > 4 ? time.substring(0, 4) : time;
            }
        }
        return new TrackData(artist, album, year);
    }

    /** The ID3v1 tag in a file's last 128 bytes; null where they hold none. */
    static TrackData parseId3v1(byte[] last) {
        // last needs at least 97 bytes for the year field. The title at offset 3 is not read.
        if (last[0] != 'T' || last[1] != 'A' || last[2] != 'G') {
            return null;
        }
        // The offsets follow the fixed ID3v1 layout: TAG, then title, artist, album and year in
        // fields of 30, 30, 30 and 4 bytes.
        return new TrackData(field(last, 33, 30), field(last, 63, 30), field(last, 93, 4));
    }

    /** A text frame's first value: its first byte names the encoding, a zero ends a value. */
    private static String text(byte[] frame) {
        // An empty frame or an unknown encoding byte gives an empty string rather than an
        // exception.
        if (frame.length == 0 || frame[0] < 0 || frame[0] >= TEXT_ENCODINGS.length) {
            return "";
        }
        String text = new String(frame, 1, frame.length - 1, TEXT_ENCODINGS[frame[0]]);
        // Searching the decoded text for a zero character also finds a two-byte UTF-16 terminator.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /** ID3v1 fields are Latin-1, padded with zeros or spaces. */
    private static String field(byte[] tag, int offset, int length) {
        String text = new String(tag, offset, length, ISO_8859_1);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /** Unsynchronisation put a zero after every 0xFF that could be taken for a frame sync; take them out. */
    private static byte[] resynchronise(byte[] data) {
        byte[] out = new byte[data.length];
        int length = 0;
        for (int i = 0; i < data.length; i++) {
            out[length++] = data[i];
            // For example FF 00 E0 becomes FF E0. A trailing FF, or an FF before a non-zero byte,
            // is kept.
            if (data[i] == (byte) 0xff && i + 1 < data.length && data[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, length);
    }

    /** Four bytes of 7 bits each. */
    private static int syncsafe(byte[] b, int offset) {
        return (b[offset] & 0x7f) << 21 | (b[offset + 1] & 0x7f) << 14 | (b[offset + 2] & 0x7f) << 7 | (b[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int offset) {
        // Masking with 0xff stops sign extension. A first byte of 0x80 or above gives a negative
        // size, which the frame loop treats as the end.
        return (b[offset] & 0xff) << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8 | (b[offset + 3] & 0xff);
    }
}
