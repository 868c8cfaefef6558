package com.mivorio.dev137436.app222557;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A live stream's status, from its station's status page: the Shoutcast v1 "/7.html" at the
 * stream's host and port, whose body is one comma-separated line,
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Executed with the stream's URL.
 */
public class RemoteMetadataTask extends MetadataTask<String> {
    /** The page was had but holds no status line. */
    static final int ERROR_UNREADABLE = -1;
    /** The station could not be reached, or stopped answering. */
    static final int ERROR_UNREACHABLE = -2;
    /** The station answered with an HTTP error: it has no status page. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /**
     * Told on the main thread. onError's url is the stream's URL, whose status page failed; the
     * screens keep it for -1 and -3, the errors that asking again would not mend, and compare it
     * with item URLs so they don't ask again.
     */
    public interface StatusPageListener {
        void onInfoLoaded(TrackInfo info);

        void onError(String url, int code);
    }

    private final StatusPageListener listener;

    public RemoteMetadataTask(StatusPageListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        final String uri = uris[0];
        String page;
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            try {
                setTimeouts(connection);
                // A Shoutcast v1 server gives its pages to browsers only, and the stream to others.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return error(uri, ERROR_NO_STATUS_PAGE);
                }
                page = HttpHelper.readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return error(uri, ERROR_UNREACHABLE);
        }
        final TrackInfo info = parseStatusPage(page);
        if (info == null) {
            return error(uri, ERROR_UNREADABLE);
        }
        return new Runnable() {
            @Override
            public void run() {
                listener.onInfoLoaded(info);
            }
        };
    }

    private Runnable error(final String url, final int code) {
        return new Runnable() {
            @Override
            public void run() {
                listener.onError(url, code);
            }
        };
    }

    /** The status line between body tags, e.g. "3,1,5,32,2,128,Artist - Song"; null where the page has none. */
    static TrackInfo parseStatusPage(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
