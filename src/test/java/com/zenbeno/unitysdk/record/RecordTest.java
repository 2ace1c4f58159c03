/*
 * Tests ScreenRecordHelper, a singleton that sends its replies to the object named in InitRecord.
 * permissionAndConsent walks the start path: an audio permission request with code 10007, then a
 * screen-capture consent request with code 10006, then ScreenRecordService in the foreground.
 * replayFiles checks listing and deleting recordings in Movies/ZenbeNo, and captureTheGameScreen
 * checks a screenshot of the Unity player's surface.
 */
package com.zenbeno.unitysdk.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.SurfaceView;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.UnityHostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest extends UnityHostTest {
    /**
     * Used to report the permission result back to the activity.
     */
    private static final String[] AUDIO = {Manifest.permission.RECORD_AUDIO};

    private ScreenRecordHelper recorder() {
        // getInstance returns the shared helper, so each test names "Rec" again.
        ScreenRecordHelper recorder = ScreenRecordHelper.getInstance();
        recorder.InitRecord("Rec");
        return recorder;
    }

    @Test
    public void permissionAndConsent() {
        ScreenRecordHelper recorder = recorder();
        // Stopping with nothing recording still replies StopCaptureHandler.
        recorder.stopRecording();
        assertEquals("[Rec.StopCaptureHandler()]", unityMessages().toString());

        ShadowLog.clear();
        // Without RECORD_AUDIO the helper requests it with code 10007.
        recorder.startRecording();
        assertEquals(10007, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second start while the request is pending is refused with false.
        recorder.startRecording();
        assertEquals("already recording", "[Rec.RecordCompletionHandler(false)]", unityMessages().toString());
        // A denied permission is reported as false too.
        activity.onRequestPermissionsResult(10007, AUDIO, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("[Rec.RecordCompletionHandler(false), Rec.RecordCompletionHandler(false)]", unityMessages().toString());

        ShadowLog.clear();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the helper asks for screen-capture consent through
        // startActivityForResult with code 10006; cancelling is reported as false.
        recorder.startRecording();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10006, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[Rec.RecordCompletionHandler(false)]", unityMessages().toString());

        ShadowLog.clear();
        recorder.startRecording();
        consent = shadowOf(activity).getNextStartedActivityForResult();
        // Consent given starts ScreenRecordService, which Robolectric records but does not run, so
        // the test creates and starts it and checks that it went to the foreground with
        // notification id 110.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), service.getComponent().getClassName());
        ScreenRecordService running = Robolectric.buildService(ScreenRecordService.class, service).create().startCommand(0, 1).get();
        assertEquals(110, shadowOf(running).getLastForegroundNotificationId());
        // the device part ends here: Robolectric gives no MediaProjection, so recording is cancelled
        assertEquals("[Rec.RecordCompletionHandler(false)]", unityMessages().toString());
        assertTrue(shadowOf(running).isStoppedBySelf());
    }

    @Test
    public void replayFiles() throws Exception {
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "ZenbeNo");
        folder.mkdirs();
        File first = new File(folder, "a.mp4");
        File second = new File(folder, "b.mp4");
        assertTrue(first.createNewFile() && second.createNewFile());
        ScreenRecordHelper recorder = recorder();
        // Absolute paths of the replay files, joined by commas.
        String paths = recorder.getAllReplayPath();
        assertEquals(2, paths.split(",").length);
        assertTrue(paths.contains(first.getAbsolutePath()) && paths.contains(second.getAbsolutePath()));

        recorder.deleteReplayFile(first.getAbsolutePath());
        assertFalse(first.exists());
        // With one file left the list is just that path, with no comma.
        assertEquals(second.getAbsolutePath(), recorder.getAllReplayPath());
    }

    @Test
    public void captureTheGameScreen() throws Exception {
        ScreenRecordHelper recorder = recorder();
        recorder.captureScreenShot();
        // The capture replies asynchronously, so the test waits for the message.
        waitUntil(() -> !unityMessages().isEmpty());
        String message = unityMessages().get(0);
        // The reply carries the path of a .jpg under Pictures/ZenbeNo.
        assertTrue(message, message.matches("Rec\\.CaptureScreenHandler\\(.*/Pictures/ZenbeNo/.+\\.jpg\\)"));
        String path = message.substring("Rec.CaptureScreenHandler(".length(), message.length() - 1);
        Bitmap shot = BitmapFactory.decodeFile(path);
        SurfaceView surface = (SurfaceView) SDKProxyHelper.instance().mUnityPlayer.getChildAt(0);
        // The shot has the size of the SurfaceView, the Unity player's first child.
        assertEquals(surface.getWidth(), shot.getWidth());
        assertEquals(surface.getHeight(), shot.getHeight());

        ShadowLog.clear();
        // With no surface to capture, the reply is empty.
        SDKProxyHelper.instance().mUnityPlayer.removeView(surface);
        recorder.captureScreenShot();
        assertEquals("[Rec.CaptureScreenHandler()]", unityMessages().toString());
    }
}
