/*
 * Shows a short toast from any thread by posting the Toast call onto the activity's UI thread.
 */
package com.zenbeno.unitysdk.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastHelper {
    public static void ShowToast(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
