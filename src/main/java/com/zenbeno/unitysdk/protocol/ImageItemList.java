/*
 * Turns a JSON array into a list of ImageItem subclasses by calling each subclass's JSONObject
 * constructor through reflection, and maps image ids to URLs.
 */
package com.zenbeno.unitysdk.protocol;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageItemList<T extends ImageItem> extends ArrayList<T> {
    public ImageItemList(JSONArray arr, Class<T> subType) {
        // Any exception, including one from a non-object element, ends the loop and keeps only the
        // items added before it.
        try {
            for (int i=0; i<arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                Constructor<T> ctor = subType.getDeclaredConstructor(JSONObject.class);
                T item = ctor.newInstance(obj);
                add(item);
            }
        } catch (Exception ex) {
            Log.i("TaiyouSDK", "ImageItemList: constructor error" + ex.getMessage());
        }
    }

    /**
     * When image ids repeat, the URL of the later item wins.
     */
    public HashMap<Long, String> getImageSource() {
        HashMap<Long, String> result = new HashMap<Long, String>();
        for (T item : this) {
            result.put(item.getImageId(), item.getImageUrl());
        }
        return result;
    }
}
