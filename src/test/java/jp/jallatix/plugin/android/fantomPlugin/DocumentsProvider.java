/*
 * Keeps shared static maps from content URI to file and to _data path. document() fills both maps
 * and must run before a URI is queried, opened or deleted. query, openFile and call look the URI
 * up in those maps.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a documents provider for the tests: each document is a file of the test's, with the
 * file's name and size, the _data path that the test gives (or none), and android:deleteDocument.
 */
public class DocumentsProvider extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    static final Map<Uri, File> files = new HashMap<>();
    static final Map<Uri, String> data = new HashMap<>();

    static Uri document(File file, String dataPath) {
        // The URI ends in the file's name, so two files with the same name get one URI and the
        // later call replaces the earlier entries.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/document/" + file.getName());
        files.put(uri, file);
        data.put(uri, dataPath);
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // With a URI that was never registered, or whose file is gone, the cursor keeps these
        // three columns and has no rows.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.DATA });
        File file = files.get(uri);
        // The _data column is null when the test passed no path.
        if (file != null && file.exists()) cursor.addRow(new Object[] { file.getName(), file.length(), data.get(uri) });
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into the open flags.
        return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            // After this delete, file.exists() is false, so a later query on the same URI returns
            // no rows.
            files.get((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI)).delete();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
