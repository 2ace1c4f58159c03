/*
 * Plays the bundled raw loading animation, scaled uniformly to fit the measure request and centred
 * in the view. The constructors decode the Movie once. onMeasure picks one scale factor and the
 * scaled size, onLayout centres that size, and onDraw chooses the frame from elapsed uptime and
 * calls invalidate so drawing repeats continuously.
 */
package com.zenbeno.unitysdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.zenbeno.unitysdk.R;

import java.io.IOException;
import java.io.InputStream;

public class GIFView extends View {
    private Movie mMovie;

    private int mMeasuredMovieWidth;
    private int mMeasuredMovieHeight;

    private float mScaleW = 1.0f;
    private float mScaleH = 1.0f;

    private float mLeft;
    private float mTop;

    private long mMovieStart = 0;
    Paint paint;

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initializeView();
    }

    public GIFView(Context context) {
        super(context);
        this.initializeView();
    }

    public GIFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initializeView();
    }

    private void initializeView() {
        try (InputStream gif = this.getContext().getResources().openRawResource(R.raw.loading)) {
            mMovie = Movie.decodeStream(gif);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Software layer so the Movie is drawn on a software canvas.
        this.setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie != null) {
            int movieWidth = mMovie.width();
            int movieHeight = mMovie.height();
            float scaleH = 1f;
            float scaleW = 1f;
            // 请求宽度
            int reqMode = MeasureSpec.getMode(widthMeasureSpec);
            // An UNSPECIFIED dimension keeps scale 1, so with only a height of 200 for a 100x50
            // movie, min(1, 4) leaves it unscaled.
            if (reqMode != MeasureSpec.UNSPECIFIED) {
                int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
                scaleW = (float) reqWidth / (float) movieWidth;
            }

            // 请求高度
            reqMode = MeasureSpec.getMode(heightMeasureSpec);
            if (reqMode != MeasureSpec.UNSPECIFIED) {
                int reqHeight = MeasureSpec.getSize(heightMeasureSpec);
                scaleH = (float) reqHeight / (float) movieHeight;
            }

            // One factor for both axes keeps the aspect ratio: 100x50 with requests 300 wide and
            // 200 high gives min(3, 4) = 3, so 300x150.
            this.mScaleH = this.mScaleW = Math.min(scaleW, scaleH);
            mMeasuredMovieWidth = (int) (movieWidth * this.mScaleW);
            mMeasuredMovieHeight = (int) (movieHeight * this.mScaleH);
            setMeasuredDimension(mMeasuredMovieWidth, mMeasuredMovieHeight);
        } else {
            // With no decoded movie the view falls back to its suggested minimum size and draws
            // nothing.
            setMeasuredDimension(this.getSuggestedMinimumWidth(), this.getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the scaled movie in leftover space, e.g. width 400 and movie width 300 give a
        // left offset of 50.
        this.mLeft = (this.getWidth() - mMeasuredMovieWidth) / 2.0f;
        this.mTop = (this.getHeight() - mMeasuredMovieHeight) / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        if (mMovie != null) {
            int duration = mMovie.duration();
            // A zero duration is treated as one second so the modulo below never divides by zero.
            if (duration == 0) {
                duration = 1000;
            }
            // Elapsed time wraps into one loop: 2500 ms after the first draw with a 1000 ms movie
            // shows frame time 500.
            int relTime = (int) ((now - mMovieStart) % duration);
            mMovie.setTime(relTime);
            canvas.save();
            canvas.scale(this.mScaleW, this.mScaleH);
            // The canvas is scaled, so offsets are divided by the scale to land at the pixel
            // offsets from onLayout: 50 at scale 2 becomes 25.
            mMovie.draw(canvas, this.mLeft / this.mScaleW, this.mTop / this.mScaleH, paint);
            canvas.restore();
            this.invalidate();
        }
    }
}
