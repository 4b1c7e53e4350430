package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

/**
 * A listener on the Unity side: invoke sends returnValue to the named method of the game
 * object. After dispose it sends nothing.
 */
final class UnityCallback {
    private String gameObject;
    private String method;
    /**
     * This is the text that invoke sends, so it is set before invoking.
     */
    String returnValue;

    UnityCallback(String gameObject, String method, String returnValue) {
        this.gameObject = gameObject;
        this.method = method;
        this.returnValue = returnValue;
    }

    void invoke() {
        // After dispose the game object is null, so a late result sends nothing.
        if (gameObject == null) return;
        UnityPlayer.UnitySendMessage(gameObject, method, returnValue);
    }

    void dispose() {
        gameObject = null;
        method = null;
        returnValue = null;
    }
}
