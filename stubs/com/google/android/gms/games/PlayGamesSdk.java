/*
 * Stand-in for Google Play Games Services v2 (a sign-in service, not served). The SDK must be
 * initialized before a sign-in client is had.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public class PlayGamesSdk {
    static boolean initialized;

    public static void initialize(Context context) {
        Log.i("PlayGamesSdk", "initialize");
        initialized = true;
    }
}
