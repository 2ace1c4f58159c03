/*
 * Draws a bitmap stretched from its full size into a fixed width-by-height area, and always
 * measures itself to that size. When the bitmap is null, nothing is drawn.
 */
package com.zenbeno.unitysdk.floatmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class HDImageView extends View {
    protected Context context;
    protected Bitmap mBitmap;
    protected Paint mPaint;
    protected int mWidth;
    protected int mHeight;
    /**
     * Both stay null when the bitmap is null; srcRect spans the whole bitmap and dstRect spans
     * width by height from the origin.
     */
    protected Rect srcRect, dstRect;

    public HDImageView(Context context, Bitmap bitmap, int width, int height) {
        super(context);
        this.context = context;
        mWidth = width;
        mHeight = height;
        mBitmap = bitmap;
        if (mBitmap != null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            // Bitmap filtering smooths the image when it is scaled from srcRect to dstRect.
            mPaint.setFilterBitmap(true);
            srcRect = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            dstRect = new Rect(0, 0, mWidth, mHeight);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, srcRect, dstRect, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This replaces whatever the superclass measured, so the view is always width by height,
        // whatever the parent allows.
        setMeasuredDimension(mWidth, mHeight);
    }

}
