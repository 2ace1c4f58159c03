/* Stand-in for Google Play Games Services v2's entry point (see PlayGamesSdk). */
package com.google.android.gms.games;

import android.app.Activity;

public class PlayGames {
    private static final GamesSignInClient CLIENT = new GamesSignInClient();

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (!PlayGamesSdk.initialized) throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        return CLIENT;
    }
}
