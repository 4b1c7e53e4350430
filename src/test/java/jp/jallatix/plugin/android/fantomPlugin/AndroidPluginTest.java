/*
 * The tests run the plug-in's own activity under Robolectric and answer each started request
 * through ShadowActivity.receiveResult, so the result path is the same one a real answer takes.
 * Before each test, the static message list is emptied and DocumentsProvider is registered so its
 * content URIs resolve. After each test, the listeners are released and the provider's static maps
 * are cleared, so no state leaks between tests. The files come from a TemporaryFolder, and the
 * media metadata is fed by path through ShadowMediaMetadataRetriever. Most checks read only the
 * last message sent to Unity.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Each test plays Unity's part through AndroidPlugin, Android's part by answering the started
 * request on the plug-in's activity, and reads what the UnityPlayer stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest {
    /**
     * Shift_JIS bytes for Japanese text differ from UTF-8, so a decode or encode that ignores the
     * given encoding would fail the text tests.
     */
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

    /**
     * A new folder is made for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // The message list is static, so it must be emptied before each test, or "last message"
        // checks could see an earlier test's output.
        UnityPlayer.messages.clear();
        // setup() drives the activity to resumed. Using AndroidPluginActivity means every result
        // passes through AndroidResults.onActivityResult.
        activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
        shadow = shadowOf(activity);
        // Registers the provider under its authority, so the URIs made by
        // DocumentsProvider.document answer queries and stream opens.
        Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Without release, listeners set in one test could receive answers in the next.
        AndroidResults.release();
        DocumentsProvider.files.clear();
        DocumentsProvider.data.clear();
    }

    /**
     * getNextStartedActivityForResult takes the oldest request not yet answered. Each answer
     * therefore pairs with the plug-in call just before it, as long as calls and answers
     * alternate.
     */
    private void answer(int resultCode, Intent data) {
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /**
     * This is the common case: the user picked something, returned as the intent's data URI.
     */
    private void answer(Uri uri) {
        answer(Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Each message is {game object, method, text}, and only the newest one is checked.
     */
    private static void assertMessage(String method, String message) {
        String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("Game", last[0]);
        assertEquals(method, last[1]);
        assertEquals(message, last[2]);
    }

    /**
     * Checks the method of the newest message and parses its text as JSON.
     */
    private static JSONObject json(String method) throws Exception {
        String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals(method, last[1]);
        return new JSONObject(last[2]);
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * ImageIO writes a real PNG, so the bounds-only decode can read its size. For example,
     * png("picture.png", 4, 3) reads back as width 4 and height 3.
     */
    private File png(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void openDocument() throws Exception {
        File file = file("notes.txt", "hello".getBytes());
        // A file URI is its own path, and the JSON carries the path, the name, and the size of
        // "hello", which is 5 bytes.
        AndroidPlugin.openDocument("*/*", true, "Game", "OnDocument", "OnError");
        answer(Uri.fromFile(file));
        JSONObject json = json("OnDocument");
        assertEquals(file.getPath(), json.getString("path"));
        assertEquals("notes.txt", json.getString("name"));
        assertEquals(5, json.getLong("size"));

        AndroidPlugin.openDocument("*/*", false, "Game", "OnDocument", "OnError");
        // A content URI whose provider reports a path yields that path as the bare result.
        answer(DocumentsProvider.document(file, file.getPath()));
        assertMessage("OnDocument", file.getPath());

        AndroidPlugin.openDocument("*/*", false, "Game", "OnDocument", "OnError");
        // With null as the reported path, no path can be recovered, so the error listener gets the
        // get-path failure.
        answer(DocumentsProvider.document(file("nopath.txt", "x".getBytes()), null));
        assertMessage("OnError", "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE");

        AndroidPlugin.openDocument("*/*", false, "Game", "OnDocument", "OnError");
        answer(Activity.RESULT_CANCELED, null);
        assertMessage("OnError", "CANCEL_OPEN_DOCUMENT");

        AndroidPlugin.openDocument("*/*", false, "Game", "OnDocument", "OnError");
        // 5 is neither OK nor canceled, so it falls to the unknown-error message, which has the
        // code appended.
        answer(5, null);
        assertMessage("OnError", "ERROR_OPEN_DOCUMENT_UNKOWN, resultCode = 5");
    }

    @Test
    public void openImageVideoAndAudioDocuments() throws Exception {
        File image = png("picture.png", 4, 3);
        AndroidPlugin.openImageDocument("Game", "OnImage", "OnError");
        answer(DocumentsProvider.document(image, image.getPath()));
        JSONObject json = json("OnImage");
        assertEquals(image.getPath(), json.getString("path"));
        assertEquals("picture.png", json.getString("name"));
        assertEquals(4, json.getInt("width"));
        assertEquals(3, json.getInt("height"));
        // A generated PNG has no rotation, so the orientation is 0.
        assertEquals(0, json.getInt("orientation"));

        File video = file("clip.mp4", new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Clip");
        // "<unknown>" counts as no value, so "artist" is left out of the JSON.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "<unknown>");
        AndroidPlugin.openVideoDocument("Game", "OnVideo", "OnError");
        answer(DocumentsProvider.document(video, video.getPath()));
        json = json("OnVideo");
        assertEquals(1500, json.getLong("duration"));
        assertEquals("video/mp4", json.getString("mimeType"));
        assertEquals("Clip", json.getString("title"));
        assertFalse(json.has("artist"));
        assertFalse(json.getBoolean("is360video"));
        // The size is the 16 bytes written, not anything taken from the metadata.
        assertEquals(16, json.getLong("size"));

        File audio = file("song.ogg", new byte[8]);
        // Only the duration and artist are set for the audio file. The JSON still carries the path
        // from the provider.
        ShadowMediaMetadataRetriever.addMetadata(audio.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(audio.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        AndroidPlugin.openAudioDocument("Game", "OnAudio", "OnError");
        answer(DocumentsProvider.document(audio, audio.getPath()));
        json = json("OnAudio");
        assertEquals(audio.getPath(), json.getString("path"));
        assertEquals(2000, json.getLong("duration"));
        assertEquals("Band", json.getString("artist"));
    }

    @Test
    public void gallery() throws Exception {
        File image = png("photo.png", 5, 7);
        AndroidPlugin.openGallery("Game", "OnImage", "OnError");
        answer(Uri.fromFile(image));
        JSONObject json = json("OnImage");
        assertEquals(5, json.getInt("width"));
        assertEquals(7, json.getInt("height"));
        // For a file URI the size is the file's length on disk.
        assertEquals(image.length(), json.getLong("size"));
        assertEquals("photo.png", json.getString("name"));

        AndroidPlugin.openGallery("Game", "OnImage", "OnError");
        // A picked image that has no path to recover gives the gallery's own path-failure error.
        answer(DocumentsProvider.document(png("lost.png", 1, 1), null));
        assertMessage("OnError", "ERROR_GALLERY_GET_PATH_FAILURE");

        File video = file("movie.mp4", new byte[32]);
        // The video's width and height come from metadata and not from decoding frames, so the 32
        // zero bytes are enough.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        AndroidPlugin.openGalleryVideo("Game", "OnVideo", "OnError");
        answer(Uri.fromFile(video));
        json = json("OnVideo");
        assertEquals("movie.mp4", json.getString("name"));
        assertEquals(640, json.getInt("width"));
        assertEquals(480, json.getInt("height"));
        assertEquals(32, json.getLong("size"));
    }

    @Test
    public void loadText() throws Exception {
        File text = file("japanese.txt", "こんにちは、世界".getBytes(SHIFT_JIS));
        AndroidPlugin.loadText("Shift_JIS", "Game", "OnText", "OnError");
        // No path is needed, because the text is read through the content resolver's stream.
        answer(DocumentsProvider.document(text, null));
        assertMessage("OnText", "こんにちは、世界");

        AndroidPlugin.loadText("Shift_JIS", "Game", "OnText", "OnError");
        answer(Activity.RESULT_CANCELED, null);
        assertMessage("OnError", "CANCEL_LOAD_TEXT");
    }

    @Test
    public void saveText() throws Exception {
        // The old content is longer than the new text, so the check below also proves the document
        // was truncated and not just overwritten at its start.
        File saved = file("saved.txt", "old text that is longer".getBytes());
        AndroidPlugin.saveText("saved.txt", "日本語", "Shift_JIS", "Game", "OnSaved", "OnError");
        answer(DocumentsProvider.document(saved, null));
        assertMessage("OnSaved", "saved.txt");
        assertEquals("日本語", new String(Files.readAllBytes(saved.toPath()), SHIFT_JIS));

        File empty = file("empty.txt", new byte[0]);
        // The test asserts that an empty text reports ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED
        // and that the document is removed.
        AndroidPlugin.saveText("empty.txt", "", "UTF-8", "Game", "OnSaved", "OnError");
        answer(DocumentsProvider.document(empty, null));
        assertMessage("OnError", "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED");
        assertFalse(empty.exists());
    }

    @Test
    public void createDocument() throws Exception {
        String path = "/storage/emulated/0/Documents/new.dat";
        AndroidPlugin.createDocument("new.dat", "application/octet-stream", false, "Game", "OnCreated", "OnError");
        Uri created = DocumentsProvider.document(file("new.dat", new byte[0]), path);
        // Read, write and persistable grants together let addPersistablePermission take a lasting
        // grant, which is checked below.
        answer(Activity.RESULT_OK, new Intent().setData(created).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertMessage("OnCreated", path);
        assertEquals(created, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        AndroidPlugin.createDocument("card.dat", "application/octet-stream", true, "Game", "OnCreated", "OnError");
        File card = file("card.dat", new byte[0]);
        // The test asserts that a document on the "1234-ABCD" volume gets the write-denied error
        // and is removed.
        answer(DocumentsProvider.document(card, "/storage/1234-ABCD/card.dat"));
        assertMessage("OnError", "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED");
        assertFalse(card.exists());
    }

    @Test
    public void openFolder() throws Exception {
        String primary = new File(Environment.getExternalStorageDirectory(), "Music").getPath();
        AndroidPlugin.openFolder(false, "Game", "OnFolder", "OnError");
        // The last segment "primary:Music" splits at the first ':'. "primary" maps to external
        // storage, so the path is that directory plus "Music".
        answer(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic"));
        assertMessage("OnFolder", primary);

        // The id "1234-ABCD:Photos/2026" maps to "/storage/1234-ABCD" plus "Photos/2026", and the
        // name is "2026", the text after the last '/' or ':'.
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3APhotos%2F2026");
        AndroidPlugin.openFolder(true, "Game", "OnFolder", "OnError");
        answer(card);
        JSONObject json = json("OnFolder");
        assertEquals("/storage/1234-ABCD/Photos/2026", json.getString("path"));
        assertEquals(card.toString(), json.getString("uri"));
        assertEquals("2026", json.getString("name"));

        AndroidPlugin.openFolder(false, "Game", "OnFolder", "OnError");
        answer(Activity.RESULT_CANCELED, null);
        assertMessage("OnError", "CANCEL_OPEN_FOLDER");
    }

    @Test
    public void wifiAndBluetooth() {
        AndroidPlugin.openWifiSettings("Game", "OnWifi");
        answer(Activity.RESULT_OK, null);
        assertMessage("OnWifi", "SUCCESS_WIFI_SETTINGS");
        AndroidPlugin.openWifiSettings("Game", "OnWifi");
        answer(Activity.RESULT_CANCELED, null);
        assertMessage("OnWifi", "CLOSED_WIFI_SETTINGS");

        AndroidPlugin.requestBluetoothEnable("Game", "OnBluetooth");
        answer(Activity.RESULT_OK, null);
        assertMessage("OnBluetooth", "SUCCESS_BLUETOOTH_ENABLE");
        AndroidPlugin.requestBluetoothEnable("Game", "OnBluetooth");
        answer(Activity.RESULT_CANCELED, null);
        assertMessage("OnBluetooth", "CANCEL_BLUETOOTH_ENABLE");

        // Without Bluetooth support the default adapter is null, so the error arrives at once and
        // no request is started.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AndroidPlugin.requestBluetoothEnable("Game", "OnBluetooth");
        assertMessage("OnBluetooth", "ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE");
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void deviceCredentials() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        AndroidPlugin.showDeviceCredentials("session-1", "Title", "Description", "Game", "OnCredentials");
        // By default the shadow keyguard is not secure, so no intent is made and the reply comes
        // immediately with nothing started.
        assertMessage("OnCredentials", "{\"status\":\"ERROR_NOT_SUPPORTED\",\"sessionID\":\"session-1\"}");
        assertNull(shadow.getNextStartedActivityForResult());

        // Both flags are set so that the keyguard counts as secure and returns a credential
        // intent.
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        AndroidPlugin.showDeviceCredentials("session-2", "Title", "Description", "Game", "OnCredentials");
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertMessage("OnCredentials", "{\"status\":\"SUCCESS_CREDENTIALS\",\"sessionID\":\"session-2\"}");

        // The same result is delivered again, and it must produce no new message.
        int received = UnityPlayer.messages.size();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(received, UnityPlayer.messages.size());

        AndroidPlugin.showDeviceCredentials("session-3", "Title", "Description", "Game", "OnCredentials");
        answer(Activity.RESULT_CANCELED, null);
        // A cancel is reported as UNAUTHORIZED_CREDENTIALS, with this request's session ID.
        assertMessage("OnCredentials", "{\"status\":\"UNAUTHORIZED_CREDENTIALS\",\"sessionID\":\"session-3\"}");
    }

    @Test
    public void qrScan() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        // Registers an app for the scan intent, so the integrator finds one and starts the scan.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

        AndroidPlugin.scanQRCode("Game", "OnScan");
        answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.com/qr").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertMessage("OnScan", "https://example.com/qr");

        AndroidPlugin.scanQRCode("Game", "OnScan");
        answer(Activity.RESULT_CANCELED, null);
        // A canceled scan still calls the listener, with an empty string.
        assertMessage("OnScan", "");
    }

    @Test
    public void speechRecognition() {
        AndroidPlugin.startSpeechRecognizer("Game", "OnSpeech");
        answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("hello", "yellow"))));
        assertMessage("OnSpeech", "hello\nyellow");

        AndroidPlugin.startSpeechRecognizer("Game", "OnSpeech");
        answer(Activity.RESULT_CANCELED, null);
        // The cancel sent nothing, so only the first test's message exists.
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void releaseLetsEarlierRequestsReachNoOne() throws Exception {
        AndroidPlugin.openDocument("*/*", false, "Game", "OnDocument", "OnError");
        // The release happens before the answer arrives, so the late result must produce no
        // message at all.
        AndroidPlugin.release();
        answer(Uri.fromFile(file("late.txt", "late".getBytes())));
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
