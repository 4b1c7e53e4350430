package jp.jallatix.plugin.android.fantomPlugin;

import android.graphics.BitmapFactory;

final class AndroidImage {
    static final class Info {
        int width;
        int height;
        /**
         * Empty when the size was read, otherwise why it was not.
         */
        String error = "";
    }

    /**
     * Reads only the image's bounds; the pixels are not decoded.
     */
    static Info getSize(String path) {
        Info info = new Info();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeFile then returns no bitmap and only fills in the out fields.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // When the file cannot be decoded, the out fields are -1 or 0, so both must be checked.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            info.error = "Not a readable image: " + path;
        } else {
            info.width = options.outWidth;
            info.height = options.outHeight;
        }
        return info;
    }
}
