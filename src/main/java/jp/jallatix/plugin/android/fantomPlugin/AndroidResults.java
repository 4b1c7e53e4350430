/*
 * Routes Android activity results back to callbacks registered under string keys. A caller
 * registers a UnityCallback per key with setListener and can store options for a request with
 * setTag. When onActivityResult gets a request code, it reads those options and builds a result:
 * either a plain string, or a JSON object of file, image, video or audio details gathered from the
 * content provider, MediaStore rows and file metadata. It stores that result on the listener with
 * setResult, then fires the listener with invoke. Successes and failures mostly go to separate
 * keys, and both static maps are shared by all callers until release clears them.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AndroidResults {
    /**
     * Request codes matched in onActivityResult's switch. Each must be distinct, because duplicate
     * case labels would not compile.
     */
    static final int RESULTS_RECOGNITION = 1;
    static final int RESULTS_WIFI_SETTINGS = 10;
    static final int RESULTS_BLUETOOTH_ENABLE = 11;
    static final int RESULTS_GALLERY = 20;
    static final int RESULTS_GALLERY_VIDEO = 21;
    static final int RESULTS_OPEN_DOCUMENT = 30;
    static final int RESULTS_OPEN_DOCUMENT_IMAGE = 31;
    static final int RESULTS_OPEN_DOCUMENT_VIDEO = 32;
    static final int RESULTS_OPEN_DOCUMENT_AUDIO = 33;
    static final int RESULTS_LOAD_TEXT = 35;
    static final int RESULTS_CREATE_DOCUMENT = 40;
    static final int RESULTS_SAVE_TEXT = 45;
    static final int RESULTS_OPEN_DOCUMENT_TREE = 50;
    static final int RESULTS_CONFIRM_DEVICE_CREDENTIALS = 90;

    // zxing
    static final int RESULTS_QR_ZXING = IntentIntegrator.REQUEST_CODE;

    /**
     * Per-request options keyed by a KEY constant. Depending on the request, a value is a Map of
     * INFO_* entries, a Boolean, or a session ID string. setTag writes it, and the getTag helpers
     * read it back with defaults.
     */
    private static final Map<String, Object> Tag = new HashMap<>();
    /**
     * One listener per KEY string. setListener replaces and disposes any previous one, and
     * setResult and invoke silently do nothing for keys that have none.
     */
    private static final Map<String, UnityCallback> ResultListeners = new HashMap<>();

    /**
     * Status strings placed in the credential JSON under INFO_STATUS.
     */
    final class CREDENTIALS {
        public static final String OK = "SUCCESS_CREDENTIALS";
        public static final String NG = "UNAUTHORIZED_CREDENTIALS";
        public static final String ERROR_NOT_SUPPORTED = "ERROR_NOT_SUPPORTED";
    }

    /**
     * Strings sent to the load-text and save-text error listeners. Unknown-failure strings get ",
     * resultCode = N" appended.
     */
    final class TEXT {
        public static final String ERROR_LOAD_TEXT_UNKOWN = "ERROR_LOAD_TEXT_UNKOWN";
        public static final String ERROR_SAVE_TEXT_UNKOWN = "ERROR_SAVE_TEXT_UNKOWN";
        public static final String CANCEL_SAVE_TEXT = "CANCEL_SAVE_TEXT";
        public static final String CANCEL_LOAD_TEXT = "CANCEL_LOAD_TEXT";
    }

    /**
     * Error and cancel strings for document pickers. The tree constants send "OPEN_FOLDER" text
     * even though their names say DOCUMENT_TREE, and listeners receive the values.
     */
    final class DOCUMENT {
        public static final String ERROR_CREATE_DOCUMENT_UNKOWN = "ERROR_CREATE_DOCUMENT_UNKOWN";
        public static final String ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE = "ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE";
        public static final String ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED = "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED";
        public static final String ERROR_OPEN_DOCUMENT_UNKOWN = "ERROR_OPEN_DOCUMENT_UNKOWN";
        public static final String ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE = "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE";
        public static final String ERROR_OPEN_DOCUMENT_TREE_GET_PATH_FAILURE = "ERROR_OPEN_FOLDER_GET_PATH_FAILURE";
        public static final String ERROR_OPEN_DOCUMENT_TREE_UNKOWN = "ERROR_OPEN_FOLDER_UNKOWN";
        public static final String CANCEL_OPEN_DOCUMENT_TREE = "CANCEL_OPEN_FOLDER";
        public static final String CANCEL_OPEN_DOCUMENT = "CANCEL_OPEN_DOCUMENT";
        public static final String CANCEL_CREATE_DOCUMENT = "CANCEL_CREATE_DOCUMENT";
    }

    /**
     * Gallery error and cancel strings, shared by the image and video gallery keys.
     */
    final class GALLERY {
        public static final String ERROR_GALLERY_UNKNOWN = "ERROR_GALLERY_UNKNOWN";
        public static final String ERROR_GALLERY_GET_PATH_FAILURE = "ERROR_GALLERY_GET_PATH_FAILURE";
        public static final String CANCEL_GALLERY = "CANCEL_GALLERY";
    }

    /**
     * Bluetooth strings. Unlike the file pickers, success and failure both go to
     * KEY.RESULTS_BLUETOOTH_ENABLE.
     */
    final class BLUETOOTH {
        public static final String SUCCESS_BLUETOOTH_ENABLE = "SUCCESS_BLUETOOTH_ENABLE";
        public static final String ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE = "ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE";
        public static final String ERROR_BLUETOOTH_ENABLE_UNKOWN = "ERROR_BLUETOOTH_ENABLE_UNKOWN";
        public static final String CANCEL_BLUETOOTH_ENABLE = "CANCEL_BLUETOOTH_ENABLE";
    }

    /**
     * Wi-Fi settings strings. A canceled result maps to CLOSED rather than to an error, and all
     * three go to KEY.RESULTS_WIFI_SETTINGS.
     */
    final class WIFI {
        public static final String SUCCESS_WIFI_SETTINGS = "SUCCESS_WIFI_SETTINGS";
        public static final String ERROR_WIFI_SETTINGS_UNKNOWN = "ERROR_WIFI_SETTINGS_UNKNOWN";
        public static final String CLOSED_WIFI_SETTINGS = "CLOSED_WIFI_SETTINGS";
    }


    /**
     * String keys for the listener and tag maps. They are separate from the int request codes of
     * the same names, and the ERROR_* keys are listener slots, not messages, even where a value
     * matches a message string.
     */
    final class KEY {
        // android.speech.SpeechRecognizer
        static final String RESULTS_RECOGNITION    = "RESULTS_RECOGNITION";

        // android.content.Intent Wifi / Bluetooth
        static final String RESULTS_WIFI_SETTINGS     = "RESULTS_WIFI_SETTINGS";
        static final String RESULTS_BLUETOOTH_ENABLE  = "RESULTS_BLUETOOTH_ENABLE";

        // GetGallery
        static final String RESULTS_GALLERY         = "RESULTS_GALLERY";
        static final String RESULTS_GALLERY_VIDEO   = "RESULTS_GALLERY_VIDEO";
        static final String ERROR_GALLERY           = "ERROR_GALLERY_UNKNOWN";
        static final String ERROR_GALLERY_VIDEO     = "ERROR_GALLERY_VIDEO_UNKNOWN";

        // ACTION_OPEN_DOCUMENT
        static final String RESULTS_OPEN_DOCUMENT        = "RESULTS_OPEN_DOCUMENT";
        static final String RESULTS_OPEN_DOCUMENT_IMAGE  = "RESULTS_OPEN_DOCUMENT_IMAGE";
        static final String RESULTS_OPEN_DOCUMENT_VIDEO  = "RESULTS_OPEN_DOCUMENT_VIDEO";
        static final String RESULTS_OPEN_DOCUMENT_AUDIO  = "RESULTS_OPEN_DOCUMENT_AUDIO";
        static final String ERROR_OPEN_DOCUMENT          = "ERROR_OPEN_DOCUMENT";
        static final String ERROR_OPEN_DOCUMENT_IMAGE    = "ERROR_OPEN_DOCUMENT_IMAGE";
        static final String ERROR_OPEN_DOCUMENT_VIDEO    = "ERROR_OPEN_DOCUMENT_VIDEO";
        static final String ERROR_OPEN_DOCUMENT_AUDIO    = "ERROR_OPEN_DOCUMENT_AUDIO";

        // ACTION_OPEN_DOCUMENT_TREE
        static final String RESULTS_OPEN_DOCUMENT_TREE = "RESULTS_OPEN_DOCUMENT_TREE";
        static final String ERROR_OPEN_DOCUMENT_TREE   = "ERROR_OPEN_DOCUMENT_TREE";

        // ACTION_OPEN_DOCUMENT for Text
        static final String RESULTS_LOAD_TEXT = "RESULTS_LOAD_TEXT";
        static final String ERROR_LOAD_TEXT   = "ERROR_LOAD_TEXT_UNKOWN";

        // ACTION_CREATE_DOCUMENT for Text
        static final String RESULTS_SAVE_TEXT = "RESULTS_SAVE_TEXT";
        static final String ERROR_SAVE_TEXT     = "ERROR_SAVE_TEXT_UNKOWN";

        // ACTION_CREATE_DOCUMENT for Other
        static final String RESULTS_CREATE_DOCUMENT = "RESULTS_CREATE_DOCUMENT";
        static final String ERROR_CREATE_DOCUMENT   = "ERROR_CREATE_DOCUMENT";

        static final String RESULTS_CONFIRM_DEVICE_CREDENTIALS = "RESULTS_CONFIRM_DEVICE_CREDENTIALS";

        // zxing
        static final String RESULTS_QR_ZXING = "RESULTS_QR_ZXING";
    }

    // Tag用 key 定数
    static final String INFO_STATUS         = "status";
    /**
     * These names are used both as JSON keys in results and as keys inside map-valued tags.
     * Several equal MediaStore column names ("width", "height", "duration", "title", "artist"),
     * which is what lets setToResJson parse metadata rows keyed with them.
     */
    static final String INFO_SESSION_ID     = "sessionID";
    static final String INFO_URI            = "uri";
    static final String INFO_DECODED_URI    = "decodedUri";
    static final String INFO_PATH           = "path";
    static final String INFO_FILE_URI       = "fileUri";
    static final String INFO_VIDEO_URI      = "videoUri";
    static final String INFO_AUDIO_URI      = "audioUri";
    static final String INFO_IMAGE_URI      = "imageUri";
    static final String INFO_DURATION       = "duration";
    static final String INFO_ENCODING       = "encoding";
    static final String INFO_RESULT_IS_JSON = "resultIsJson";
    static final String INFO_TEXT           = "text";
    static final String INFO_SIZE           = "size";
    static final String INFO_ORIENTATION    = "orientation";
    static final String INFO_HEIGHT         = "height";
    static final String INFO_WIDTH          = "width";
    static final String INFO_FILENAME       = "name";
    static final String INFO_MIME_TYPE      = "mimeType";
    static final String INFO_IS_360_VIDEO   = "is360video";
    static final String INFO_TITLE          = "title";
    static final String INFO_ARTIST         = "artist";
    static final String INFO_AUDIO_CODEC    = "audioCodec";
    static final String INFO_VIDEO_CODEC    = "videoCodec";

    /**
     * Marks that a credential confirmation is pending. Both credential branches of
     * onActivityResult report only while it is true, and deviceCredentialsSessionClose resets it.
     * It is volatile so that a write from another thread is seen here.
     */
    static volatile boolean deviceCredentialsShowing = false;

    /**
     * Overwrites any earlier value for the key, and putting null makes the getters fall back to
     * their defaults.
     */
    static final void setTag(String key, Object object) {
        Tag.put(key, object);
    }

    /**
     * Returns the default when the key is absent or maps to null. For example, after setTag(k,
     * null), getTag(k, "") returns "".
     */
    static final Object getTag(String key, Object defaultObject) {
        Object value = defaultObject;
        if (Tag.containsKey(key)) {
            value = Tag.get(key);
            if (value == null) value = defaultObject;
        }
        return value;
    }
    /**
     * A missing key, a null value (the unboxing throws) or a non-Boolean value
     * (ClassCastException) all fall back to defaultBoolean, because the exception is swallowed.
     */
    static final boolean getBooleanTag(String key, boolean defaultBoolean) {
        boolean value = defaultBoolean;
        if (Tag.containsKey(key)) try {
            value = (boolean)Tag.get(key);
        } catch (Exception e) {}
        return value;
    }

    /**
     * The cast checks only that the value is a Map, since element types are erased. A non-Map
     * value such as a String throws and yields defaultMap, and so does a null value.
     */
    static final Map<String, Object> getMapTag(String key, Map<String, Object> defaultMap) {
        Map<String, Object> map = defaultMap;
        if (Tag.containsKey(key)) try {
            map = (Map<String, Object>)Tag.get(key);
            if (map == null) map = defaultMap;
        } catch (Exception e) {}
        return map;
    }
    /**
     * Defaults to a fresh empty map each call, so a caller reading INFO_* entries from it never
     * sees another call's data.
     */
    static final Map<String, Object> getMapTag(String key) {
        return getMapTag(key, createEmptyMapTag());
    }

    /**
     * Tolerates a null map. A missing key or a null value returns defaultObject, and the caller
     * casts the result.
     */
    static final Object getTagValue(Map<String, Object> map, String key, Object defaultObject) {
        Object value = defaultObject;
        if (map != null && map.containsKey(key)) {
            value = map.get(key);
            if (value == null) value = defaultObject;
        }
        return value;
    }

    /**
     * Only updates an existing listener; with no listener the value is dropped. It must run before
     * invoke for the same key, because invoke fires whatever returnValue the listener holds. That
     * value stays until it is overwritten.
     */
    static final void setResult(String key, String return_value) {
        if (ResultListeners.containsKey(key)) {
            UnityCallback listener = ResultListeners.get(key);
            listener.returnValue = return_value;
        }
    }

    /**
     * The release runs first, so the old listener for this key is disposed before the new one
     * takes its slot.
     */
    static final void setListener(String key, String gameObject, String method, String return_value) {
        releaseListener(key);

        UnityCallback listener = new UnityCallback(gameObject, method, return_value);
        ResultListeners.put(key, listener);
    }
    /**
     * Registers with an empty return value. A caller that invokes without setResult first fires
     * "".
     */
    static final void setListener(String key, String gameObject, String method) {
        setListener(key, gameObject, method, "");
    }

    /**
     * Does nothing if no listener is registered. The listener stays registered afterwards, so the
     * same key can fire again.
     */
    static final void invoke(String key) {
        if (ResultListeners.containsKey(key)) {
            UnityCallback listener = ResultListeners.get(key);
            listener.invoke();
        }
    }

    /**
     * Drops the listener without disposing it, unlike releaseListener.
     */
    static final void removeListener(String key) {
        if (ResultListeners.containsKey(key)) {
            ResultListeners.remove(key);
        }
    }

    /**
     * Disposes the listener before removing it, so only this path and release call dispose on a
     * single key.
     */
    static final void releaseListener(String key) {
        if (ResultListeners.containsKey(key)) {
            UnityCallback listener = ResultListeners.get(key);
            listener.dispose();
            ResultListeners.remove(key);
        }
    }

    /**
     * Disposes every listener before clearing the map, then also clears all tags, so any options
     * set for pending requests are lost.
     */
    static final void release() {
        for (Map.Entry<String, UnityCallback> entries : ResultListeners.entrySet()) {
            UnityCallback listener = entries.getValue();
            listener.dispose();
        }
        ResultListeners.clear();

        Tag.clear();
    }

    /**
     * Returns true when the request code is one of the codes handled here, and false otherwise, so
     * the caller can offer the result elsewhere. RESULT_OK results are processed in the first
     * switch; any other result code is reported as a cancel or an unknown error in the second.
     */
    static final boolean onActivityResult(int requestCode, int resultCode, Intent intent, Context context) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A null intent or data URI throws inside this try. That reaches the catch and is
                // reported on the error key with the exception message, which can be null.
                case RESULTS_OPEN_DOCUMENT: {
                    try {
                        Uri uri = intent.getData();
                        JSONObject resJson = getFileInfo(context, uri);

                        // The option is read from a map-valued tag (INFO_RESULT_IS_JSON inside the
                        // map), unlike the document-tree branch, which stores a bare Boolean.
                        Map<String, Object> tag = getMapTag(KEY.RESULTS_OPEN_DOCUMENT);
                        // Unboxes the tag value. A stored non-Boolean throws ClassCastException
                        // and lands in the catch as an error.
                        boolean resultIsJson = (Boolean) getTagValue(tag, INFO_RESULT_IS_JSON, false);
                        if (resultIsJson) {
                            setResult(KEY.RESULTS_OPEN_DOCUMENT, resJson.toString());
                            invoke(KEY.RESULTS_OPEN_DOCUMENT);
                            // Leaves the switch early, so JSON mode reports even when the path is
                            // empty. The method still returns true.
                            break;
                        }

                        // Plain mode needs a path. Without one, the fixed GET_PATH_FAILURE string
                        // is reported instead of partial info.
                        if (!Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                            setResult(KEY.RESULTS_OPEN_DOCUMENT, resJson.getString(INFO_PATH));
                            invoke(KEY.RESULTS_OPEN_DOCUMENT);
                        } else {
                            setResult(KEY.ERROR_OPEN_DOCUMENT, DOCUMENT.ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_OPEN_DOCUMENT);
                        }
                    } catch (Exception e) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT, e.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT);
                    }
                } break;

                // Image, video and audio documents always return the full JSON, with no path check
                // and no resultIsJson option.
                case RESULTS_OPEN_DOCUMENT_IMAGE: {
                    try {
                        Uri uri = intent.getData();
                        JSONObject resJson = getImageInfo(context, uri);

                        setResult(KEY.RESULTS_OPEN_DOCUMENT_IMAGE, resJson.toString());
                        invoke(KEY.RESULTS_OPEN_DOCUMENT_IMAGE);

                    } catch (Exception e) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_IMAGE, e.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_IMAGE);
                    }
                } break;

                case RESULTS_OPEN_DOCUMENT_VIDEO: {
                    try {
                        Uri uri = intent.getData();
                        JSONObject resJson = getVideoInfo(context, uri);

                        setResult(KEY.RESULTS_OPEN_DOCUMENT_VIDEO, resJson.toString());
                        invoke(KEY.RESULTS_OPEN_DOCUMENT_VIDEO);

                    } catch (Exception e) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_VIDEO, e.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_VIDEO);
                    }
                } break;

                case RESULTS_OPEN_DOCUMENT_AUDIO: {
                    try {
                        Uri uri = intent.getData();
                        JSONObject resJson = getAudioInfo(context, uri);

                        setResult(KEY.RESULTS_OPEN_DOCUMENT_AUDIO, resJson.toString());
                        invoke(KEY.RESULTS_OPEN_DOCUMENT_AUDIO);

                    } catch (Exception e) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_AUDIO, e.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_AUDIO);
                    }
                } break;

                case RESULTS_LOAD_TEXT: {
                    try {
                        Uri uri = intent.getData();

                        // エンコード設定の読み込み
                        Map<String, Object> tag = getMapTag(KEY.RESULTS_LOAD_TEXT);
                        // Falls back to UTF-8 when no tag map or no encoding entry exists.
                        String encoding = (String)getTagValue(tag, INFO_ENCODING, "UTF-8");

                        String text = AndroidFile.loadTextUri(context, uri, encoding);

                        // A null load is reported as success with empty text rather than as an
                        // error.
                        if (text == null) {
                            text = "";
                        }

                        setResult(KEY.RESULTS_LOAD_TEXT, text);
                        invoke(KEY.RESULTS_LOAD_TEXT);

                    } catch (Exception e) {
                        // Uses e.toString(), which includes the exception class name, while most
                        // other branches send only getMessage().
                        setResult(KEY.ERROR_LOAD_TEXT, e.toString());
                        invoke(KEY.ERROR_LOAD_TEXT);
                    }
                } break;

                case RESULTS_CREATE_DOCUMENT: {
                    // Declared outside the try so that the catch can still remove a zero-byte file
                    // left behind.
                    Uri uri = intent.getData();

                    try {
                        // uriのパーミッション (アプリ再起動後に必要)
                        AndroidContentProvider.addPersistablePermission(context, intent, uri);

                        // uri のpath取得
                        JSONObject resJson = getFileInfo(context, uri);

                        // Normalises a missing path to "" so that the single empty check below
                        // covers both null and empty.
                        String path = (Utils.isNullOrEmpty(resJson, INFO_PATH)) ? "" : resJson.getString(INFO_PATH);

                        // 結果が json か否かの取得
                        Map<String, Object> tag = getMapTag(KEY.RESULTS_CREATE_DOCUMENT);
                        // The primitive cast unboxes the Object returned by getTagValue. A stored
                        // non-Boolean throws into the catch.
                        boolean resultIsJson = (boolean)getTagValue(tag, INFO_RESULT_IS_JSON, false);

                        // パスの取得が失敗
                        if (Utils.isNullOrEmpty(path)) {
                            setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_CREATE_DOCUMENT);

                            // サイズ 0 のファイルが残っていれば削除
                            checkSizeZeroAndDeleteFile(context, uri);
                        }
                        // 内部ストレージ以外のパスの場合
                        else if (!path.startsWith("/storage/emulated/")) {
                            setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED);
                            invoke(KEY.ERROR_CREATE_DOCUMENT);

                            checkSizeZeroAndDeleteFile(context, uri);
                        }
                        else {
                            // Accepted paths are returned either as the full info JSON or as the
                            // path string, depending on the tag option.
                            if (resultIsJson) {
                                setResult(KEY.RESULTS_CREATE_DOCUMENT, resJson.toString());
                                invoke(KEY.RESULTS_CREATE_DOCUMENT);
                            } else {
                                setResult(KEY.RESULTS_CREATE_DOCUMENT, resJson.getString(INFO_PATH));
                                invoke(KEY.RESULTS_CREATE_DOCUMENT);
                            }
                        }
                    } catch (Exception e) {
                        setResult(KEY.ERROR_CREATE_DOCUMENT, e.getMessage());
                        invoke(KEY.ERROR_CREATE_DOCUMENT);

                        // サイズ 0 のファイルが残っていれば削除
                        checkSizeZeroAndDeleteFile(context, uri);
                    }
                } break;

                case RESULTS_SAVE_TEXT: {
                    Uri uri = intent.getData();
                    try {
                        // uriのパーミッション (アプリ再起動後に必要)
                        AndroidContentProvider.addPersistablePermission(context, intent, uri);

                        // タグからtext, encoding を読み込み
                        Map<String, Object> tag = getMapTag(KEY.RESULTS_SAVE_TEXT, createDefaultTagSaveText());
                        String text = (String)getTagValue(tag, INFO_TEXT, "");
                        String encoding = (String) getTagValue(tag, INFO_ENCODING, "UTF-8");

                        AndroidFile.saveTextUri(context, uri, text, encoding);

                        // 書き込み後もサイズ 0 の場合は削除してエラーとする
                        boolean isZeroSize = checkSizeZeroAndDeleteFile(context, uri);
                        if (isZeroSize) {
                            setResult(KEY.ERROR_SAVE_TEXT, DOCUMENT.ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED);
                            invoke(KEY.ERROR_SAVE_TEXT);
                            break;
                        }

                        // ファイル名の取得
                        String filename = AndroidContentProvider.getFileName(context, uri);

                        // Success reports the file name from the provider, not a path.
                        setResult(KEY.RESULTS_SAVE_TEXT, filename);
                        invoke(KEY.RESULTS_SAVE_TEXT);

                    } catch (Exception e) {
                        setResult(KEY.ERROR_SAVE_TEXT, e.toString());
                        invoke(KEY.ERROR_SAVE_TEXT);

                        // Cleanup runs after the error callback, so a failed write leaves no empty
                        // file.
                        checkSizeZeroAndDeleteFile(context, uri);
                    }
                } break;

                case RESULTS_GALLERY: {
                    try {
                        Uri uri = intent.getData();
                        JSONObject resJson = getImageInfo(context, uri);
                        // Unlike RESULTS_OPEN_DOCUMENT_IMAGE, a gallery pick must resolve to a
                        // path. It then always returns JSON, with no option to get the plain path.
                        if (!Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                            setResult(KEY.RESULTS_GALLERY, resJson.toString());
                            invoke(KEY.RESULTS_GALLERY);
                        } else {
                            setResult(KEY.ERROR_GALLERY, GALLERY.ERROR_GALLERY_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_GALLERY);
                        }
                    }
                    catch (Exception e) {
                        setResult(KEY.ERROR_GALLERY, e.getMessage());
                        invoke(KEY.ERROR_GALLERY);
                    }
                } break;

                case RESULTS_GALLERY_VIDEO: {
                    try {
                        Uri uri = intent.getData();
                        JSONObject resJson = getVideoInfo(context, uri);
                        if (!Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                            setResult(KEY.RESULTS_GALLERY_VIDEO, resJson.toString());
                            invoke(KEY.RESULTS_GALLERY_VIDEO);
                        } else {
                            setResult(KEY.ERROR_GALLERY_VIDEO, GALLERY.ERROR_GALLERY_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_GALLERY_VIDEO);
                        }
                    }
                    catch (Exception e) {
                        setResult(KEY.ERROR_GALLERY_VIDEO, e.getMessage());
                        invoke(KEY.ERROR_GALLERY_VIDEO);
                    }
                } break;

                // The settings screen returning RESULT_OK is reported as a plain success string,
                // with no data read from the intent.
                case RESULTS_WIFI_SETTINGS: {
                    setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.SUCCESS_WIFI_SETTINGS);
                    invoke(KEY.RESULTS_WIFI_SETTINGS);
                } break;

                case RESULTS_BLUETOOTH_ENABLE: {
                    setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.SUCCESS_BLUETOOTH_ENABLE);
                    invoke(KEY.RESULTS_BLUETOOTH_ENABLE);
                } break;

                case RESULTS_OPEN_DOCUMENT_TREE: {
                    try {
                        Uri uri = intent.getData();
                        String path = AndroidContentProvider.getPathFromUri(context, uri);

                        // 結果が json か否かの取得
                        boolean resultIsJson = getBooleanTag(KEY.RESULTS_OPEN_DOCUMENT_TREE, false);

                        // JSON mode reports even when the path is empty. In that case only the URI
                        // fields and the name from the provider fallbacks are meaningful.
                        if (resultIsJson) {
                            JSONObject resJson = new JSONObject();
                            resJson.put(INFO_PATH, path);
                            resJson.put(INFO_URI, uri.toString());
                            resJson.put(INFO_DECODED_URI, Uri.decode(uri.toString()));
                            // Builds the content URI from the resolved path, not from the tree
                            // URI.
                            resJson.put(INFO_FILE_URI, AndroidContentProvider.getContentURI(context, path));
                            // The name comes from the provider first, then the path, then the
                            // URI's last path segment.
                            resJson.put(INFO_FILENAME, getFileName(context, uri, path));

                            setResult(KEY.RESULTS_OPEN_DOCUMENT_TREE, resJson.toString());
                            invoke(KEY.RESULTS_OPEN_DOCUMENT_TREE);
                        } else if (!Utils.isNullOrEmpty(path)) {
                            setResult(KEY.RESULTS_OPEN_DOCUMENT_TREE, path);
                            invoke(KEY.RESULTS_OPEN_DOCUMENT_TREE);
                        } else {
                            setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, DOCUMENT.ERROR_OPEN_DOCUMENT_TREE_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_OPEN_DOCUMENT_TREE);
                        }
                    }
                    catch (Exception e) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, e.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_TREE);
                    }
                } break;

                case RESULTS_CONFIRM_DEVICE_CREDENTIALS: {
                    // A result arriving when no confirmation is pending, or with an empty session
                    // ID, fires nothing. The session is closed either way.
                    if (deviceCredentialsShowing) {
                        try {
                            String sessionID = (String)getTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
                            if (!Utils.isNullOrEmpty(sessionID)) {
                                JSONObject json = new JSONObject();
                                json.put(INFO_STATUS, CREDENTIALS.OK);
                                json.put(INFO_SESSION_ID, sessionID);
                                setResult(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
                                invoke(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
                            }
                        } catch (Exception e) { }
                    }
                    // Runs on every credential result, so the listener is removed and the flag
                    // cleared after one answer.
                    deviceCredentialsSessionClose();
                } break;

                case RESULTS_QR_ZXING: {
                    try {
                        // The zxing helper parses the intent. A null result or null contents means
                        // no scan, and the code falls through to report "".
                        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                        if (result != null && result.getContents() != null) {
                            setResult(KEY.RESULTS_QR_ZXING, result.getContents());
                            invoke(KEY.RESULTS_QR_ZXING);

                            // Returns straight away so that the fall-through empty result below is
                            // not sent after a successful scan.
                            return true;
                        }
                    } catch (Exception e) {}

                    // Listeners get "" for a missing scan, a parse exception, or (in the other
                    // switch) a canceled scan.
                    setResult(KEY.RESULTS_QR_ZXING, "");
                    invoke(KEY.RESULTS_QR_ZXING);
                } break;

                case RESULTS_RECOGNITION: {
                    // Alternatives are joined with newlines. For example, ["hello", "hallo"]
                    // becomes "hello\nhallo". With no EXTRA_RESULTS extra, no callback fires.
                    if (intent.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                        List<String> list = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        setResult(KEY.RESULTS_RECOGNITION, Utils.join("\n", list));
                        invoke(KEY.RESULTS_RECOGNITION);
                    }
                } break;

                // Unknown request codes are left for other handlers.
                default: return false;
            }
        }
        else {
            switch (requestCode) {
                case RESULTS_OPEN_DOCUMENT: {
                    // RESULT_CANCELED (0) sends the cancel string. Any other code, such as 1,
                    // sends "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = 1".
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    } else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT);
                } break;

                case RESULTS_OPEN_DOCUMENT_IMAGE: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_IMAGE, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    } else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_IMAGE, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_IMAGE);
                } break;

                case RESULTS_OPEN_DOCUMENT_VIDEO: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_VIDEO, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    } else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_VIDEO, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_VIDEO);
                } break;

                case RESULTS_OPEN_DOCUMENT_AUDIO: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_AUDIO, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    } else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_AUDIO, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_AUDIO);
                } break;

                case RESULTS_LOAD_TEXT: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_LOAD_TEXT, TEXT.CANCEL_LOAD_TEXT);
                    } else {
                        setResult(KEY.ERROR_LOAD_TEXT, TEXT.ERROR_LOAD_TEXT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_LOAD_TEXT);
                } break;

                case RESULTS_CREATE_DOCUMENT: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.CANCEL_CREATE_DOCUMENT);
                    } else {
                        setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_CREATE_DOCUMENT);
                } break;

                case RESULTS_GALLERY: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_GALLERY, GALLERY.CANCEL_GALLERY);
                    } else {
                        setResult(KEY.ERROR_GALLERY, GALLERY.ERROR_GALLERY_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_GALLERY);
                } break;

                case RESULTS_GALLERY_VIDEO: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_GALLERY_VIDEO, GALLERY.CANCEL_GALLERY);
                    } else {
                        setResult(KEY.ERROR_GALLERY_VIDEO, GALLERY.ERROR_GALLERY_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_GALLERY_VIDEO);
                } break;

                // A closed settings screen usually returns RESULT_CANCELED, which is reported as
                // CLOSED on the same key that receives success.
                case RESULTS_WIFI_SETTINGS: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.CLOSED_WIFI_SETTINGS);
                    } else {
                        setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.ERROR_WIFI_SETTINGS_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_WIFI_SETTINGS);
                } break;

                case RESULTS_BLUETOOTH_ENABLE: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.CANCEL_BLUETOOTH_ENABLE);
                    } else {
                        setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.ERROR_BLUETOOTH_ENABLE_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_BLUETOOTH_ENABLE);
                } break;

                case RESULTS_OPEN_DOCUMENT_TREE: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, DOCUMENT.CANCEL_OPEN_DOCUMENT_TREE);
                    } else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, DOCUMENT.ERROR_OPEN_DOCUMENT_TREE_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_TREE);
                } break;

                // Same session handling as the OK branch, but with the NG status.
                case RESULTS_CONFIRM_DEVICE_CREDENTIALS: {
                    if (deviceCredentialsShowing) {
                        try {
                            String sessionID = (String)getTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
                            if (!Utils.isNullOrEmpty(sessionID)) {
                                JSONObject json = new JSONObject();
                                json.put(INFO_STATUS, CREDENTIALS.NG);
                                json.put(INFO_SESSION_ID, sessionID);
                                setResult(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
                                invoke(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
                            }
                        } catch (Exception e) { }
                    }
                    deviceCredentialsSessionClose();
                } break;

                case RESULTS_SAVE_TEXT: {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        setResult(KEY.ERROR_SAVE_TEXT, TEXT.CANCEL_SAVE_TEXT);
                    } else {
                        setResult(KEY.ERROR_SAVE_TEXT, TEXT.ERROR_SAVE_TEXT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_SAVE_TEXT);
                } break;

                // A canceled scan reports "", so listeners cannot tell a cancel apart from a
                // failed parse.
                case RESULTS_QR_ZXING: {
                    setResult(KEY.RESULTS_QR_ZXING, "");
                    invoke(KEY.RESULTS_QR_ZXING);
                } break;

                // A canceled recognition fires nothing, but the code still counts as handled.
                case RESULTS_RECOGNITION: {
                } break;

                default: return false;
            }
        }

        return true;
    }

    /**
     * Sets the session tag to "" instead of removing it, so getTag returns "" and the
     * isNullOrEmpty checks block any later result. The listener is removed without dispose.
     */
    static final void deviceCredentialsSessionClose() {
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
        AndroidResults.removeListener(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
        deviceCredentialsShowing = false;
    }

    /**
     * Gathers image details in layers: the provider path first, then a MediaStore row queried by
     * the file media URI (or by the original URI when none is found), then direct file reads for
     * anything still missing. setToResJson may replace the path from the row's DATA column.
     */
    static final JSONObject getImageInfo(Context context, Uri uri) throws Exception {
        JSONObject resJson = new JSONObject();
        resJson.put(INFO_URI, uri.toString());
        resJson.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        // ギャラリーからのパス(uri.getPath ではない)
        String path = AndroidContentProvider.getPathFromUri(context, uri);
        resJson.put(INFO_PATH, path);

        // まずファイルURIを取得し、取得できればそのURIでDBを検索する
        Uri outUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        // The two ifs are exclusive on outUri, so exactly one MediaStore query runs.
        if (outUri != null) {
            resJson.put(INFO_FILE_URI, outUri.toString());
            Map<String, String> row = getDataFromDBForGallery(context, outUri);
            setToResJson(row, resJson);
        }

        if (outUri == null) {
            Map<String, String> row = getDataFromDBForGallery(context, uri);
            setToResJson(row, resJson);

            // A path from the DATA column is adopted only when the provider gave none. All later
            // file reads depend on having a path.
            if (Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                path = resJson.getString(INFO_PATH);
            }
        }

        if (!Utils.isNullOrEmpty(path)) {
            // The MediaStore display name wins, and the file name from the path is only a
            // fallback.
            if (Utils.isNullOrEmpty(resJson, INFO_FILENAME)) resJson.put(INFO_FILENAME, AndroidFile.getFileName(path));

            // 画像URI
            Uri outUriFromPath = AndroidContentProvider.getMediaURIFromPath(context, path, "image");
            if (outUriFromPath != null) {
                resJson.put(INFO_IMAGE_URI, outUriFromPath.toString());
            }

            // width, height が 0 やマイナスの場合はファイルからも取得する
            if (Utils.isNullOrZeroOrNegative(resJson, INFO_WIDTH)) {
                AndroidImage.Info info = AndroidImage.getSize(path);
                if (Utils.isNullOrEmpty(info.error)) {
                    resJson.put(INFO_WIDTH, info.width);
                    resJson.put(INFO_HEIGHT, info.height);
                }
            }

            // file size
            if (Utils.isNullOrZeroOrNegativeLong(resJson, INFO_SIZE)) {
                long fsize = AndroidFile.getFileSize(path);
                resJson.put(INFO_SIZE, fsize);
            }
        }

        return resJson;
    }

    /**
     * Follows the same layering as getImageInfo, but queries video columns and fills any missing
     * dimensions, duration, MIME type, title and artist from media metadata instead of decoding
     * the image.
     */
    static final JSONObject getVideoInfo(Context context, Uri uri) throws Exception {
        JSONObject resJson = new JSONObject();
        resJson.put(INFO_URI, uri.toString());
        resJson.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        // ギャラリーからのパス(uri.getPath ではない)
        String path = AndroidContentProvider.getPathFromUri(context, uri);
        resJson.put(INFO_PATH, path);

        Uri outUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        if (outUri != null) {
            resJson.put(INFO_FILE_URI, outUri.toString());
            Map<String, String> row = getDataFromDBForGalleryVideo(context, outUri);
            setToResJson(row, resJson);
        }

        if (outUri == null) {
            Map<String, String> row = getDataFromDBForGalleryVideo(context, uri);
            setToResJson(row, resJson);

            if (Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                path = resJson.getString(INFO_PATH);
            }
        }

        if (!Utils.isNullOrEmpty(path)) {
            if (Utils.isNullOrEmpty(resJson, INFO_FILENAME)) resJson.put(INFO_FILENAME, AndroidFile.getFileName(path));

            // 動画URI
            Uri outUriFromPath = AndroidContentProvider.getMediaURIFromPath(context, path, "video");
            if (outUriFromPath != null) {
                resJson.put(INFO_VIDEO_URI, outUriFromPath.toString());
            }

            // INFO_MIME_TYPE, INFO_WIDTH, INFO_HEIGHT INFO_DURATION など metadataから取得
            addMetadataToResJsonVideo(path, resJson);

            // file size
            if (Utils.isNullOrZeroOrNegativeLong(resJson, INFO_SIZE)) {
                long fsize = AndroidFile.getFileSize(path);
                resJson.put(INFO_SIZE, fsize);
            }
        }

        return resJson;
    }

    /**
     * Follows the same layering as getImageInfo, using the audio column set and audio metadata.
     * The audio query does not request the DATA column.
     */
    static final JSONObject getAudioInfo(Context context, Uri uri) throws Exception {
        JSONObject resJson = new JSONObject();
        resJson.put(INFO_URI, uri.toString());
        resJson.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        // ギャラリーからのパス(uri.getPath ではない)
        String path = AndroidContentProvider.getPathFromUri(context, uri);
        resJson.put(INFO_PATH, path);

        Uri outUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        if (outUri != null) {
            resJson.put(INFO_FILE_URI, outUri.toString());
            Map<String, String> row = getDataFromDBForAudio(context, outUri);
            setToResJson(row, resJson);
        }

        if (outUri == null) {
            Map<String, String> row = getDataFromDBForAudio(context, uri);
            setToResJson(row, resJson);

            if (Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                path = resJson.getString(INFO_PATH);
            }
        }

        if (!Utils.isNullOrEmpty(path)) {
            if (Utils.isNullOrEmpty(resJson, INFO_FILENAME)) resJson.put(INFO_FILENAME, AndroidFile.getFileName(path));

            // 音声URI
            Uri outUriFromPath = AndroidContentProvider.getMediaURIFromPath(context, path, "audio");
            if (outUriFromPath != null) {
                resJson.put(INFO_AUDIO_URI, outUriFromPath.toString());
            }

            // INFO_MIME_TYPE, INFO_DURATION など metadataから取得
            addMetadataToResJsonAudio(path, resJson);

            // file size
            if (Utils.isNullOrZeroOrNegativeLong(resJson, INFO_SIZE)) {
                long fsize = AndroidFile.getFileSize(path);
                resJson.put(INFO_SIZE, fsize);
            }
        }

        return resJson;
    }

    /**
     * A generic version that queries only name, size and MIME type. It fills the MIME type from
     * metadata and the size from disk when they are missing.
     */
    static final JSONObject getFileInfo(Context context, Uri uri) throws Exception {
        JSONObject resJson = new JSONObject();
        resJson.put(INFO_URI, uri.toString());
        resJson.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        String path = AndroidContentProvider.getPathFromUri(context, uri);
        resJson.put(INFO_PATH, path);

        Uri outUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        if (outUri != null) {
            resJson.put(INFO_FILE_URI, outUri.toString());
            Map<String, String> row = getDataFromDBForFile(context, outUri);
            setToResJson(row, resJson);
        }

        if (outUri == null) {
            Map<String, String> row = getDataFromDBForFile(context, uri);
            setToResJson(row, resJson);

            if (Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                path = resJson.getString(INFO_PATH);
            }
        }

        if (!Utils.isNullOrEmpty(path)) {
            if (Utils.isNullOrEmpty(resJson, INFO_FILENAME)) resJson.put(INFO_FILENAME, AndroidFile.getFileName(path));

            // INFO_MIME_TYPE を metadataから取得
            addMetadataToResJsonFile(path, resJson);

            // file size
            if (Utils.isNullOrZeroOrNegativeLong(resJson, INFO_SIZE)) {
                long fsize = AndroidFile.getFileSize(path);
                resJson.put(INFO_SIZE, fsize);
            }
        }

        return resJson;
    }

    /**
     * setToResJson switches on these column names, so the returned row must be keyed by them for
     * each value to reach the JSON.
     */
    static final Map<String, String> getDataFromDBForGallery(Context context, Uri uri) {
        return AndroidContentProvider.getRow(context, uri, new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION });
    }

    static final Map<String, String> getDataFromDBForGalleryVideo(Context context, Uri uri) {
        // "is_360_video" is queried by its literal name, and setToResJson turns "1" into true.
        return AndroidContentProvider.getRow(context, uri, new String[] { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.WIDTH, MediaStore.Video.VideoColumns.HEIGHT, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.TITLE, MediaStore.Video.VideoColumns.ARTIST, "is_360_video" });
    }

    static final Map<String, String> getDataFromDBForAudio(Context context, Uri uri) {
        return AndroidContentProvider.getRow(context, uri, new String[] { MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.ARTIST });
    }

    static final Map<String, String> getDataFromDBForFile(Context context, Uri uri) {
        return AndroidContentProvider.getRow(context, uri, new String[] { MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.MIME_TYPE });
    }

    /**
     * Builds index-aligned lists: JSON key names and the MediaMetadataRetriever codes to read for
     * them. Width and height are added as a pair whenever width is missing.
     */
    static final void addMetadataToResJsonVideo(String path, JSONObject resJson) {
        List<String> metadataKeys = new ArrayList<>();
        List<Integer> metadataKeyCodes = new ArrayList<>();

        if (Utils.isNullOrZeroOrNegative(resJson, INFO_WIDTH)) {
            metadataKeys.add(INFO_WIDTH);
            metadataKeys.add(INFO_HEIGHT);

            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        }

        if (Utils.isNullOrZeroOrNegativeLong(resJson, INFO_DURATION)) {
            metadataKeys.add(INFO_DURATION);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }

        if (Utils.isNullOrEmpty(resJson, INFO_MIME_TYPE)) {
            // The MIME value is keyed "mime_type" (the MediaStore column name), not
            // INFO_MIME_TYPE, so that setToResJson's MIME_TYPE case maps it to INFO_MIME_TYPE. The
            // other keys already equal their column names.
            metadataKeys.add(MediaStore.MediaColumns.MIME_TYPE);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        }

        if (Utils.isNullOrEmpty(resJson, INFO_TITLE)) {
            metadataKeys.add(INFO_TITLE);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }

        if (Utils.isNullOrEmpty(resJson, INFO_ARTIST)) {
            metadataKeys.add(INFO_ARTIST);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        }

        // Skips the metadata read entirely when the row already supplied every field.
        if (metadataKeys.size() > 0) {
            Map<String, String> row = AndroidFile.getMetadata(
                    path,
                    metadataKeys.toArray(new String[0]),
                    Utils.toIntArray(metadataKeyCodes)
            );
            // Metadata values arrive as strings and are parsed by setToResJson. For example, a
            // width of "1920" becomes the int 1920.
            setToResJson(row, resJson);
        }
    }

    /**
     * Same as the video version, but without width and height.
     */
    static final void addMetadataToResJsonAudio(String path, JSONObject resJson) {
        List<String> metadataKeys = new ArrayList<>();
        List<Integer> metadataKeyCodes = new ArrayList<>();

        if (Utils.isNullOrZeroOrNegativeLong(resJson, INFO_DURATION)) {
            metadataKeys.add(INFO_DURATION);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }

        if (Utils.isNullOrEmpty(resJson, INFO_MIME_TYPE)) {
            metadataKeys.add(MediaStore.MediaColumns.MIME_TYPE);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        }

        if (Utils.isNullOrEmpty(resJson, INFO_TITLE)) {
            metadataKeys.add(INFO_TITLE);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }

        if (Utils.isNullOrEmpty(resJson, INFO_ARTIST)) {
            metadataKeys.add(INFO_ARTIST);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        }

        if (metadataKeys.size() > 0) {
            Map<String, String> row = AndroidFile.getMetadata(
                    path,
                    metadataKeys.toArray(new String[0]),
                    Utils.toIntArray(metadataKeyCodes)
            );
            setToResJson(row, resJson);
        }
    }

    // file の場合（Gallary アプリ経由ではない） 直接ファイルから
    static final void addMetadataToResJsonFile(String path, JSONObject resJson) {
        List<String> metadataKeys = new ArrayList<>();
        List<Integer> metadataKeyCodes = new ArrayList<>();

        if (Utils.isNullOrEmpty(resJson, INFO_MIME_TYPE)) {
            metadataKeys.add(MediaStore.MediaColumns.MIME_TYPE);
            metadataKeyCodes.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        }

        if (metadataKeys.size() > 0) {
            Map<String, String> row = AndroidFile.getMetadata(
                    path,
                    metadataKeys.toArray(new String[0]),
                    Utils.toIntArray(metadataKeyCodes)
            );
            setToResJson(row, resJson);
        }
    }

    /**
     * Copies row values into the JSON by column name, parsing numbers as int or long. An entry
     * whose parse or put throws is skipped alone, and the remaining entries still copy. Because
     * image, video and audio column constants share their string values, one switch serves all
     * three row types.
     */
    static final void setToResJson (Map<String, String> row, JSONObject resJson) {
        if (row == null || resJson == null) return;
        for (Map.Entry<String,String> e : row.entrySet()) {
            try {
                if (!Utils.isNullOrEmpty(e.getValue())) {
                    switch (e.getKey())
                    {
                        // DATA overwrites the provider path already in the JSON.
                        case MediaStore.Images.ImageColumns.DATA: resJson.put(INFO_PATH, e.getValue()); break;
                        case MediaStore.Images.ImageColumns.DISPLAY_NAME: resJson.put(INFO_FILENAME, e.getValue()); break;
                        case MediaStore.Images.ImageColumns.WIDTH: resJson.put(INFO_WIDTH, Integer.parseInt(e.getValue())); break;
                        case MediaStore.Images.ImageColumns.HEIGHT: resJson.put(INFO_HEIGHT, Integer.parseInt(e.getValue())); break;
                        case MediaStore.Images.ImageColumns.SIZE: resJson.put(INFO_SIZE, Long.parseLong(e.getValue())); break;
                        case MediaStore.Images.ImageColumns.MIME_TYPE: resJson.put(INFO_MIME_TYPE, e.getValue()); break;
                        case MediaStore.Images.ImageColumns.ORIENTATION: resJson.put(INFO_ORIENTATION, Integer.parseInt(e.getValue())); break;

                        case MediaStore.Video.VideoColumns.DURATION: resJson.put(INFO_DURATION, Long.parseLong(e.getValue())); break;
                        case MediaStore.Video.VideoColumns.TITLE: resJson.put(INFO_TITLE, e.getValue()); break;
                        case MediaStore.Video.VideoColumns.ARTIST:
                            String artist = e.getValue();
                            // The artist is dropped when it equals "<unknown>" in any letter case,
                            // so the metadata fallback can still fill it.
                            if (!artist.toLowerCase().equals("<unknown>"))
                                resJson.put(INFO_ARTIST, artist);
                            break;
                        case "is_360_video":
                            resJson.put(INFO_IS_360_VIDEO, e.getValue().equals("1"));
                            break;

                        case "audio_codec_info":
                            resJson.put(INFO_AUDIO_CODEC, e.getValue()); break;
                        case "video_codec_info":
                            resJson.put(INFO_VIDEO_CODEC, e.getValue()); break;
                        default: break;
                    }
                }
                else {
                    // Empty values are skipped, except orientation and the 360 flag, which get 0
                    // and false when not yet set.
                    switch (e.getKey())
                    {
                        case MediaStore.Images.ImageColumns.ORIENTATION:
                            // has() is checked first, because org.json's get throws for a missing
                            // key.
                            if (!resJson.has(INFO_ORIENTATION) || resJson.get(INFO_ORIENTATION) == null)
                                resJson.put(INFO_ORIENTATION, 0);
                            break;
                        case "is_360_video":
                            if (!resJson.has(INFO_IS_360_VIDEO) || resJson.get(INFO_IS_360_VIDEO) == null)
                                resJson.put(INFO_IS_360_VIDEO, false);
                            break;
                        default: break;
                    }
                }

            } catch (Exception ex){
                continue;
            }
        }
    }

    // 必ず新しいインスタンスが必要な場合のメソッド
    static Map<String, Object> createEmptyMapTag() {
        // Used as getMapTag's default, so each call gets its own map.
        return new HashMap<>();
    }

    static Map<String, Object> createDefaultTagSaveText() {
        // Double-brace initialisation makes an anonymous HashMap subclass that is pre-filled with
        // empty text and UTF-8.
        return new HashMap<String, Object>() {{
            put(INFO_TEXT, "");
            put(INFO_ENCODING, "UTF-8");
        }};
    }

    /**
     * Swallows any delete failure so that cleanup after an error never raises a second error.
     */
    static void deleteFile(Context context, Uri uri) {
        try {
            AndroidFile.deleteDocument(context, uri);
        } catch (Exception ex) { }
    }

    /**
     * Acts only on API 19 (KITKAT) and above, and only when the size is exactly 0. A negative size
     * (unknown) leaves the file alone. True means a zero size was seen and deletion was attempted,
     * even if that deletion failed silently.
     */
    static boolean checkSizeZeroAndDeleteFile(Context context, Uri uri){
        boolean zeroSizeDeleted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            long fsize = AndroidContentProvider.getFileSizeOrNegative(context, uri);
            if (fsize == 0) {
                deleteFile(context, uri);
                zeroSizeDeleted = true;
            }
        }
        return zeroSizeDeleted;
    }

    /**
     * Falls back from the provider name to the last part of the path, then to the URI's path
     * segment. It returns whatever the last attempt gives, which may be null or empty.
     */
    static String getFileName(Context context, Uri uri, String path){
        String fileName = AndroidContentProvider.getFileName(context, uri);
        if (Utils.isNullOrEmpty(fileName)) {
            fileName = AndroidFile.getFileName(path);
            if (Utils.isNullOrEmpty(fileName)) {
                fileName = AndroidContentProvider.getFileNameFromPathSegment(uri);
            }
        }

        return fileName;
    }
}
