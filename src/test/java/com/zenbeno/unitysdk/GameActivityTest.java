/*
 * Checks what the game activity's lifecycle, intents and results do to the SDK's shared state. The
 * first test follows one activity from setup to destroy. The second follows the old-style
 * activity's hand-off to the navigate activity and back. The third follows the file chooser result
 * delivered to the upload callbacks that the web view plugin keeps in static fields.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.onevcat.uniwebview.AndroidPlugin;
import com.onevcat.uniwebview.UniWebViewDialog;
import com.unity3d.player.UnityPlayer;
import com.zenbeno.unitysdk.activity.NavigateActivity;
import com.zenbeno.unitysdk.common.AppStatusManager;
import com.zenbeno.unitysdk.record.ScreenRecordService;
import com.zenbeno.unitysdk.utils.ActivityUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class GameActivityTest extends UnityHostTest {

    @Test
    public void lifecycleReachesTheSdk() {
        // Setup leaves the app status at 2, makes this activity Unity's current activity and gives
        // the SDK a Unity player.
        assertEquals(2, AppStatusManager.getInstance().getAppStatus());
        assertSame(activity, UnityPlayer.currentActivity);
        assertNotNull(SDKProxyHelper.instance().mUnityPlayer);

        // pause hides the showing web view dialogs, resume shows them again 200 ms later
        UniWebViewDialog dialog = new UniWebViewDialog(activity);
        dialog.show();
        View decor = dialog.getWindow().getDecorView();
        // Pausing hides the shown web view dialog at once; resuming alone does not bring it back
        // until 200 ms of main looper time has passed.
        game.pause();
        assertEquals(View.GONE, decor.getVisibility());
        game.resume();
        assertEquals(View.GONE, decor.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, decor.getVisibility());

        // a new intent to the running game becomes its intent
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?id=5")));
        assertEquals("game://open?id=5", activity.getIntent().getDataString());

        // Destroying the game stops the screen record service.
        game.pause().stop().destroy();
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(ScreenRecordService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void oldActivityOpensNavigateActivityOnceOnFirstFocus() {
        ActivityController<SDKProxyOldActivity> old = Robolectric.buildActivity(SDKProxyOldActivity.class).setup();
        // The navigate activity is started on the first focus gain only, so losing and regaining
        // focus starts nothing more.
        old.get().onWindowFocusChanged(true);
        ShadowActivity shadow = shadowOf(old.get());
        Intent navigate = shadow.getNextStartedActivity();
        assertEquals(NavigateActivity.class.getName(), navigate.getComponent().getClassName());
        old.get().onWindowFocusChanged(false);
        old.get().onWindowFocusChanged(true);
        assertEquals(null, shadow.getNextStartedActivity());

        // The navigate activity starts the old activity again and finishes itself at once.
        NavigateActivity navigateActivity = Robolectric.buildActivity(NavigateActivity.class, navigate).setup().get();
        Intent back = shadowOf(navigateActivity).getNextStartedActivity();
        assertNotNull(back);
        assertEquals(SDKProxyOldActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(navigateActivity.isFinishing());

        // The request code that is given reaches startActivityForResult unchanged.
        ActivityUtil.nextActivityForResult(old.get(), NavigateActivity.class, null, 7);
        assertEquals(7, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void fileChooserResultReachesTheUploadCallback() {
        List<Object> received = new ArrayList<>();
        // Each round sets the static callbacks again, because a handled result clears all three
        // fields.
        Runnable waitForUpload = () -> {
            AndroidPlugin._uploadCallback = uris -> received.add(uris == null ? null : Arrays.asList(uris));
            AndroidPlugin._uploadMessages = received::add;
            AndroidPlugin._cameraPhotoPath = "file:///camera/photo.jpg";
        };
        Uri picked = Uri.parse("content://media/picked/1");

        waitForUpload.run();
        // A picked file goes to both callbacks: as a one-element list to the newer one and as the
        // single Uri to the older one.
        activity.onActivityResult(19238, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Arrays.asList(Arrays.asList(picked), picked), received);
        assertNull(AndroidPlugin._uploadCallback);
        assertNull(AndroidPlugin._uploadMessages);
        assertNull(AndroidPlugin._cameraPhotoPath);

        received.clear();
        waitForUpload.run();
        // With no data intent, the camera photo path stands in as the result.
        activity.onActivityResult(19238, Activity.RESULT_OK, null);
        Uri photo = Uri.parse("file:///camera/photo.jpg");
        assertEquals(Arrays.asList(Arrays.asList(photo), photo), received);

        received.clear();
        waitForUpload.run();
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri("", picked);
        clip.addItem(new ClipData.Item(photo));
        several.setClipData(clip);
        // Several clip items reach the newer callback as one list, while the older callback, which
        // takes a single Uri, gets null.
        activity.onActivityResult(19238, Activity.RESULT_OK, several);
        assertEquals(Arrays.asList(Arrays.asList(picked, photo), null), received);

        received.clear();
        waitForUpload.run();
        // A cancelled chooser still answers both callbacks, each with null.
        activity.onActivityResult(19238, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(null, null), received);
    }
}
