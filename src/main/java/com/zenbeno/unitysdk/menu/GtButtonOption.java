/*
 * Integer codes compared with each menu entry's "op" value to choose its image role and tap
 * action.
 */
package com.zenbeno.unitysdk.menu;

public class GtButtonOption {

    //設定相關，ex:圖片大小
    public static final int MAIN_SETTING = 0;
    public static final int HIDE_MENU = 1;
    public static final int OPEN_FB = 2;
    public static final int OPEN_INNER_URL = 3;
    public static final int OPEN_OUTER_URL = 4;
    public static final int BACKGROUND_IMAGE = 5;

}
