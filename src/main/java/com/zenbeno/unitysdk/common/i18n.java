/*
 * Stores a locale string table, passed in as JSON, in private `SharedPreferences` and serves
 * lookups through an in-memory cache filled on first read. `init` replaces the whole table and
 * empties the cache, so later reads see the new values. A key absent from the table yields "", and
 * that "" is cached too.
 */
package com.zenbeno.unitysdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Unity Text Wrapper
 */
public class i18n {
    private static i18n instance;
    private Map<String, String> textMap = new HashMap<>();

    private static String REF_KEY ="TaiyouLocale";

    /**
     * Creates the shared instance lazily on the first call.
     */
    public static i18n getIns() {
        if (instance == null) {
            instance = new i18n();
        }
        return instance;
    }

    public static String get(Context context, String key) {
        return getIns().getText(context, key);
    }


    public void init(Context context, JSONObject locale) {
        if(locale == null) {
            return;
        }

        textMap.clear();
        SharedPreferences sp = context.getSharedPreferences(REF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Clearing before writing drops keys absent from the new locale. `apply` writes to disk
        // asynchronously, but the in-memory preferences update at once.
        editor.clear();
        Iterator<String> keys = locale.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            // `optString` turns non-string values into their text form.
            String txt = locale.optString(key);
            editor.putString(key,txt);
        }

        editor.apply();

        Log.d("TaiyouSDK", "setLang: Finish");
    }

    private String getText(Context context, String key) {
        if(!textMap.containsKey(key)){
            SharedPreferences sp = context.getSharedPreferences(REF_KEY, Context.MODE_PRIVATE);
            String value = sp.getString(key, "");

            textMap.put(key, value);
        }

        String msg = textMap.get(key);
        Log.d("TaiyouSDK", "Get Text Lang: KEY" + key + " MSG: "+ msg);

        return msg;
    }
}
