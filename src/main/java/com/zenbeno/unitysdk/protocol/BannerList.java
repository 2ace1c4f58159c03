/*
 * Builds banners from a JSON array and hides any banner the user dismissed earlier on the same
 * calendar day. At construction a map of banner id to dismissal time in milliseconds is read from
 * the activity's private preferences, then pruned to ids still in the list; only saveIgnoreList
 * writes it back. checkEnable copies that map into each item's enable flag, and getEnableBanners
 * reruns it so that a change of day takes effect.
 */
package com.zenbeno.unitysdk.protocol;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class BannerList extends ImageItemList<BannerItem> {
    private static final String IGNORE_BANNER = "IGNORE_BANNER";
    private HashMap<Long, Long> ignoreList;

    public BannerList(JSONArray array, Activity activity) {
        super(array, BannerItem.class);
        ignoreList = loadIgnoreList(activity);

        checkEnable();
        removeUnused();
    }

    /**
     * Only updates the map in memory; saveIgnoreList keeps it, and getEnableBanners applies it.
     */
    public void setIgnoreBanner(long id) {
        Calendar now = Calendar.getInstance();
        ignoreList.put(id, now.getTimeInMillis());
    }

    public void saveIgnoreList(Activity activity) {
        String json = new Gson().toJson(ignoreList);
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString(IGNORE_BANNER, json).apply();
    }

    public List<BannerItem> getEnableBanners() {
        checkEnable();
        List<BannerItem> result = new ArrayList<>();
        for (BannerItem item : this)
            if (item.isEnable()) result.add(item);
        return result;
    }

    private HashMap<Long, Long> loadIgnoreList(Activity activity) {
        String json = activity.getPreferences(Context.MODE_PRIVATE)
                .getString(IGNORE_BANNER, "");
        // When nothing is stored yet, this returns an empty map instead of parsing.
        if (json.length() == 0) return new HashMap<>();

        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<Long, Long>>(){}.getType();
        return gson.fromJson(json, type);
    }

    private boolean hasBanner(Long id) {
        for (BannerItem item : this)
            if (item.getBannerId() == id) return true;
        return false;
    }

    /**
     * Compares year and day of year in the default time zone, so a banner dismissed at 23:50 shows
     * again at 00:10 the next day.
     */
    private boolean isIgnore(Long id) {
        if (!ignoreList.containsKey(id)) return false;

        Long time = ignoreList.get(id);
        Calendar old = Calendar.getInstance();
        old.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();

        //同一天就不顯示
        return now.get(Calendar.YEAR) == old.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == old.get(Calendar.DAY_OF_YEAR);
    }

    private void checkEnable() {
        for (BannerItem item : this)
            item.setEnable(!isIgnore(item.getBannerId()));
    }

    /**
     * Drops ignore entries whose banner is no longer in the list, so the saved map does not keep
     * stale ids.
     */
    private void removeUnused() {
        Iterator<Long> it = ignoreList.keySet().iterator();
        while (it.hasNext()) {
            if (!hasBanner(it.next()))
                it.remove();
        }
    }
}
