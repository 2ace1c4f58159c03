/*
 * Holds one menu entry from JSON: the image fields from ImageItem plus a display name, an order,
 * an op code and its string parameter; compareTo sorts by ascending order.
 */
package com.zenbeno.unitysdk.protocol;

import org.json.JSONObject;

public class MenuItem extends ImageItem implements Comparable<MenuItem>{
    private String displayName;
    private int order;
    private int option;
    private String opParam;

    public MenuItem(JSONObject obj) {
        super(obj);

        // JSON keys differ from field names here: name feeds displayName and op feeds option.
        displayName = obj.optString("name");
        order = obj.optInt("order");
        option = obj.optInt("op");
        opParam = obj.optString("opParam");
    }

    @Override
    public int compareTo(MenuItem menuItem) {
        return order - menuItem.order;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int val) {
        order = val;
    }

    public int getOption() {
        return option;
    }

    public String getOpParam() {return opParam; }
}
