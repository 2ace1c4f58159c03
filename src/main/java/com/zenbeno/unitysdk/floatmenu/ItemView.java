/*
 * Draws its bitmap into a destination rect given by the caller instead of the default full-size
 * area.
 */
package com.zenbeno.unitysdk.floatmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public class ItemView extends HDImageView {
    public ItemView(Context context, Bitmap bitmap, int mWidth, int mHeight, Rect dstRect) {
        super(context, bitmap, mWidth, mHeight);
        this.dstRect = dstRect;
    }

}
