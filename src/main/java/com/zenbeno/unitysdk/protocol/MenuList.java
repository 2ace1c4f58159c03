/*
 * Builds menu items from JSON and sorts them by order.
 */
package com.zenbeno.unitysdk.protocol;

import java.util.Collections;

import org.json.JSONArray;

public class MenuList extends ImageItemList<MenuItem> {

    public MenuList(JSONArray arr) {
        super(arr, MenuItem.class);

        // The item with the lowest order, the first one on ties, is moved last: orders 3,1,2 sort
        // as 2, 3, then that item.
        MenuItem fallback = null;
        int order = Integer.MAX_VALUE;
        for (MenuItem item : this) {
            if (item.getOrder() < order) {
                fallback = item;
                order = fallback.getOrder();
            }
        }
        if (fallback != null)
            fallback.setOrder(Integer.MAX_VALUE);

        Collections.sort(this);
    }
}
