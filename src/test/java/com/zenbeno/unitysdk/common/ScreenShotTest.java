/*
 * Tests the language table and the account screenshot, which draws a caption and a uid into an 800
 * by 480 image, saves it as a JPEG and adds it to MediaStore. NATIVE graphics mode makes the drawn
 * pixels real, so drawnIn can read them back from the saved file. Capture replies go to the object
 * set with initCaptureObject.
 */
package com.zenbeno.unitysdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.UnityHostTest;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotTest extends UnityHostTest {

    @Test
    public void languageTable() {
        // Text is kept as given, entity included. A table that fails to parse leaves the previous
        // one in use, and a key missing from the table gives "".
        SDKProxyHelper.setLang("{\"message\":{\"map\":{\"MobileSDK.Client.Capture\":\"Keep this &amp; your uid\"}}}");
        assertEquals("Keep this &amp; your uid", i18n.get(activity, TextId.client_capture));
        SDKProxyHelper.setLang("{\"message\":");
        assertEquals("Keep this &amp; your uid", i18n.get(activity, TextId.client_capture));
        assertEquals("", i18n.get(activity, TextId.ok));
    }

    /**
     * Takes the pixel at (2, 2) as the background colour and reports true if any pixel in [left,
     * right) by [top, bottom) differs from it in red by more than 60. For example, a background
     * red of 30 against a text pixel red of 200 differs by 170.
     */
    private static boolean drawnIn(Bitmap image, int left, int top, int right, int bottom) {
        int background = image.getPixel(2, 2);
        for (int x = left; x < right; x++)
            for (int y = top; y < bottom; y++)
                if (Math.abs(Color.red(image.getPixel(x, y)) - Color.red(background)) > 60) return true;
        return false;
    }

    @Test
    public void accountScreenshot() {
        SDKProxyHelper.setLang("{\"message\":{\"map\":{\"MobileSDK.Client.Capture\":\"Keep this picture\"}}}");
        // The reply goes to "Cap", not to the "Game" passed to startScreenShot.
        SDKProxyHelper.initCaptureObject("Cap");
        SDKProxyHelper.startScreenShot("Game", "account", "UID-123");
        assertEquals("[Cap.OnCaptureResult(true)]", unityMessages().toString());

        // Saved as <name>.jpg in the app's Pictures folder.
        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "account.jpg");
        Bitmap image = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(800, image.getWidth());
        assertEquals(480, image.getHeight());
        // The uid and the caption sit in the right half, while the top-left area stays background.
        assertTrue("the uid is drawn", drawnIn(image, 480, 355, 600, 382));
        assertTrue("the caption is drawn", drawnIn(image, 420, 100, 770, 130));
        assertFalse(drawnIn(image, 0, 0, 400, 300));
        // The same image is also inserted into MediaStore under Pictures/<game name>.
        ShadowContentResolver.InsertStatement entry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getUri());
        assertEquals("Pictures/Game", entry.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("account.jpg", entry.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        // A name whose folders don't exist cannot be saved, and the reply is false.
        SDKProxyHelper.startScreenShot("Game", "no/such/folder/account", "UID-123");
        assertEquals("[Cap.OnCaptureResult(true), Cap.OnCaptureResult(false)]", unityMessages().toString());
    }
}
