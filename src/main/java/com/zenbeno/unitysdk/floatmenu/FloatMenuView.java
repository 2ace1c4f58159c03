/*
 * Lays each child over the whole menu area and measures its width from the item count. On a
 * touch-down it hit-tests the point against caller-supplied rects. For the first rect hit, it
 * passes the matching ItemView to every item-click listener and sends the index and title to the
 * menu listener. The rect list, the item view list and the item list are matched by index, so they
 * must line up. When the window is hidden, the menu listener is told to dismiss.
 */
package com.zenbeno.unitysdk.floatmenu;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenbeno.unitysdk.menu.MenuWrapper;

import java.util.ArrayList;
import java.util.List;

public class FloatMenuView extends ViewGroup {

    /**
     * Titles are read from this list using the same index as the rect that was hit.
     */
    private List<FloatItem> mItemList = new ArrayList<FloatItem>();
    /**
     * Hit areas in this view's coordinates, where entry i must match entry i of ItemViewList.
     */
    private List<Rect> mItemRectList = new ArrayList<Rect>();
    private OnMenuClickListener mOnMenuClickListener;
    private ArrayList<OnItemClickListener> mItemClickListener = new ArrayList<OnItemClickListener>();
    private ArrayList<ItemView> ItemViewList;

    public FloatMenuView(Context context) {
        super(context);
    }

    public FloatMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Each child fills the full group bounds, starting at its top-left corner.
            view.layout(0, 0, r - l, b - t);
        }

    }

    public void setItemList(List<FloatItem> list) {
        mItemList = list;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is one itemWidth per item plus half a logo: 3 items with itemWidth 60 and
        // logoSize 50 give 180 + 25 = 205.
        setMeasuredDimension(MenuWrapper.itemWidth * mItemList.size() + MenuWrapper.logoSize / 2, MenuWrapper.bgHeight);
    }

    public void setOnMenuClickListener(OnMenuClickListener l) {
        mOnMenuClickListener = l;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        if (mItemClickListener == null) {
            mItemClickListener = new ArrayList<OnItemClickListener>();
        }
        // Listeners accumulate, so adding the same one twice makes it fire twice per hit.
        mItemClickListener.add(l);
    }

    public void setmItemRectList(List<Rect> mItemRectList) {
        this.mItemRectList = mItemRectList;
    }

    public void setItemViewList(ArrayList<ItemView> ItemViewList) {
        this.ItemViewList = ItemViewList;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Only GONE counts as a dismiss; INVISIBLE passes straight through.
        if (visibility == GONE) {
            if (mOnMenuClickListener != null) {
                mOnMenuClickListener.dismiss();
            }
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is handled, and returning false for it means the rest of that
        // gesture is not delivered to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < mItemRectList.size(); i++) {
                PointF p = new PointF(event.getX(), event.getY());
                // Nothing fires unless a menu listener is set, and the loop stops at the first
                // rect containing the point.
                if (mOnMenuClickListener != null && isPointInRect(p, mItemRectList.get(i))) {
                    for (OnItemClickListener listener : mItemClickListener) listener.onItemClick(ItemViewList.get(i));
                    // With an empty item list, item listeners still fire but the menu listener
                    // gets no call.
                    if (!mItemList.isEmpty()) {
                        mOnMenuClickListener.onItemClick(i, mItemList.get(i).getTitle());
                    }
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isPointInRect(PointF point, Rect rect) {
        // All four edges count as inside, unlike Rect.contains, which excludes the right and
        // bottom edges.
        if ((point.x >= rect.left && point.x <= rect.right) && (point.y >= rect.top && point.y <= rect.bottom)) {
            return true;
        }
        return false;
    }

    public static class Builder {

        private Context mActivity;
        private List<FloatItem> mFloatItems = new ArrayList<FloatItem>();

        public Builder(Context activity) {
            mActivity = activity;
        }

        public Builder setFloatItems(List<FloatItem> items) {
            mFloatItems = items;
            return this;
        }

        /**
         * Only the item list is set here, so the rects, item views and listeners must still be
         * given to the result.
         */
        public FloatMenuView create() {
            FloatMenuView mMenuView = new FloatMenuView(mActivity);
            mMenuView.setItemList(mFloatItems);
            return mMenuView;
        }
    }

    public interface OnMenuClickListener {

        public void onItemClick(int index, String title);

        public void dismiss();
    }

    public interface OnItemClickListener {

        public void onItemClick(View v);
    }
}
