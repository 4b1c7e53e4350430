package jp.jallatix.plugin.android.fantomPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The README's start: Unity starts the plug-in's activity and asks to open a document as JSON;
 * the picker answers with the file that the system property "file" names; the UnityPlayer
 * stand-in prints what the game object receives.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDocumentExample {
    @Test
    public void openDocument() {
        // setup() takes the activity through create, start and resume before the request is made.
        Activity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
        AndroidPlugin.openDocument("*/*", true, "Example", "OnDocument", "OnError");

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Without -Dfile, the README in the working directory is used. getAbsoluteFile keeps the
        // file uri absolute.
        File file = new File(System.getProperty("file", "README.md")).getAbsoluteFile();
        // The result carries a file uri, not a content uri from DocumentsProvider.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
