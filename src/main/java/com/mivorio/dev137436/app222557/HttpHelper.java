/*
 * Opens checked HTTP connections and streams their bodies. connect rejects non-2xx answers, and
 * copy moves bytes while polling a ProgressCallback for cancellation. download builds on copy to
 * write into a .part file that is renamed into place only when complete, while readAll and
 * isUnacceptableType serve text fetches and content-type filtering.
 */
package com.mivorio.dev137436.app222557;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HttpURLConnection helpers for fetching files.
 */
public class HttpHelper {
    /**
     * Lets a download report how far it got and be stopped between chunks.
     */
    public interface ProgressCallback {
        /**
         * Asked with the number of bytes copied so far; true stops the copy.
         */
        boolean isCancelled(long bytes);

        /**
         * The number of bytes between checks; 0 or less means a check after every read.
         */
        int getChunkSize();

        void setTotalBytes(long total);
    }

    /**
     * Opens the connection and checks the answer. It never returns null: a refused request or an
     * HTTP error throws, with the status in the message, so the caller never takes a failed fetch
     * for a file.
     */
    public static HttpURLConnection connect(String url, String accept, int connectMs, int readMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        connection.setInstanceFollowRedirects(true);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        // getResponseCode sends the request. A 3xx that was not followed falls outside 200-299 and
        // also throws.
        int code = connection.getResponseCode();
        if ((code < 200) || (code >= 300)) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * Compares the media type of the answer, without its parameters ("text/html; charset=utf-8"
     * is text/html), with the list, ignoring case. An answer without a type is accepted.
     */
    public static boolean isUnacceptableType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // For example "Text/HTML ; charset=utf-8" becomes Text/HTML and then matches text/html.
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        type = type.trim();
        for (String unacceptable : mimeTypes) {
            if (type.equalsIgnoreCase(unacceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies in to out until in ends. A callback, when given, is asked after each of its chunks and
     * at the end whether to go on; false means it cancelled.
     */
    public static boolean copy(InputStream in, OutputStream out, ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        // Without a callback the check point is never reached, so callback is dereferenced in the
        // loop only when it is non-null.
        long nextCheck = (callback != null) ? callback.getChunkSize() : Long.MAX_VALUE;
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
            total += count;
            if (total >= nextCheck) {
                if (callback.isCancelled(total)) {
                    return false;
                }
                // With a chunk size of 65536, the first check falls at the first total at or past
                // 65536 and the next one 65536 past that total, since reads seldom end on a
                // boundary.
                nextCheck = total + callback.getChunkSize();
            }
        }
        // A final check catches a cancel made after the last chunk boundary.
        return (callback == null) || !callback.isCancelled(total);
    }

    /**
     * Reads in to its end as UTF-8 text.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes, null);
        return bytes.toString("UTF-8");
    }

    /**
     * Where a download to dest is written until it is complete.
     */
    public static File getTempFile(File dest) {
        // For example, /data/song.mp3 downloads into /data/song.mp3.part.
        return new File(dest.getPath() + ".part");
    }

    /**
     * Writes the body into a temporary file beside dest and renames it to dest only once all of it
     * has arrived, so dest never holds part of a file: a later request that finds dest takes it as
     * complete. After each chunk the callback is asked whether to go on; when cancelled, or on an
     * error, the partial data is deleted and dest is left as it was.
     */
    public static void download(HttpURLConnection connection, File dest, ProgressCallback callback) throws IOException {
        // Unlike copy, download needs a non-null callback, which is called before any data is
        // read.
        File temp = getTempFile(dest);
        boolean complete = false;
        try {
            // An unknown length is passed as 0, which the callbacks read as "total not known".
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                if (!copy(in, out, callback)) {
                    // A cancel returns without an exception. complete stays false, so the finally
                    // blocks close the streams and delete the partial file.
                    return;
                }
            }
            finally {
                out.close();
                in.close();
            }
            // An existing dest is deleted first. If that fails, the new data is thrown away and
            // the old file stays.
            if (dest.exists() && !dest.delete()) {
                throw new IOException("Unable to replace " + dest);
            }
            if (!temp.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
            complete = true;
        }
        finally {
            // The connection is released on every path: success, cancel or error.
            connection.disconnect();
            if (!complete) {
                temp.delete();
            }
        }
    }
}
