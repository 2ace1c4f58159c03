/*
 * Drives WebViewController as Unity would: through WebViewCallbacks made of four lambdas that
 * record what reaches Unity, with calls from both the test thread and a separate thread. The
 * offscreen test follows one view of the pool through HTML loading, frame capture after the page
 * finishes, the JS bridge, script evaluation, touch-driven link clicks, an unknown id and release.
 * openUrl checks that a URL is handed to an installed browser. Native graphics mode makes captured
 * frames real JPEGs that decode to the view's size. The recording lists are copy-on-write because
 * callbacks may arrive on threads other than the test's.
 */
package com.zenreria.td.webview_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.webkit.WebSettings;

import com.zenbeno.unitysdk.UnityHostTest;
import com.zenreria.td.webview_plugin.custom.JsBridge;
import com.zenreria.td.webview_plugin.custom.PluginWebView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebViewControllerTest extends UnityHostTest {
    private static final String HTML = "<html><body><a href='https://example.com/link'>link</a></body></html>";
    /**
     * Each callback appends one line naming its kind and arguments; answersSoFar drains the list,
     * so each assertion sees only what arrived since the previous one.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final List<FrameData> frames = new CopyOnWriteArrayList<>();
    /**
     * Set by the frame callback when a frame arrives off the main looper; volatile because that
     * callback may run on another thread.
     */
    private volatile boolean drawnOffTheMainThread;

    /** What Unity hands in: its four callback implementations. */
    private WebViewCallbacks unityCallbacks() {
        return new WebViewCallbacks(
                (message, id) -> answers.add("method " + message + " " + id),
                url -> answers.add("clicked " + url),
                (result, id) -> answers.add("js " + result + " " + id),
                (frame, id) -> {
                    // Only frames for id 7, the one view the test loads, are kept.
                    if (id == 7) frames.add(frame);
                    if (Looper.myLooper() != Looper.getMainLooper()) drawnOffTheMainThread = true;
                });
    }

    private String answersSoFar() {
        String all = answers.toString();
        answers.clear();
        return all;
    }

    @Test
    public void offscreenWebView() throws Exception {
        assertEquals(200, WebViewController.computeIntervalMillis(2, 10));
        assertEquals(300, WebViewController.computeIntervalMillis(3, 10));

        // A pool size of 2 creates two views up front; each has JavaScript enabled and a JsBridge
        // exposed to pages under the name TD.
        WebViewController controller = new WebViewController(activity, unityCallbacks(), false, 30, 2);
        assertEquals(2, controller.webViewPool.webViews.size());
        PluginWebView view = controller.webViewPool.webViews.get(0);
        ShadowWebView shadow = shadowOf(view);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("TD") instanceof JsBridge);

        // Loading HTML for id 7 binds the id to a pool view once the looper runs, and passes the
        // HTML to loadDataWithBaseURL.
        controller.loadHtml(HTML, 7, 0, 320, 240);
        idleMainLooper();
        assertTrue(controller.webViewPool.hasWebView(7));
        assertEquals(HTML, shadow.getLastLoadDataWithBaseURL().data);
        // WebView.layout sets its frame through the renderer (WebView.setFrame), which Robolectric
        // lacks: the test plays that part
        ReflectionHelpers.setField(view, "mRight", 320);
        ReflectionHelpers.setField(view, "mBottom", 240);
        // Waits 300 ms, so that a capture would have happened by now if the size alone were enough
        // to start one.
        Thread.sleep(300);
        assertTrue("no frame before the page has loaded", frames.isEmpty());

        // Playing the page's start and finish lets capture begin; the first frame is a 320 by 240
        // JPEG, drawn on the main looper.
        shadow.getWebViewClient().onPageStarted(view, "about:blank", null);
        shadow.getWebViewClient().onPageFinished(view, "about:blank");
        waitUntil(() -> !frames.isEmpty());
        Bitmap frame = BitmapFactory.decodeByteArray(frames.get(0).jpeg, 0, frames.get(0).jpeg.length);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        assertFalse(drawnOffTheMainThread);

        ((JsBridge) shadow.getJavascriptInterface("TD")).postMessage("hello");
        assertEquals("[method hello 7]", answersSoFar());

        controller.executeJavascript("1+1", 7);
        assertEquals("1+1", shadow.getLastEvaluatedJavascript());
        // The evaluation result goes to Unity unchanged. getHtml's result keeps its JSON quotes,
        // as the second answer shows.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        controller.getHtml(7);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("document.getElementsByTagName('html')"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + HTML + "\"");
        assertEquals("[js 2 7, js \"" + HTML + "\" 7]", answersSoFar());

        // Called from another thread, executeJavascript does not evaluate at once: the last script
        // is still getHtml's until the looper runs the posted call.
        Thread unity = new Thread(() -> controller.executeJavascript("2+2", 7));
        unity.start();
        unity.join();
        assertTrue("runs on the main thread", shadow.getLastEvaluatedJavascript().contains("document"));
        idleMainLooper();
        assertEquals("2+2", shadow.getLastEvaluatedJavascript());

        // The first touch only marks a touch as pending. A link navigation in that state returns
        // true, so the view does not load the link. After the second touch, Unity has received two
        // click reports for the link.
        controller.dispatchTouch(7, 10, 10);
        assertTrue(view.touchPending);
        assertTrue("not loaded", shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/link"));
        controller.dispatchTouch(7, 10, 10);
        assertEquals("[clicked https://example.com/link, clicked https://example.com/link]", answersSoFar());

        ShadowLog.clear();
        // Id 8 was never loaded; each call on it is logged under WebViewPlugin instead of
        // throwing, once per call.
        controller.executeJavascript("1+1", 8);
        controller.dispatchTouch(8, 1, 1);
        assertEquals(2, ShadowLog.getLogsForTag("WebViewPlugin").size());

        // getUserAgent gives the platform default. After release, id 7 is unknown, so a script
        // call only adds a log entry and nothing reaches Unity.
        assertEquals(WebSettings.getDefaultUserAgent(activity), controller.getUserAgent());
        controller.releaseWebView(7);
        assertFalse(controller.webViewPool.hasWebView(7));
        controller.executeJavascript("1+1", 7);
        assertEquals(3, ShadowLog.getLogsForTag("WebViewPlugin").size());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void openUrl() throws Exception {
        // Registers a fake browser whose main activity has a launcher filter and also handles
        // https VIEW intents, so openUrl has an app to resolve.
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        packageManager.installPackage(browser);
        ComponentName main = new ComponentName("com.example.browser", "com.example.browser.Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(main, view);

        WebViewController controller = new WebViewController(activity, unityCallbacks(), false, 30, 1);
        // A valid https URL starts that browser with the URL as its data; a string that is not a
        // URL returns false and starts nothing.
        assertTrue(controller.openUrl("https://example.com"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.browser", started.getComponent().getPackageName());
        assertEquals("https://example.com", started.getDataString());

        assertFalse(controller.openUrl("not a url"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
