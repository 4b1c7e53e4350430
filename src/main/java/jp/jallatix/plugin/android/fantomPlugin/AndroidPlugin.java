/*
 * Each public method keeps its request's listeners and settings in AndroidResults' static state,
 * keyed by request, until AndroidPluginActivity hands the activity result to
 * AndroidResults.onActivityResult. That state must be filled before the activity starts, because
 * the result finds it by request code and key. A second call for the same request before the first
 * is answered overwrites what the first stored. Two methods can answer at once without starting
 * anything: requestBluetoothEnable when there is no adapter, and showDeviceCredentials when there
 * is no secure lock screen. In both, setResult stores the reply and invoke sends it. The scan
 * request is started by IntentIntegrator, not through start, and release clears all the stored
 * state.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The calls Unity's scripts make. Each registers the game object's methods as listeners, stores
 * the request's settings, and starts the request from Unity's activity; AndroidResults reports the
 * outcome to those methods.
 */
public final class AndroidPlugin {
    /**
     * Only static calls from Unity are meant here, so no instance can be made.
     */
    private AndroidPlugin() { }

    /**
     * Uses whichever activity Unity reports as current at call time. Its onActivityResult receives
     * the answer, which in AndroidPluginActivity goes to AndroidResults before anything else.
     */
    private static void start(Intent intent, int requestCode) {
        UnityPlayer.currentActivity.startActivityForResult(intent, requestCode);
    }

    private static Intent openable(String action, String mimeType) {
        return new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType(mimeType);
    }

    /**
     * Builds the tag from AndroidResults' empty map and adds one entry, so whatever else that map
     * holds by default is kept.
     */
    private static Map<String, Object> resultIsJsonTag(boolean resultIsJson) {
        Map<String, Object> tag = AndroidResults.createEmptyMapTag();
        tag.put(AndroidResults.INFO_RESULT_IS_JSON, resultIsJson);
        return tag;
    }

