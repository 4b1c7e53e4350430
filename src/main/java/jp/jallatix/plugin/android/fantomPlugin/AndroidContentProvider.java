package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class AndroidContentProvider {
    /**
     * The file-system path behind a picked URI (not uri.getPath()); null or empty when none is
     * known.
     */
    static String getPathFromUri(Context context, Uri uri) {
        // A file URI already carries the path, so no provider is asked.
        if ("file".equals(uri.getScheme())) return uri.getPath();

        // document, tree and tree-document URIs all end with the id that matters
        String id = uri.getLastPathSegment();
        // String.valueOf turns a null authority into "null" so the switch does not throw, and such
        // a URI falls through to the DATA query.
        switch (String.valueOf(uri.getAuthority())) {
            case "com.android.externalstorage.documents": {
                // The limit of 2 keeps later colons in the relative part. For example,
                // "1234-ABCD:Photos/2026" gives the volume "1234-ABCD" and "Photos/2026", which
                // becomes "/storage/1234-ABCD/Photos/2026". An id with no colon gives the volume
                // root.
                String[] parts = id.split(":", 2);
                String relative = parts.length > 1 ? parts[1] : "";
                // "primary" matches in any case and maps to the external storage directory. Every
                // other volume id is taken as a directory under /storage.
                File root = "primary".equalsIgnoreCase(parts[0])
                        ? Environment.getExternalStorageDirectory() : new File("/storage", parts[0]);
                return new File(root, relative).getPath();
            }
            case "com.android.providers.media.documents": {
                // Media ids are "type:number". The number must parse as a long, or parseLong
                // throws instead of this method returning null.
                String[] parts = id.split(":", 2);
                Uri table = getMediaTable(parts[0]);
                return getData(context, ContentUris.withAppendedId(table, Long.parseLong(parts[1])));
            }
            case "com.android.providers.downloads.documents":
                // A "raw:" id holds the path itself. Other download ids go on to the DATA query.
                if (id.startsWith("raw:")) return id.substring("raw:".length());
                break;
        }
        // The result is null when no row comes back and empty when the provider has no DATA
        // column, so callers must check for both.
        return getData(context, uri);
    }

    private static String getData(Context context, Uri uri) {
        Map<String, String> row = getRow(context, uri, new String[] { MediaStore.MediaColumns.DATA });
        return row == null ? null : row.get(MediaStore.MediaColumns.DATA);
    }

    /**
     * type is file, image, video or audio.
     */
    private static Uri getMediaTable(String type) {
        // Any type other than image, video or audio, including "file", uses the external Files
        // table.
        switch (type) {
            case "image": return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case "video": return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case "audio": return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            default: return MediaStore.Files.getContentUri("external");
        }
    }

    /**
     * The content URI of the MediaStore row of that type whose data is the path; null when the
     * path is empty or no row matches.
     */
    static Uri getMediaURIFromPath(Context context, String path, String type) {
        if (Utils.isNullOrEmpty(path)) return null;
        Uri table = getMediaTable(type);
        // The match is exact equality on the DATA column, and only the first matching row is used.
        try (Cursor cursor = context.getContentResolver().query(table, new String[] { BaseColumns._ID },
                MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            return ContentUris.withAppendedId(table, cursor.getLong(0));
        }
    }

    static String getContentURI(Context context, String path) {
        Uri uri = getMediaURIFromPath(context, path, "file");
        return uri == null ? null : uri.toString();
    }

    /**
     * The first row's values by column name. A column that the provider lacks or leaves null
     * gives an empty string. Null when no provider answers or there is no row.
     */
    static Map<String, String> getRow(Context context, Uri uri, String[] columns) {
        Map<String, String> row = new HashMap<>();
        // The null projection asks for every column, so a requested column the provider lacks
        // reads as "" rather than failing the query.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            for (String column : columns) {
                int index = cursor.getColumnIndex(column);
                String value = index < 0 ? null : cursor.getString(index);
                row.put(column, value == null ? "" : value);
            }
        } catch (Exception e) {
            return null;
        }
        return row;
    }

    static String getFileName(Context context, Uri uri) {
        Map<String, String> row = getRow(context, uri, new String[] { OpenableColumns.DISPLAY_NAME });
        return row == null ? null : row.get(OpenableColumns.DISPLAY_NAME);
    }

    /**
     * The last path segment, after its last '/' or ':'.
     */
    static String getFileNameFromPathSegment(Uri uri) {
        String segment = uri.getLastPathSegment();
        if (segment == null) return "";
        // lastIndexOf gives -1 when a character is absent, so +1 makes 0 and keeps the whole
        // segment. For example, "primary:Music/a.txt" gives "a.txt".
        return segment.substring(Math.max(segment.lastIndexOf('/'), segment.lastIndexOf(':')) + 1);
    }

    /**
     * -1 when the provider does not tell the size.
     */
    static long getFileSizeOrNegative(Context context, Uri uri) {
        Map<String, String> row = getRow(context, uri, new String[] { OpenableColumns.SIZE });
        // An empty value means the provider has no SIZE column or left it null.
        if (row == null || Utils.isNullOrEmpty(row.get(OpenableColumns.SIZE))) return -1;
        return Long.parseLong(row.get(OpenableColumns.SIZE));
    }

    /**
     * Takes the persistable grants that the intent carries, so that the document stays
     * reachable after a restart.
     */
    static void addPersistablePermission(Context context, Intent intent, Uri uri) {
        // Only the read and write bits may be passed to takePersistableUriPermission, so every
        // other flag is masked out.
        int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Nothing is taken unless the grant was marked persistable and carries read or write
        // access.
        if ((intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0 || flags == 0) return;
        context.getContentResolver().takePersistableUriPermission(uri, flags);
    }
}
