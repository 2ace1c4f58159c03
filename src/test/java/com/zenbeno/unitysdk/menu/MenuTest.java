/*
 * Tests the floating menu, which is built from menu JSON of eight items, one for each
 * GtButtonOption used, with icons served by a local ImageServer. After initMenu, toggleMenu(true)
 * builds the menu once the icons are downloaded and adds a DotImageView logo as a window of the
 * activity's WindowManager, found by windows() and logoShown(). tap() drives clicks through the
 * static FloatLogoMenu item list and listener, and replies reach Unity as Game.OnMenuResult. The
 * tests also cover the hide dialog, placing the logo, hiding it before the icons arrive and a
 * missing icon.
 */
package com.zenbeno.unitysdk.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenbeno.unitysdk.ImageServer;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.UnityHostTest;
import com.zenbeno.unitysdk.floatmenu.DotImageView;
import com.zenbeno.unitysdk.floatmenu.FloatItem;
import com.zenbeno.unitysdk.floatmenu.FloatLogoMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

// real bitmap decoding: the legacy graphics mode decodes a missing file to a fake bitmap
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest extends UnityHostTest {
    private ImageServer server;

    @Before
    public void serveImages() throws Exception {
        // A fresh server per test; menu() asks it for the icon URLs.
        server = new ImageServer();
        SDKProxyHelper.initBannerAndMenuObject("Game", "code", false);
        // Clears the static menu state so a menu built in an earlier test is not reused.
        SDKProxyHelper.instance().resetBannerAndMenu();
        // Texts for the hide dialog's title, message and buttons, checked after the hide tap.
        SDKProxyHelper.setLang("{\"message\":{\"map\":{\"MobileSDK.Client.close_menu_title\":\"Hide menu\","
                + "\"MobileSDK.Client.close_menu_notify\":\"Hide it until the next start?\","
                + "\"MobileSDK.Client.Ok\":\"Yes\",\"MobileSDK.Client.Cancel\":\"No\"}}}");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The id serves as both imageId and order, and the name is "item" plus the id.
     */
    private String item(int id, int op, String opParam, String image) {
        return "{\"imageId\":" + id + ",\"order\":" + id + ",\"op\":" + op + ",\"name\":\"item" + id
                + "\",\"opParam\":\"" + opParam + "\",\"imagePath\":\"" + server.url(image) + "\"}";
    }

    /**
     * hideIcon lets missingIconBuildsNoMenu give the hide item an icon the server does not have.
     */
    private String menu(String hideIcon) {
        return "{\"result\":\"0\",\"message\":[" + item(1, GtButtonOption.MAIN_SETTING, "1,0,0.5,1", "logo.png") + ","
                + item(2, GtButtonOption.BACKGROUND_IMAGE, "1", "left.png") + ","
                + item(3, GtButtonOption.BACKGROUND_IMAGE, "2", "right.png") + ","
                + item(4, GtButtonOption.BACKGROUND_IMAGE, "0", "bg.png") + ","
                + item(5, GtButtonOption.HIDE_MENU, "", hideIcon) + ","
                + item(6, GtButtonOption.OPEN_FB, "", "fb.png") + ","
                + item(7, GtButtonOption.OPEN_INNER_URL, "https://inner.example/page", "inner.png") + ","
                + item(8, GtButtonOption.OPEN_OUTER_URL, "https://outer.example/", "outer.png") + "]}";
    }

    private List<View> windows() {
        // Views the menu added to the activity's window manager.
        return ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
    }

    private boolean logoShown() {
        for (View view : windows()) if (view instanceof DotImageView) return true;
        return false;
    }

    /**
     * Clears the log, then calls the menu listener for each item whose option matches, passing its
     * index and title. It returns the Unity replies joined by commas, or "" if none arrived.
     */
    private String tap(int option) {
        ShadowLog.clear();
        for (int i = 0; i < FloatLogoMenu.mFloatItems.size(); i++) {
            FloatItem item = FloatLogoMenu.mFloatItems.get(i);
            if (item.getOption() == option) FloatLogoMenu.mOnMenuClickListener.onItemClick(i, item.getTitle());
        }
        return String.join(",", unityMessages());
    }

    private void showMenu() throws Exception {
        SDKProxyHelper.initMenu(menu("hide.png"));
        SDKProxyHelper.instance().toggleMenu(true);
        // The icons download in the background, and mFloatMenu is set only once the menu is built.
        waitUntil(() -> MenuWrapper.mFloatMenu != null);
        assertTrue(logoShown());
    }

    @Test
    public void menuItemsAnswerUnity() throws Exception {
        showMenu();
        // The FB item answers "FB" and hides the logo.
        assertEquals("Game.OnMenuResult(FB)", tap(GtButtonOption.OPEN_FB));
        assertTrue(!logoShown());

        SDKProxyHelper.instance().toggleMenu(true);
        assertTrue(logoShown());
        // The inner URL is handed to Unity, while the outer one is answered with "Outer" and
        // opened with ACTION_VIEW.
        assertEquals("Game.OnMenuResult(https://inner.example/page)", tap(GtButtonOption.OPEN_INNER_URL));
        SDKProxyHelper.instance().toggleMenu(true);
        assertEquals("Game.OnMenuResult(Outer)", tap(GtButtonOption.OPEN_OUTER_URL));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://outer.example/", view.getDataString());

        SDKProxyHelper.instance().toggleMenu(true);
        // The hide item replies nothing until the dialog is answered.
        assertEquals("", tap(GtButtonOption.HIDE_MENU));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hide it until the next start?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Hide menu", shadowOf(dialog).getTitle().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Confirming sends OnMenuUserHide, clears mFloatMenu and removes the logo.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("[Game.OnMenuUserHide()]", unityMessages().toString());
        assertNull(MenuWrapper.mFloatMenu);
        assertTrue(!logoShown());

        SDKProxyHelper.instance().toggleMenu(true);
        assertTrue("built again at once from the downloaded icons", logoShown());
    }

    @Test
    public void toggleAndPlaceTheMenu() throws Exception {
        showMenu();
        // With the second argument false the logo sits at x 0, and the last argument becomes the
        // window alpha.
        SDKProxyHelper.instance().toggleMenu(false);
        assertTrue(!logoShown());
        SDKProxyHelper.instance().toggleMenuSetPosition(true, false, 0f, 0.5f);
        assertTrue(logoShown());
        assertEquals(0, FloatLogoMenu.wmParams.x);
        assertEquals(0.5f, FloatLogoMenu.wmParams.alpha, 0.001f);
        // Hidden and shown again with the second argument true, the logo moves to an x above 0.
        SDKProxyHelper.instance().toggleMenuSetPosition(false, true, 0f, 1f);
        SDKProxyHelper.instance().toggleMenuSetPosition(true, true, 0f, 1f);
        assertTrue(FloatLogoMenu.wmParams.x > 0);
        assertEquals("as wide as the logo, so it can sit right", WindowManager.LayoutParams.WRAP_CONTENT, FloatLogoMenu.wmParams.width);

        // Resetting drops the menu and removes its window.
        SDKProxyHelper.instance().resetBannerAndMenu();
        assertNull(MenuWrapper.mFloatMenu);
        assertTrue(!logoShown());
    }

    @Test
    public void hiddenBeforeTheIconsArrive() throws Exception {
        SDKProxyHelper.initMenu(menu("hide.png"));
        // Hidden before the icons finish, so nothing is built while loading.
        SDKProxyHelper.instance().toggleMenu(true);
        SDKProxyHelper.instance().toggleMenu(false);
        // loadFinish is read by reflection to know the download has ended.
        waitUntil(() -> ReflectionHelpers.<Boolean>getStaticField(MenuWrapper.class, "loadFinish"));
        assertNull(MenuWrapper.mFloatMenu);
        assertTrue(!logoShown());
        // The next show builds the menu at once.
        SDKProxyHelper.instance().toggleMenu(true);
        assertTrue(logoShown());
    }

    @Test
    public void missingIconBuildsNoMenu() throws Exception {
        // Asked to show before the menu JSON arrives; when one icon cannot be downloaded, only the
        // log line is written and no menu is built.
        SDKProxyHelper.instance().toggleMenu(true);
        ShadowLog.clear();
        SDKProxyHelper.initMenu(menu("missing.png"));
        waitUntil(() -> ShadowLog.getLogsForTag("TaiyouSDK").stream().anyMatch(l -> l.msg.equals("buildMenu: some bitmaps get null")));
        assertNull(MenuWrapper.mFloatMenu);
    }
}
