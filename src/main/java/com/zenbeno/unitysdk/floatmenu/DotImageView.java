/*
 * Draws a logo bitmap that can be shifted left or right by a fraction of the logo size, so part of
 * it sits outside the view. While the stored FirstOpenMenu flag is missing or true, it also draws
 * a red dot with a dark rim near the top-right corner. The setters only store a value and request
 * a redraw, and onDraw applies both.
 */
package com.zenbeno.unitysdk.floatmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zenbeno.unitysdk.menu.MenuWrapper;

public class DotImageView extends HDImageView
{
    public static final int NORMAL = 0x0;
    public static final int HIDE_LEFT = 0x1;
    public static final int HIDE_RIGHT = 0x2;

    /**
     * Fraction of MenuWrapper.logoSize to shift by when hidden: 0.5 with a logoSize of 100 shifts
     * the drawing by 50 pixels.
     */
    private float hideOffset = 0.5f;
    private int mStatus = NORMAL;
    private int mLastStatus = mStatus;

    public DotImageView(Context context, Bitmap bitmap, int width, int height)
    {
        super(context, bitmap, width, height);
    }

    /**
     * 设置隐藏时的偏移量，offset为相对于logo尺寸的偏移百分比
     *
     * @param offset 0.0  ~ 1.0
     */
    public void setHideOffset(float offset)
    {
        hideOffset = offset;
        invalidate();
    }

    public float getHideOffset()
    {
        return hideOffset;
    }

    /**
     * 设置所在状态
     *
     * @param status 支持NORMAL, HIDE_LEFT, HIDE_RIGHT
     */
    public void setStatus(int status)
    {
        mStatus = status;
        invalidate();
    }

    public int getStatus()
    {
        return mStatus;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        if (mStatus == NORMAL) // need restore
        {
            if (mLastStatus != NORMAL)
            {
                canvas.restore();
            }
        } else if (mStatus == HIDE_LEFT)
        {
            // A negative x pushes everything drawn afterwards to the left, so part of the logo
            // falls past the view's left edge.
            canvas.translate(-MenuWrapper.logoSize * hideOffset, 0);
        } else if (mStatus == HIDE_RIGHT)
        {
            canvas.translate(MenuWrapper.logoSize * hideOffset, 0);
        }

        SharedPreferences mPreferences = context.getSharedPreferences("Gtv3SDK", Context.MODE_PRIVATE);
        // This defaults to true, so the dot shows on every draw until the flag is stored as false.
        boolean firstOpenMenu = mPreferences.getBoolean("FirstOpenMenu", true);
        if (firstOpenMenu)
        {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x50000000);
            // The centre sits one fifth in from the right and the top, so a 100 by 100 view gives
            // (80, 20) with integer division, and the 14 and 12 radii leave a dark rim two rate
            // units wide.
            canvas.drawCircle(mWidth - mWidth / 5, mHeight / 5, 14 * MenuWrapper.rate, mPaint);
            mPaint.setColor(0xffff0000);
            canvas.drawCircle(mWidth - mWidth / 5, mHeight / 5, 12 * MenuWrapper.rate, mPaint);
        }

        mLastStatus = mStatus;
        super.onDraw(canvas);
    }
}
