/*
 * Logging helpers that write to Logcat, or print a stack trace, only when TaiyouSetting reports
 * test mode. The one-argument forms use a fixed tag and delegate to the two-argument forms.
 */
package com.zenbeno.unitysdk.utils;

import android.util.Log;

import com.zenbeno.unitysdk.TaiyouSetting;

public class Trace {
    private static final String TRACE_TITLE = "UnitySDKT_Trace";

    public static void debug(String tag, String msg) {
        if (TaiyouSetting.isTestMode())
            Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (TaiyouSetting.isTestMode())
            Log.e(tag, msg);
    }

    public static void debug(String msg) {
        // The test-mode check is repeated in the method this delegates to, so it is evaluated
        // twice.
        if (TaiyouSetting.isTestMode())
            debug(TRACE_TITLE, msg);
    }

    public static void error(String msg) {
        if (TaiyouSetting.isTestMode())
            error(TRACE_TITLE, msg);
    }

    public static void printStackTrace(Exception e) {
        if (TaiyouSetting.isTestMode())
            e.printStackTrace();
    }
}
