package com.zenbeno.unitysdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenbeno.unitysdk.common.TextId;
import com.zenbeno.unitysdk.common.i18n;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does Unity's part and no more. The game's activity starts through the Unity
 * stand-in, then the SDK is called as Unity's C# calls it and the answers are printed.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
public class UnityHostExample extends UnityHostTest {
    @Test
    public void run() {
        System.out.println("started " + activity.getClass().getSimpleName());

        SDKProxyHelper.setLang("{\"message\":{\"map\":{\"MobileSDK.Client.Ok\":\"OK\"}}}");
        System.out.println("setLang -> i18n ok = " + i18n.get(activity, TextId.ok));
        System.out.println("getAppVersionCode_Native -> " + ZenbeNoSDKPlugin.instance().getAppVersionCode_Native());
        System.out.println("getTimeZoneGMT_Native -> " + ZenbeNoSDKPlugin.instance().getTimeZoneGMT_Native());

        AlertMessage alert = new AlertMessage();
        alert.Init("Alert");
        alert.ShowMessage("Welcome", "OK");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("ShowMessage -> dialog shown: " + dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idleMainLooper();

        for (String message : unityMessages()) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