    /**
     * The free-form model accepts any speech. The test shows the candidates joined by newlines, so
     * "hello" and "yellow" arrive as "hello\nyellow", and a cancel sends nothing.
     */
    public static void startSpeechRecognizer(String gameObject, String method) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_RECOGNITION, gameObject, method);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        start(intent, AndroidResults.RESULTS_RECOGNITION);
    }

    /**
     * There is only one listener and no error method. OK arrives as SUCCESS_WIFI_SETTINGS and a
     * cancel as CLOSED_WIFI_SETTINGS.
     */
    public static void openWifiSettings(String gameObject, String method) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_WIFI_SETTINGS, gameObject, method);
        start(new Intent(Settings.ACTION_WIFI_SETTINGS), AndroidResults.RESULTS_WIFI_SETTINGS);
    }

    /**
     * Without a Bluetooth adapter the listener gets ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE at once.
     */
    public static void requestBluetoothEnable(String gameObject, String method) {
        // The listener is set before the adapter check, so the immediate error below has somewhere
        // to go.
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_BLUETOOTH_ENABLE, gameObject, method);
        // getDefaultAdapter returns null on hardware without Bluetooth, and then no request is
        // started at all.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // The result must be stored first, because invoke sends what setResult stored under
            // the same key.
            AndroidResults.setResult(AndroidResults.KEY.RESULTS_BLUETOOTH_ENABLE, AndroidResults.BLUETOOTH.ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE);
            AndroidResults.invoke(AndroidResults.KEY.RESULTS_BLUETOOTH_ENABLE);
            return;
        }
        start(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), AndroidResults.RESULTS_BLUETOOTH_ENABLE);
    }

    /**
     * One request code feeds two keys: the picked image's info goes to resultMethod, and failures
     * such as ERROR_GALLERY_GET_PATH_FAILURE go to errorMethod.
     */
    public static void openGallery(String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_GALLERY, gameObject, resultMethod);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_GALLERY, gameObject, errorMethod);
        start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), AndroidResults.RESULTS_GALLERY);
    }

    /**
     * This is the same as openGallery but for the video table. The reply carries the width and
     * height read from the video's metadata.
     */
    public static void openGalleryVideo(String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_GALLERY_VIDEO, gameObject, resultMethod);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_GALLERY_VIDEO, gameObject, errorMethod);
        start(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), AndroidResults.RESULTS_GALLERY_VIDEO);
    }

    /**
     * With resultIsJson the result is the file's info as JSON, otherwise its path.
     */
    public static void openDocument(String mimeType, boolean resultIsJson, String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_OPEN_DOCUMENT, gameObject, resultMethod);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_OPEN_DOCUMENT, gameObject, errorMethod);
        // The flag must be stored before start, because the result handler reads it to choose
        // between JSON and a bare path.
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_OPEN_DOCUMENT, resultIsJsonTag(resultIsJson));
        start(openable(Intent.ACTION_OPEN_DOCUMENT, mimeType), AndroidResults.RESULTS_OPEN_DOCUMENT);
    }

    /**
     * The media variants store no tag, so their result is always the JSON info and never a bare
     * path.
     */
    public static void openImageDocument(String gameObject, String resultMethod, String errorMethod) {
        openMediaDocument("image/*", AndroidResults.RESULTS_OPEN_DOCUMENT_IMAGE, AndroidResults.KEY.RESULTS_OPEN_DOCUMENT_IMAGE,
                AndroidResults.KEY.ERROR_OPEN_DOCUMENT_IMAGE, gameObject, resultMethod, errorMethod);
    }

    public static void openVideoDocument(String gameObject, String resultMethod, String errorMethod) {
        openMediaDocument("video/*", AndroidResults.RESULTS_OPEN_DOCUMENT_VIDEO, AndroidResults.KEY.RESULTS_OPEN_DOCUMENT_VIDEO,
                AndroidResults.KEY.ERROR_OPEN_DOCUMENT_VIDEO, gameObject, resultMethod, errorMethod);
    }

    public static void openAudioDocument(String gameObject, String resultMethod, String errorMethod) {
        openMediaDocument("audio/*", AndroidResults.RESULTS_OPEN_DOCUMENT_AUDIO, AndroidResults.KEY.RESULTS_OPEN_DOCUMENT_AUDIO,
                AndroidResults.KEY.ERROR_OPEN_DOCUMENT_AUDIO, gameObject, resultMethod, errorMethod);
    }

    /**
     * The request code and the two keys must belong to the same request, because the result
     * handler finds the listeners through the code.
     */
    private static void openMediaDocument(String mimeType, int requestCode, String resultKey, String errorKey,
                                          String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(resultKey, gameObject, resultMethod);
        AndroidResults.setListener(errorKey, gameObject, errorMethod);
        start(openable(Intent.ACTION_OPEN_DOCUMENT, mimeType), requestCode);
    }

    public static void loadText(String encoding, String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_LOAD_TEXT, gameObject, resultMethod);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_LOAD_TEXT, gameObject, errorMethod);
        // The encoding is kept because the text is decoded only after the user has picked the
        // document, for example "Shift_JIS".
        Map<String, Object> tag = AndroidResults.createEmptyMapTag();
        tag.put(AndroidResults.INFO_ENCODING, encoding);
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_LOAD_TEXT, tag);
        start(openable(Intent.ACTION_OPEN_DOCUMENT, "text/*"), AndroidResults.RESULTS_LOAD_TEXT);
    }

    /**
     * The result is the saved document's display name.
     */
    public static void saveText(String fileName, String text, String encoding, String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_SAVE_TEXT, gameObject, resultMethod);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_SAVE_TEXT, gameObject, errorMethod);
        // The text and encoding wait in the tag until the user has chosen where to create the
        // document, and only then are they written.
        Map<String, Object> tag = AndroidResults.createDefaultTagSaveText();
        tag.put(AndroidResults.INFO_TEXT, text);
        tag.put(AndroidResults.INFO_ENCODING, encoding);
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_SAVE_TEXT, tag);
        // EXTRA_TITLE only suggests a file name, and the user may change it. That is why the
        // listener gets the display name that was actually saved.
        start(openable(Intent.ACTION_CREATE_DOCUMENT, "text/plain").putExtra(Intent.EXTRA_TITLE, fileName), AndroidResults.RESULTS_SAVE_TEXT);
    }

    public static void createDocument(String fileName, String mimeType, boolean resultIsJson, String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_CREATE_DOCUMENT, gameObject, resultMethod);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_CREATE_DOCUMENT, gameObject, errorMethod);
        // The tag is set the same way as in openDocument. With false the reply is the created
        // document's path.
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_CREATE_DOCUMENT, resultIsJsonTag(resultIsJson));
        start(openable(Intent.ACTION_CREATE_DOCUMENT, mimeType).putExtra(Intent.EXTRA_TITLE, fileName), AndroidResults.RESULTS_CREATE_DOCUMENT);
    }

    public static void openFolder(boolean resultIsJson, String gameObject, String resultMethod, String errorMethod) {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_OPEN_DOCUMENT_TREE, gameObject, resultMethod);
        AndroidResults.setListener(AndroidResults.KEY.ERROR_OPEN_DOCUMENT_TREE, gameObject, errorMethod);
        // Here the flag itself is stored as the tag, not a map built by resultIsJsonTag.
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_OPEN_DOCUMENT_TREE, resultIsJson);
        // The tree URI that comes back ends in a volume:path id, which is turned into a
        // file-system path.
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), AndroidResults.RESULTS_OPEN_DOCUMENT_TREE);
    }

    /**
     * The listener gets JSON with the status and the session ID; without a secure lock screen the
     * status is ERROR_NOT_SUPPORTED at once.
     */
    public static void showDeviceCredentials(String sessionID, String title, String description, String gameObject, String method) throws JSONException {
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, gameObject, method);
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, and
        // that null is the branch below.
        KeyguardManager keyguard = (KeyguardManager) UnityPlayer.currentActivity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguard.createConfirmDeviceCredentialIntent(title, description);
        if (intent == null) {
            // The session ID is sent back in every reply, so the caller can match the reply to its
            // request.
            JSONObject json = new JSONObject();
            json.put(AndroidResults.INFO_STATUS, AndroidResults.CREDENTIALS.ERROR_NOT_SUPPORTED);
            json.put(AndroidResults.INFO_SESSION_ID, sessionID);
            AndroidResults.setResult(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
            AndroidResults.invoke(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
            return;
        }
        // The session ID waits in the tag so the later reply can carry it.
        AndroidResults.setTag(AndroidResults.KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, sessionID);
        // The flag is raised just before start. The test shows that a second result for the same
        // request then sends no further message.
        AndroidResults.deviceCredentialsShowing = true;
        start(intent, AndroidResults.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
    }

    /**
     * The scanned text, or an empty string when nothing was scanned.
     */
    public static void scanQRCode(String gameObject, String method) {
        // The listener is set first, and IntentIntegrator then starts its scan from the current
        // activity with its own request code.
        AndroidResults.setListener(AndroidResults.KEY.RESULTS_QR_ZXING, gameObject, method);
        new IntentIntegrator(UnityPlayer.currentActivity).initiateScan();
    }

    /**
     * After this call, results of requests started earlier reach no listener.
     */
    public static void release() {
        AndroidResults.release();
    }
}
