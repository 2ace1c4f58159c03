/*
 * Robolectric tests for the banner flow, which feed banner JSON through SDKProxyHelper.initBanner,
 * start the banner and drive BannerActivity through its click handlers. They check the downloaded
 * image files, the URLs opened and the OnBannerResult reply sent to the "Game" object. Before each
 * test, the setup starts a local ImageServer, clears the static banner state, registers "Game" as
 * the receiver and loads a language table so the not-show-today label has text. Image URLs point
 * at that server, which is closed after each test. fade() advances the main looper after each
 * change of banner so the next image is in place before it is read.
 */
package com.zenbeno.unitysdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbeno.unitysdk.ImageServer;
import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.UnityHostTest;
import com.zenbeno.unitysdk.activity.BannerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

public class BannerTest extends UnityHostTest {
    private ImageServer server;

    @Before
    public void serveImages() throws Exception {
        // A fresh server for each test; banners() asks it for URLs, so it must exist before any
        // banner JSON is built.
        server = new ImageServer();
        // Banner state is static, so it is cleared here; dontShowTodayKeepsBannersOutForTheDay
        // changes it, and without the reset that change would reach later tests.
        BannerActivity.resetBanner();
        // Registers "Game" as the receiving object, which is why every reply is expected as
        // Game.OnBannerResult().
        SDKProxyHelper.initBannerAndMenuObject("Game", "code", false);
        SDKProxyHelper.setLang("{\"message\":{\"map\":{\"MobileSDK.Client.NotShowToday\":\"Not today\"}}}");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Two banners with showOrder 1 and 2 and imageIds 11 and 12. The downloaded files are named
     * from the imageId and the served file name, for example 11 and b1.png give
     * gt_banner_11_b1.png. A result of "0" carries the list, while noBannerAnswersAtOnce uses "1"
     * for a reply with no banners.
     */
    private String banners() {
        return "{\"result\":\"0\",\"message\":["
                + "{\"bannerId\":1,\"showOrder\":1,\"imageId\":11,\"clickURL\":\"https://example.com/a\",\"imagePath\":\"" + server.url("b1.png") + "\"},"
                + "{\"bannerId\":2,\"showOrder\":2,\"imageId\":12,\"clickURL\":\"https://example.com/b\",\"imagePath\":\"" + server.url("b2.png") + "\"}]}";
    }

    /**
     * The SDK only asks the host activity to start BannerActivity, and Robolectric records that
     * intent without launching it. So the test builds the activity from the recorded intent, then
     * waits until the main view is visible, at which point the progress view must already be
     * hidden.
     */
    private BannerActivity startBanner() throws Exception {
        SDKProxyHelper.instance().startBanner();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), intent.getComponent().getClassName());
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, intent).setup().get();
        waitUntil(() -> banner.findViewById(R.id.banner_main_view).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, banner.findViewById(R.id.banner_progress_view).getVisibility());
        return banner;
    }

    /**
     * Runs 400 ms of main-looper time so delayed posts of the banner change run before the next
     * check.
     */
    private static void fade() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Returns the bitmap's default toString, which differs between two Bitmap objects, so
     * comparing two results shows whether the shown image changed. The width check confirms it is
     * the served image.
     */
    private static String shownImage(BannerActivity banner) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) banner.findViewById(R.id.banner_main_image)).getDrawable();
        assertEquals(ImageServer.WIDTH, image.getBitmap().getWidth());
        return image.getBitmap().toString();
    }

    @Test
    public void bannersShowOneAfterAnother() throws Exception {
        SDKProxyHelper.initBanner(banners());
        BannerActivity banner = startBanner();
        assertTrue(new File(activity.getFilesDir(), "gt_banner_11_b1.png").exists());
        assertTrue(new File(activity.getFilesDir(), "gt_banner_12_b2.png").exists());
        assertEquals("Not today", ((TextView) banner.findViewById(R.id.not_show_today_text)).getText().toString());
        String first = shownImage(banner);

        // A null view is enough; the activity opens the current banner's clickURL with
        // ACTION_VIEW.
        banner.openURL(null);
        Intent view = shadowOf(banner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());

        // onNext moves to the second banner; its image is only read after fade().
        banner.onNext(null);
        fade();
        assertFalse(first.equals(shownImage(banner)));
        banner.openURL(null);
        assertEquals("https://example.com/b", shadowOf(banner).getNextStartedActivity().getDataString());
        // No reply is sent while banners remain.
        assertTrue(unityMessages().isEmpty());

        // Passing the last banner finishes the activity and sends exactly one OnBannerResult.
        banner.onNext(null);
        fade();
        assertTrue(banner.isFinishing());
        assertEquals("[Game.OnBannerResult()]", unityMessages().toString());
    }

    @Test
    public void dontShowTodayKeepsBannersOutForTheDay() throws Exception {
        SDKProxyHelper.initBanner(banners());
        BannerActivity banner = startBanner();
        // Each call moves past one banner, so two calls finish the activity just as onNext would.
        banner.onDontShowToday(null);
        fade();
        banner.onDontShowToday(null);
        fade();
        assertTrue(banner.isFinishing());

        // Loading the same list again does not undo the choice: the second start launches no
        // activity and answers at once, adding a second reply.
        SDKProxyHelper.initBanner(banners());
        SDKProxyHelper.instance().startBanner();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[Game.OnBannerResult(), Game.OnBannerResult()]", unityMessages().toString());
    }

    @Test
    public void noBannerAnswersAtOnce() {
        SDKProxyHelper.initBanner(banners());
        // A failing reply after a good one still leaves shouldShow true.
        SDKProxyHelper.initBanner("{\"result\":\"1\"}");
        assertTrue(BannerActivity.shouldShow());

        // Only after resetBannerAndMenu does startBanner find nothing to show, so it answers at
        // once without starting an activity.
        SDKProxyHelper.instance().resetBannerAndMenu();
        SDKProxyHelper.instance().startBanner();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("[Game.OnBannerResult()]", unityMessages().toString());
    }
}
