/*
 * Holds one banner parsed from a JSON object: the image fields come from ImageItem, then bannerId,
 * showOrder and clickURL; compareTo orders banners by ascending showOrder.
 */
package com.zenbeno.unitysdk.protocol;

import org.json.JSONObject;

public class BannerItem extends ImageItem implements Comparable<BannerItem> {
    private long bannerId;
    private int showOrder;
    private String clickURL;
    /**
     * Not read from JSON; it stays false until BannerList sets it from its ignore map.
     */
    private boolean enable;

    public BannerItem(JSONObject obj) {
        super(obj);

        bannerId = obj.optLong("bannerId");
        showOrder = obj.optInt("showOrder");
        clickURL = obj.optString("clickURL");
    }

    @Override
    public int compareTo(BannerItem bannerItem) {
        // Negative when this banner shows first; for example, showOrder 2 against 5 gives -3.
        return showOrder - bannerItem.showOrder;
    }

    public long getBannerId() {
        return bannerId;
    }

    public int getShowOrder() {
        return showOrder;
    }

    public void setShowOrder(int val) {
        showOrder = val;
    }

    public String getClickURL() {
        return clickURL;
    }

    public void setClickURL(String clickURL) {
        this.clickURL = clickURL;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean val) {
        enable = val;
    }
}
