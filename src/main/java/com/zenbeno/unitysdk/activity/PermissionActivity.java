/*
 * Asks the system for the single permission named in the "permission" intent extra. It reports the
 * outcome to Unity's permission object as one of the numeric codes below, then finishes. The
 * request is made in onCreate only when checkStatus allows it, and the answer arrives in
 * onRequestPermissionsResult.
 */
package com.zenbeno.unitysdk.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.unity3d.player.UnityPlayer;

public class PermissionActivity extends PreventDisposeActivity {
    /**
     * Result codes reach Unity as decimal strings, for example "0" for granted.
     */
    public static final int PERMISSION_ALLOW = 1;
    public static final int PERMISSION_DENY = 2;
    public static final int PERMISSION_GRANTED = 0;

    public static final int PERMISSION_NEVERASK = 3;
    /**
     * Request code matched in onRequestPermissionsResult; any other code is reported as denied.
     */
    final static int REQUEST_CUSTOM_PERMISSIONS = 900;
    private final String UNITY_SEND_CALLBACK = "AskPermissionFromNative";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (checkStatus(getLocalClassName())) {
            Log.d("TaiyouSDK", "Permission Start ");
            String permission = getIntent().getStringExtra("permission");
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CUSTOM_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("TaiyouSDK", "Permission Result ");

        switch (requestCode) {
            case REQUEST_CUSTOM_PERMISSIONS:
                // Empty arrays, which the system returns when the request is interrupted, are
                // reported as denied.
                if ((permissions.length == 0) || (grantResults.length == 0)) {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_DENY));
                } else {
                    // After a denial, shouldShowRequestPermissionRationale returns false when the
                    // user chose not to be asked again, which separates NEVERASK from DENY. Only
                    // the first permission is examined.
                    boolean isJustDenied = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) //允许
                    {
                        UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_GRANTED));
                    } else if (!isJustDenied) //选择不再询问
                    {
                        UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_NEVERASK));
                    } else //拒绝
                    {
                        UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_DENY));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_PERMISSION_OBJ, UNITY_SEND_CALLBACK, String.valueOf(PERMISSION_DENY));
                break;
        }

        // Every path ends here, so the activity closes after sending a single answer.
        finish();
    }

}
