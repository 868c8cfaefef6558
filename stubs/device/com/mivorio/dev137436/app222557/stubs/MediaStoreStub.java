package com.mivorio.dev137436.app222557.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's MediaStore provider (authority "media") in tests: it keeps each inserted
 * row's values in memory and its file in a temporary folder, and answers a row's MIME type, which
 * RingtoneManager asks for before it takes a sound. A row's file is written through an output stream
 * registered with Robolectric's ContentResolver, since a ParcelFileDescriptor can't be closed on
 * this JVM.
 */
public class MediaStoreStub extends ContentProvider {
    public final Map<Long, ContentValues> rows = new HashMap<>();
    private File folder;
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        try {
            folder = File.createTempFile("media", "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return folder.delete() && folder.mkdirs();
    }

    /** The file that holds a row's data. */
    public File file(Uri uri) {
        return new File(folder, String.valueOf(ContentUris.parseId(uri)));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, new ContentValues(values));
        // The row's Uri is always under the external audio collection, whatever uri the insert was
        // made on, whereas the system provider files a row under the collection it was inserted
        // into.
        final Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file(row));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return row;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    /**
     * This stub always gives null, unlike the system MediaStore, which answers a query with a
     * Cursor over its rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }
}
