/*
 * Reads a bundled asset's tags on a background thread. The ID3v2 tag is parsed from the start of
 * the stream. Only when that yields nothing, and the asset is long enough, is the fixed-size ID3v1
 * block at its end read and parsed. The result, or null after any I/O error, is handed to report
 * together with the callback.
 */
package com.mivorio.dev137436.app222557;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A file's tags, for a file among the app's assets: its ID3v2 tag, or where it has none, its
 * ID3v1 tag. Executed with the asset's descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackCallback callback;

    public AssetMetadataTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        TrackData data = null;
        try {
            FileInputStream in = descriptor.createInputStream();
            try {
                data = readId3v2(in);
                // An asset shorter than one ID3v1 block can't hold that tag, and the positional
                // read below would then start before the asset.
                if (data == null && descriptor.getLength() >= ID3V1_SIZE) {
                    // Read by position, as the asset may sit inside the APK.
                    ByteBuffer last = ByteBuffer.allocate(ID3V1_SIZE);
                    // The position is absolute within the underlying file: start offset plus
                    // length minus ID3V1_SIZE lands on the asset's last ID3V1_SIZE bytes, whatever
                    // the stream's own position.
                    in.getChannel().read(last, descriptor.getStartOffset() + descriptor.getLength() - ID3V1_SIZE);
                    data = parseId3v1(last.array());
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A failure anywhere, even after readId3v2 has returned tags, reports no tags at all.
            data = null;
        }
        return report(callback, data);
    }
}
