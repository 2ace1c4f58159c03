/*
 * Full-screen, untitled loading dialog with the same focus reporting as GtProgressDialog but no
 * text. create sets the window feature and blocks cancelling by back key or outside touch. show
 * and dismiss pair the registration of a screen on/off receiver on the helper's activity, and both
 * that receiver and onWindowFocusChanged pass focus state to SDKProxyHelper.
 */
package com.zenbeno.unitysdk.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.SDKProxyHelper;

public class GtProgressDialogSimple extends Dialog {
    private ScreenStatusReceiver screenStatusReceiver;
    SDKProxyHelper SDKHelper = SDKProxyHelper.instance();

    private GtProgressDialogSimple(Context context) {
        super(context, R.style.GTDialogFullScreen);
    }

    public static GtProgressDialogSimple create(Context context) {
        GtProgressDialogSimple pd = new GtProgressDialogSimple(context);
        // Window features must be requested before the content view is set, which happens later in
        // onCreate when the dialog is first shown.
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        return pd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gt_progress_dialog_2);
    }

    @Override
    public void show() {
        // Registers at most once per show/dismiss cycle; dismiss clears the field so the next show
        // registers again.
        if (screenStatusReceiver == null) {
            screenStatusReceiver = new ScreenStatusReceiver();
            IntentFilter screenStatusIF = new IntentFilter();
            screenStatusIF.addAction("android.intent.action.SCREEN_ON");
            screenStatusIF.addAction("android.intent.action.SCREEN_OFF");
            SDKProxyHelper.getActivity().registerReceiver(screenStatusReceiver, screenStatusIF);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (screenStatusReceiver != null) {
            SDKProxyHelper.getActivity().unregisterReceiver(screenStatusReceiver);
            screenStatusReceiver = null;
        }
        super.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The dialog's own focus changes are sent on as Unity window focus changes.
        SDKHelper.onNotifyUnityWindowFocusChanged(hasFocus);
    }

    public class ScreenStatusReceiver extends BroadcastReceiver
    {
        String SCREEN_ON = "android.intent.action.SCREEN_ON";
        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on maps to focus gained and screen off to focus lost; any other action does
            // nothing.
            if (SCREEN_ON.equals(intent.getAction())) {
                SDKHelper.onNotifyUnityWindowFocusChanged(true);
            } else if (SCREEN_OFF.equals(intent.getAction())) {
                SDKHelper.onNotifyUnityWindowFocusChanged(false);
            }
        }
    }
}
