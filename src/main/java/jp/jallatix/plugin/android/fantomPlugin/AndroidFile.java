package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

final class AndroidFile {
    /**
     * The last part of the path; empty for a null or empty path.
     */
    static String getFileName(String path) {
        if (Utils.isNullOrEmpty(path)) return "";
        return new File(path).getName();
    }

    static long getFileSize(String path) {
        // File.length gives 0 for a missing file rather than throwing.
        return new File(path).length();
    }

    static String loadTextUri(Context context, Uri uri, String encoding) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // All bytes are gathered before decoding, so a multibyte character split across two
            // reads still decodes whole.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // An unknown encoding name throws UnsupportedEncodingException.
            return out.toString(encoding);
        }
    }

    /**
     * Replaces what the document held with the text.
     */
    static void saveTextUri(Context context, Uri uri, String text, String encoding) throws IOException {
        // "wt" truncates the document, so a shorter text leaves none of the old content behind.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(text.getBytes(encoding));
        }
    }

    /**
     * The i-th key gets the value read with the i-th code; keys with no value are left out, and a
     * file with no metadata that can be read gives an empty map.
     */
    static Map<String, String> getMetadata(String path, String[] keys, int[] keyCodes) {
        Map<String, String> row = new HashMap<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // keyCodes must be at least as long as keys.
            for (int i = 0; i < keys.length; i++) {
                String value = retriever.extractMetadata(keyCodes[i]);
                if (!Utils.isNullOrEmpty(value)) row.put(keys[i], value);
            }
        } catch (RuntimeException e) {
            // not a media file
        } finally {
            try {
                // The exception from release is swallowed so that the map is still returned.
                retriever.release();
            } catch (IOException e) { }
        }
        return row;
    }

    static void deleteDocument(Context context, Uri uri) throws IOException {
        if (!DocumentsContract.deleteDocument(context.getContentResolver(), uri)) {
            throw new IOException("Failed to delete " + uri);
        }
    }
}
