/*
 * Signs the player in to Google Play Games and hands Unity a server auth code through
 * UnitySendMessage. signInSilently wraps the Unity target in a callback. signIn checks for an
 * existing session and falls back to the interactive sign-in, and either route ends in
 * requestServerSideAccess. Each handled path ends in one callback call, carrying the auth code on
 * success and an empty string on failure or timeout. The calls block on Tasks.await, which throws
 * when used on the main thread.
 */
package com.zenbeno.unitysdk.utils;

import android.util.Log;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GooglePlayGamesSignIn {
    /**
     * Set on the first signIn, so PlayGamesSdk.initialize runs only on that call.
     */
    private static boolean isInit = false;

    public static void signInSilently(String serverClientId, String objectName, String methodName) {
        signIn(serverClientId, (token) -> UnityPlayer.UnitySendMessage(objectName, methodName, token));
    }

    private static void signIn(String serverClientId, signInResult callback) {
        if(!isInit) PlayGamesSdk.initialize(SDKProxyHelper.getActivity());
        isInit = true;

        // Request to check if a player is currently authenticated.
        Task<AuthenticationResult> authTask = PlayGames.getGamesSignInClient(SDKProxyHelper.getActivity()).isAuthenticated();

        try {
            // If the check takes longer than 2000 ms, TimeoutException ends the flow with an empty
            // result and no interactive sign-in is tried. A check that finishes but fails, or
            // reports no session, goes on to startSignIn.
            Tasks.await(authTask, 2000, TimeUnit.MILLISECONDS);
            // isSuccessful is tested first because getResult on a failed task throws.
            boolean isAuthenticated = (authTask.isSuccessful() && authTask.getResult().isAuthenticated());
            if (isAuthenticated) {
                Log.d("TaiyouSDK", "GooglePlayGames Auto SignIn Success");
                requestServerSideAccess(serverClientId, callback);
            } else startSignIn(serverClientId, callback);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.d("TaiyouSDK", "GooglePlayGames Auto SignIn Failed: " + e.getMessage());
            callback.complete("");
        }
    }

    private static void startSignIn(String serverClientId, signInResult callback) {
        // Initiate the GPG sign-in flow if the user is not already authenticated
        Task<AuthenticationResult> authTask = PlayGames.getGamesSignInClient(SDKProxyHelper.getActivity()).signIn();

        try {
            // no time limit: the player may take a while on the sign-in screen
            Tasks.await(authTask);
            boolean isAuthenticated = (authTask.isSuccessful() && authTask.getResult().isAuthenticated());
            if (isAuthenticated) {
                Log.d("TaiyouSDK", "GooglePlayGames SignIn Success");
                requestServerSideAccess(serverClientId, callback);
            } else {
                Log.d("TaiyouSDK", "GooglePlayGames SignIn Failed: " + ((authTask.getException() != null && authTask.getException().getMessage() != null) ? authTask.getException().getMessage() : ""));
                callback.complete("");
            }
        } catch (ExecutionException | InterruptedException e) {
            Log.d("TaiyouSDK", "GooglePlayGames SignIn Failed: " + e.getMessage());
            callback.complete("");
        }
    }

    private static void requestServerSideAccess(String serverClientId, signInResult callback) {
        // Passing false for forceRefreshToken asks for an auth code without forcing a new
        // refresh-token consent.
        Task<String> authTask = PlayGames.getGamesSignInClient(SDKProxyHelper.getActivity()).requestServerSideAccess(serverClientId, false);
        try {
            // The same 2000 ms limit applies here; a timeout yields an empty string.
            Tasks.await(authTask, 2000, TimeUnit.MILLISECONDS);
            if (authTask.isSuccessful()) {
                Log.d("TaiyouSDK", "GooglePlayGames RequestServerSideAccess Success");
                // The auth code goes to the callback, which in signInSilently sends it as the
                // Unity message body.
                callback.complete(authTask.getResult());
            } else {
                Log.d("TaiyouSDK", "GooglePlayGames RequestServerSideAccess Failed: " + ((authTask.getException() != null && authTask.getException().getMessage() != null) ? authTask.getException().getMessage() : ""));
                callback.complete("");
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            Log.d("TaiyouSDK", "GooglePlayGames RequestServerSideAccess Failed: " + e.getMessage());
            callback.complete("");
        }
    }

    /**
     * Single-method callback for the sign-in outcome; an empty string signals failure.
     */
    private interface signInResult {
        void complete(String result);
    }
}
