/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package logging;

import android.util.Log;

public class LogHelper {
    public static final String TAG = "WebViewPlugin";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
