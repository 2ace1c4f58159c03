/*
 * Non-cancelable dialog that shows a localized message and reports focus changes to
 * SDKProxyHelper. Its own window focus and screen on/off broadcasts both become focus
 * notifications. show registers the screen receiver on the helper's activity at most once, and
 * dismiss unregisters it and clears the field so a later show registers again. SetTitle needs the
 * layout that onCreate sets, so it can only be called once the dialog has been created.
 */
package com.zenbeno.unitysdk.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.common.i18n;

public class GtProgressDialog extends Dialog {
    private String title;
    private ScreenStatusReceiver screenStatusReceiver;
    SDKProxyHelper SDKHelper;

    private GtProgressDialog(Context context, String msg) {
        super(context, R.style.Theme_AppCompat_Dialog);
        this.title = msg;
        SDKHelper = SDKProxyHelper.instance();
    }

    public static GtProgressDialog create(Context context, String message) {
        // The message is looked up through i18n before the dialog exists, so the title is already
        // localized when onCreate sets it.
        String msg = i18n.get(context, message);
        GtProgressDialog pd = new GtProgressDialog(context, msg);
        pd.setCancelable(false);
        return pd;
    }

    public void SetTitle(String newTitle) {
        this.title = i18n.get(SDKProxyHelper.getActivity(), newTitle);
        // findViewById only finds the text view after onCreate has set the content view.
        TextView tv = (TextView) findViewById(R.id.textView);
        tv.setText(this.title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
        setContentView(R.layout.gt_progress_dialog);

        TextView tv = (TextView) findViewById(R.id.textView);
        tv.setTextColor(Color.WHITE);
        tv.setText(this.title);
    }

    @Override
    public void show() {
        // The null check stops repeated show calls from registering a second receiver that dismiss
        // would never unregister.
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
            // Unregisters on the activity that getActivity returns now, which must be the one used
            // at registration.
            SDKProxyHelper.getActivity().unregisterReceiver(screenStatusReceiver);
            screenStatusReceiver = null;
        }
        super.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwards this dialog window's focus so the helper learns of focus loss and gain while
        // the dialog is up.
        SDKHelper.onNotifyUnityWindowFocusChanged(hasFocus);
    }

    /**
     * Inner class so it reaches the dialog's SDKHelper; screen on reports focus gained, screen off
     * focus lost, and other actions are ignored.
     */
    public class ScreenStatusReceiver extends BroadcastReceiver
    {
        String SCREEN_ON = "android.intent.action.SCREEN_ON";
        String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SCREEN_ON.equals(intent.getAction())) {
                SDKHelper.onNotifyUnityWindowFocusChanged(true);
            } else if (SCREEN_OFF.equals(intent.getAction())) {
                SDKHelper.onNotifyUnityWindowFocusChanged(false);
            }
        }
    }
}
