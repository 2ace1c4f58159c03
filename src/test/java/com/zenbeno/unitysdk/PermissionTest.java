/*
 * Tests the camera permission round trip: askPermission starts PermissionActivity, which asks the
 * system, and the answer comes back to the Unity object named by initPermissionObject as an
 * AskPermissionFromNative message. The ask helper builds that activity from the started intent;
 * answer feeds it a result, then checks that it finishes and that exactly one message was sent.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenbeno.unitysdk.activity.PermissionActivity;
import com.zenbeno.unitysdk.common.AppStatusManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PermissionTest extends UnityHostTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    private PermissionActivity ask() {
        SDKProxyHelper.instance().askPermission(CAMERA);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    private String answer(PermissionActivity permissionActivity, String[] permissions, int[] results) {
        ShadowLog.clear();
        permissionActivity.onRequestPermissionsResult(900, permissions, results);
        assertTrue(permissionActivity.isFinishing());
        // Exactly one message is expected, because the log was cleared just before the answer.
        assertEquals(1, unityMessages().size());
        return unityMessages().get(0);
    }

    @Test
    public void askAndCheckPermission() {
        SDKProxyHelper.initPermissionObject("Perm");
        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        // A denied permission is reported as 2 and a granted one as 0.
        assertEquals(2, SDKProxyHelper.instance().hasPermission(CAMERA));

        PermissionActivity permissionActivity = ask();
        // The activity asks the system for the permission named in the intent.
        assertEquals(CAMERA, shadowOf(permissionActivity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is applied before answering, so the later hasPermission check sees it.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertEquals("Perm.AskPermissionFromNative(0)",
                answer(permissionActivity, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertEquals(0, SDKProxyHelper.instance().hasPermission(CAMERA));
    }

    @Test
    public void deniedNeverAskAndInterruptedAnswers() {
        SDKProxyHelper.initPermissionObject("Perm");
        String[] camera = {CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        // A denial while the system would still show a rationale reports 2; without a rationale it
        // reports 3.
        assertEquals("Perm.AskPermissionFromNative(2)", answer(ask(), camera, denied));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        assertEquals("Perm.AskPermissionFromNative(3)", answer(ask(), camera, denied));

        // An empty answer, as when the request is interrupted, reports 2, the same as a plain
        // denial.
        assertEquals("Perm.AskPermissionFromNative(2)", answer(ask(), new String[0], new int[0]));
    }

    @Test
    public void disposedAppFinishesWithoutAsking() {
        // With the status set to -1 instead of the one setup leaves, PermissionActivity finishes
        // without asking the system.
        AppStatusManager.getInstance().setAppStatus(-1);
        PermissionActivity permissionActivity = ask();
        assertTrue(permissionActivity.isFinishing());
        assertNull(shadowOf(permissionActivity).getLastRequestedPermission());
    }
}
