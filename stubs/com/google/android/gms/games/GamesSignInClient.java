/*
 * Stand-in for Google Play Games Services v2's sign-in client (see PlayGamesSdk): the player is
 * signed out until signIn(), which succeeds; requestServerSideAccess gives a fresh one-time code
 * for a non-empty client id and a failed task for an empty one. Tasks are the real
 * play-services-tasks ones.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    private volatile boolean signedIn;

    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        signedIn = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!signedIn) return Tasks.forException(new IllegalStateException("Player is not signed in"));
        if (serverClientId == null || serverClientId.isEmpty())
            return Tasks.forException(new IllegalArgumentException("Invalid server client id"));
        return Tasks.forResult("4/" + UUID.randomUUID());
    }
}
