/*
 * Drives four service helpers as the Unity side would, against the host that UnityHostTest sets
 * up: the consent form (GoogleCMP), silent Play Games sign-in, switching the Facebook app id, and
 * image downloads routed through an HTTP proxy (TaiyouProxyManager). Calls are made from the test
 * thread or from a separate thread, and the main looper is idled before checking, so that posted
 * work has run. Results are read from the messages sent to Unity (unityMessages), from
 * Robolectric's shadow dialogs and logs, and from the SDKs' own state.
 */
package com.zenbeno.unitysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.zenbeno.unitysdk.ImageServer;
import com.zenbeno.unitysdk.UnityHostTest;
import com.zenbeno.unitysdk.ZenbeNoSDKPlugin;
import com.zenbeno.unitysdk.protocol.ImageItem;
import com.zenbeno.unitysdk.protocol.ImageItemList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServicesTest extends UnityHostTest {

    @Test
    public void consent() throws Exception {
        // Clears GoogleCMP's static consentInformation by reflection, so the next three calls run
        // as if InitUMP had never been called; the test expects them to show no dialog.
        Field info = GoogleCMP.class.getDeclaredField("consentInformation");
        info.setAccessible(true);
        info.set(null, null);
        GoogleCMP.LoadConsentForm();
        GoogleCMP.ShowConsentForm();
        GoogleCMP.ResetConsentStatus();
        idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        // Success reaches Unity as a message of the form object.method(argument), here Cmp.OnOk
        // with an empty argument.
        GoogleCMP.InitUMP("Cmp", "OnOk", "OnFail");
        idleMainLooper();
        assertEquals("[Cmp.OnOk()]", unityMessages().toString());

        // After init, loading shows the form at once. Dismissing it leaves the status OBTAINED,
        // and the latest dialog stays the same one, so the form is not shown a second time.
        GoogleCMP.LoadConsentForm();
        idleMainLooper();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.dismiss();
        idleMainLooper();
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        assertSame(form, ShadowDialog.getLatestDialog());

        // The reset takes effect before the looper runs, since the status is already REQUIRED; a
        // new load then shows a fresh dialog.
        GoogleCMP.ResetConsentStatus();
        assertEquals(ConsentInformation.ConsentStatus.REQUIRED, UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());
        GoogleCMP.LoadConsentForm();
        idleMainLooper();
        assertNotEquals(form, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With no IABTCF_TCString key in the default shared preferences the result is an empty
        // string, not null; once the key is written, its value comes back unchanged.
        assertEquals("", GoogleCMP.GetTCString());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA").commit();
        assertEquals("CPXxRfAPXxRfAAfKABENB-CgAAAAAAAAAAYgAAAAAAAA", GoogleCMP.GetTCString());
    }

    /**
     * Calls signInSilently from a thread other than the main one, as Unity would, and joins it,
     * because the test reads the messages right after without idling the looper.
     */
    private static void signInAsUnity(String clientId) throws InterruptedException {
        Thread unity = new Thread(() -> GooglePlayGamesSignIn.signInSilently(clientId, "Login", "OnToken"));
        unity.start();
        unity.join();
    }

    @Test
    public void playGamesSignIn() throws Exception {
        // Two sign-ins with the same client id each give a non-empty token, and the two tokens
        // differ. An empty client id gives Login.OnToken() with nothing inside. Across the three
        // calls exactly one PlayGamesSdk log entry appears.
        signInAsUnity("client-1");
        signInAsUnity("client-1");
        signInAsUnity("");
        assertEquals(3, unityMessages().size());
        String first = unityMessages().get(0);
        assertTrue(first, first.matches("Login\\.OnToken\\(.+\\)"));
        assertTrue(unityMessages().get(1).matches("Login\\.OnToken\\(.+\\)"));
        assertNotEquals(first, unityMessages().get(1));
        assertEquals("Login.OnToken()", unityMessages().get(2));
        assertEquals(1, ShadowLog.getLogsForTag("PlayGamesSdk").size());
    }

    @Test
    public void switchFacebookAppId() {
        // the host's Facebook plug-in initializes the SDK
        FacebookSdk.setApplicationId("123456789");
        FacebookSdk.setClientToken("client-token");
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        // An id of 12 and a null id both leave 123456789 in place. The 987654321 id replaces it,
        // and once the looper runs, the SDK tracks the current activity again.
        ZenbeNoSDKPlugin.instance().switchFacebookAppId_Native("12");
        ZenbeNoSDKPlugin.instance().switchFacebookAppId_Native(null);
        assertEquals("123456789", FacebookSdk.getApplicationId());

        ZenbeNoSDKPlugin.instance().switchFacebookAppId_Native("987654321");
        assertEquals("987654321", FacebookSdk.getApplicationId());
        idleMainLooper();
        assertSame(activity, ActivityLifecycleTracker.getCurrentActivity());
        assertTrue(ActivityLifecycleTracker.isTracking());
    }

    /**
     * Builds a one-item list from JSON, runs ImageItemDownloader with the gt_proxy argument, and
     * blocks until its completion callback sets the flag. Returns the item's local file path,
     * which is null when the download failed.
     */
    private String download(String url) throws Exception {
        ImageItemList<ImageItem> list = new ImageItemList<>(new JSONArray("[{\"imageId\":1,\"imagePath\":\"" + url + "\"}]"), ImageItem.class);
        AtomicBoolean done = new AtomicBoolean();
        new ImageItemDownloader(activity, list, "gt_proxy", () -> done.set(true)).execute();
        waitUntil(done::get);
        return list.get(0).getLocalFilePath();
    }

    @Test
    public void httpProxy() throws Exception {
        try (ImageServer proxy = new ImageServer()) {
            // The .invalid host never resolves, so the download succeeds only because the local
            // ImageServer answers as the proxy and records the URL.
            assertTrue(TaiyouProxyManager.setProxy("127.0.0.1", proxy.port(), "", "", activity));
            assertNotNull(download("http://banner.invalid/x.png"));
            assertEquals("[http://banner.invalid/x.png]", proxy.requests.toString());

            // After clearProxy the request goes direct and fails, so the path is null and the
            // proxy still holds only its first request.
            TaiyouProxyManager.clearProxy();
            assertNull(download("http://banner.invalid/y.png"));
            assertEquals(1, proxy.requests.size());

            // a proxy that takes no connection: the request fails as an IOException
            int closedPort;
            // Binding to port 0 and closing the socket gives a local port that nothing listens on,
            // so a connection through it is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            TaiyouProxyManager.setProxy("127.0.0.1", closedPort, "", "", activity);
            try {
                new URL("http://banner.invalid/z.png").openConnection().connect();
                fail();
            } catch (IOException expected) {
            }
        } finally {
            // Runs even when an assertion fails, so later tests do not start with this proxy still
            // set.
            TaiyouProxyManager.clearProxy();
        }
    }
}
