/*
 * A menu entry's title, option number, icon and web address, set once by the constructor and only
 * read back through getters, since the class has no setters.
 */
package com.zenbeno.unitysdk.floatmenu;

import android.graphics.Bitmap;

public class FloatItem {
    private String title;
    private int option;
    private Bitmap icon;
    private String webURL;

    public FloatItem(String title, int option, Bitmap icon, String webURL) {
        this.title = title;
        this.option = option;
        this.icon = icon;
        this.webURL = webURL;
    }

    public String getTitle() {
        return title;
    }

    public int getOption() {
        return option;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getWebURL() {
        return webURL;
    }
}
