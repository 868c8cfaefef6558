package com.mivorio.dev137436.app222557;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A file's tags, for a file at a URL: its ID3v2 tag, which a file starts with, so only the tag is
 * read and not the rest. Executed with the file's URL.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    private final TrackCallback callback;

    public StreamMetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable doInBackground(String... uris) {
        TrackData data;
        try {
            URLConnection connection = new URL(uris[0]).openConnection();
            setTimeouts(connection);
            InputStream in = connection.getInputStream();
            try {
                data = readId3v2(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            data = null;
        }
        return report(callback, data);
    }
}
