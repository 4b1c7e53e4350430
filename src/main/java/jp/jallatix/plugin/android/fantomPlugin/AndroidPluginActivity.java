package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity the Unity game runs in. Every activity result goes to AndroidResults first; those
 * it does not know go on to Unity's activity.
 */
public class AndroidPluginActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This returns false for request codes that AndroidResults does not handle. Those still
        // reach Unity's activity.
        if (!AndroidResults.onActivityResult(requestCode, resultCode, data, this)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
