/*
 * Starts and finishes Android activities, carrying a map of string extras into each launched
 * screen and reading them back trimmed. nextActivity and nextActivityForResult both build their
 * Intent through getNextLayout, so every launch gets the same extras Bundle and the no-animation
 * flag. If the target activity is missing, the ActivityNotFoundException is swallowed and nothing
 * is reported. getExtraString is the reading side: a missing bundle or key becomes an empty
 * string.
 */
package com.zenbeno.unitysdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

public class ActivityUtil {
    public static void nextActivity(Context context, Class<?> cls, HashMap<String, String> infos) {
        try {
            context.startActivity(getNextLayout(context, cls, infos));
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void nextActivityForResult(Activity activity,
                                             Class<?> cls,
                                             HashMap<String, String> infos,
                                             final int requestCode) {
        try {
            activity.startActivityForResult(getNextLayout(activity, cls, infos), requestCode);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void closeActivity(final Activity activity) {
        if (activity == null)
            return;
        try {
            // finish is posted to the UI thread so closeActivity can be called from any thread; an
            // exception while posting is ignored.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.finish();
                }

            });
        } catch (Exception e) {
        }
    }

    public static Intent getNextLayout(Context context,
                                       Class<?> cls,
                                       HashMap<String, String> infos) {
        // 切換頁面所需攜帶資料
        Intent intent = new Intent();
        intent.setClass(context, cls);
        Bundle bundle = new Bundle();
        // A null map still yields an empty Bundle, so the Intent always has extras attached.
        if (infos != null) {
            Iterator<String> iter = infos.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                bundle.putString(key, infos.get(key));
            }
        }
        intent.putExtras(bundle);
        // setFlags replaces rather than adds, so no-animation is the only flag on the returned
        // Intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static String getExtraString(Bundle bundle, String strName) {
        String strRet = null;
        if (bundle != null)
            strRet = bundle.getString(strName);
        // Example: a stored value of "  abc " comes back as "abc", while an absent key or a null
        // bundle gives "".
        strRet = (strRet == null) ? "" : strRet.trim();
        return strRet;
    }
}
