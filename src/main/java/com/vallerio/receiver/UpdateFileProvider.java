/*
 * Serves the single downloaded update APK from the app's cache directory, read-only, under one
 * fixed content URI, so that another app such as the system installer can open it. Every method
 * that takes a URI calls checkUri first, so any other URI throws IllegalArgumentException, and
 * insert, delete and update always throw UnsupportedOperationException.
 */
package com.vallerio.receiver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    public static final int openFlags = 0;

    @Override public final boolean onCreate() { return true; }

    /**
     * Compares the whole URI built from the package name, so another path or an added query string
     * is rejected.
     */
    public final void checkUri(Uri uri) {
        if (!Uri.parse("content://" + getContext().getPackageName() + ".updates/receiver.apk").equals(uri)) {
            throw new IllegalArgumentException("Unknown update");
        }
    }

    @Override public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        checkUri(uri);
        // Any mode other than exactly "r", such as "rw" or "w", is rejected.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        // Opening fails with FileNotFoundException when the APK is not in the cache.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "receiver-update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public final String getType(Uri uri) { checkUri(uri); return "application/vnd.android.package-archive"; }

    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        checkUri(uri);
        // With a null projection it returns the display name and size, the columns clients of
        // openable documents read.
        if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = "BOSS计时器.apk";
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // File.length returns 0 for a missing file, so the size reads 0 instead of
                // failing.
                row[i] = new File(getContext().getCacheDir(), "receiver-update.apk").length();
            } else {
                // Unknown columns are returned as null and still get a slot in the single row.
                row[i] = null;
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public final Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

    @Override public final int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public final int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
