// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, which the Unity host brings at run
// time. It only makes itself the activity that UnityPlayer hands to the plug-in.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
