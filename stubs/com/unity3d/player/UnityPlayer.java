/*
 * Stand-in for the Unity engine's player view (Unity is the host program and is not rebuilt here).
 * It is a FrameLayout holding the SurfaceView that the engine would draw into, and it turns
 * UnitySendMessage into one log line "object.method(message)" under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String LOG_TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        addView(new SurfaceView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(LOG_TAG, "windowFocusChanged(" + hasFocus + ")");
    }

    public void quit() {
        Log.i(LOG_TAG, "quit()");
    }
}
