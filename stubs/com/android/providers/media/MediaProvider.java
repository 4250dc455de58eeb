package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks. It keeps the rows that
 * MediaStore.Images.Media.insertImage adds and the image bytes written through openFile, as files in the cache.
 * The start and the tests register it as a device has it.
 */
public class MediaProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override public boolean onCreate() { return true; }

    @Override public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        rows.set((int) ContentUris.parseId(uri) - 1, null);
        return file(uri).delete() ? 1 : 0;
    }

    /** One row per saved image: its id, display name and stored size in bytes. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE});
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == null) continue;
            Uri item = ContentUris.withAppendedId(uri, i + 1);
            cursor.addRow(new Object[] {i + 1, rows.get(i).getAsString(MediaStore.MediaColumns.DISPLAY_NAME), file(item).length()});
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri) + ".jpg");
    }
}
