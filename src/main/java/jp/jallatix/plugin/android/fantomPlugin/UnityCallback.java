package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

/**
 * A listener on the Unity side: invoke sends returnValue to the method named fallback of the game
 * object. After dispose it sends nothing.
 */
final class UnityCallback {
    private String gameObject;
    private String fallback;
    String returnValue;

    UnityCallback(String gameObject, String fallback, String returnValue) {
        this.gameObject = gameObject;
        this.fallback = fallback;
        this.returnValue = returnValue;
    }

    void invoke() {
        if (gameObject == null) return;
        UnityPlayer.UnitySendMessage(gameObject, fallback, returnValue);
    }

    void dispose() {
        gameObject = null;
        fallback = null;
        returnValue = null;
    }
}
