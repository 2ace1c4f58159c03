/*
 * Shows a draggable floating logo in its own window, which a tap swaps for a horizontal item menu
 * on the screen edge it sits against. The constructor reads the Builder, then builds the shared
 * window params, the auto-hide timer, and both the left and right expanded layouts ahead of time.
 * Touch events on the logo drive the flow: down cancels the timer, move repositions the window,
 * and up either opens the menu (a tap) or starts an animator that pushes the logo to the nearest
 * edge. The logo and both expanded layouts share one WindowManager.LayoutParams and the static
 * isExpaned flag, so at most one of them is attached.
 */
package com.zenbeno.unitysdk.floatmenu;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.menu.MenuWrapper;

import java.util.ArrayList;
import java.util.List;

public class FloatLogoMenu {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /**
     * Static state is shared by every instance, so building a second menu overwrites the items,
     * bitmaps, listeners and window params the first one reads.
     */
    public static List<FloatItem> mFloatItems = new ArrayList<>();
    public static int mHintLocation = RIGHT;
    public static Bitmap right_endbg, left_endbg;
    public static Bitmap mBackground;

    /**
     * Started whenever the logo settles or the menu closes, and cancelled on touch-down or when
     * the menu opens; its onFinish sets the logo's edge status.
     */
    public static CountDownTimer mHideTimer;

    /**
     * The single params object passed to addView and updateViewLayout for the logo and for both
     * expanded layouts, so a position set while dragging carries over to the menu window.
     */
    public static WindowManager.LayoutParams wmParams;

    /**
     * True while rootView or rootViewRight is attached instead of mFloatLogo; each add/remove pair
     * flips it.
     */
    public static boolean isExpaned = false;

    public static FloatMenuView.OnMenuClickListener mOnMenuClickListener;
    public static FloatMenuView.OnItemClickListener mItemClickListener;

    private DotImageView mFloatLogo;

    private RelativeLayout rootViewRight, rootView;

    private WindowManager wManager;
    private Context mActivity;

    /**
     * Per-frame step, in pixels, that checkPosition moves the window toward the chosen edge; it is
     * the animator's current value.
     */
    private int mResetLocationValue;
    /**
     * Down-event offsets inside the view and raw screen coordinates; mXInScreen/mYInScreen track
     * the latest move and feed the tap-versus-drag test in floatEventUp.
     */
    private float mXInView, mYinview, mXDownInScreen, mYDownInScreen;
    private float mXInScreen, mYInScreen;

    private int mScreenWidth, mStatusBarHeight;

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Interpolator mLinearInterpolator = new LinearInterpolator();
    private ValueAnimator valueAnimator;
    private boolean isDraging = false;

    /**
     * Posted from the animator's update callback so each edge-snap step runs on the main looper;
     * it marks the gesture as a drag so openMenu ignores it.
     */
    private Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            isDraging = true;
            checkPosition();
        }
    };

    /**
     * Order matters: initFloatWindow creates wManager and wmParams that the others use, and
     * initTimer must run before initFloat, which starts mHideTimer.
     */
    private FloatLogoMenu(Builder builder) {
        right_endbg = builder.right_endbg;
        left_endbg = builder.left_endbg;

        mActivity = builder.mActivity;
        mOnMenuClickListener = builder.mOnMenuClickListener;
        mItemClickListener = builder.mItemClickListener;
        mFloatItems = builder.mFloatItems;
        mBackground = builder.mBg;
        // The check runs after the static fields are already overwritten, so a failed build still
        // replaces the previous menu's shared state.
        if (mFloatItems.isEmpty()) throw new IllegalArgumentException("At least one menu item!");

        initFloatWindow();
        initTimer();
        initFloat();
    }

    /**
     * Chooses the window manager and window type, then fills in the params the logo window is
     * first added with.
     */
    private void initFloatWindow() {
        wmParams = new WindowManager.LayoutParams();
        // An Activity context gives an application-level window tied to that activity; any other
        // context gets a system window whose type depends on the SDK level.
        if (mActivity instanceof Activity) {
            wManager = ((Activity) mActivity).getWindowManager();
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        } else {
            wManager = (WindowManager) (mActivity.getSystemService(Context.WINDOW_SERVICE));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                } else {
                    wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                }
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            }
        }

        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;//调整悬浮窗显示的停靠位置为左侧置顶
        // FLAG_NOT_FOCUSABLE leaves key input with the game; openMenu later replaces these flags
        // to add outside-touch watching.
        wmParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        setLocation();
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;//悬浮窗高度
        // Width and height wrap the content, so the window can sit at either edge and leaves the
        // rest of the screen to the game.
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;//悬浮窗宽度
    }

    /**
     * Reads the display size and the configured side and vertical fraction from MenuWrapper, and
     * places the window there.
     */
    public void setLocation() {
        Point point = new Point();
        wManager.getDefaultDisplay().getSize(point);
        this.mScreenWidth = point.x;
        float mScreenHeight = point.y;

        // The side comes from MenuWrapper.floatLogoLocationIsRight and is compared with LEFT (0);
        // any other value puts the logo at x = screen width, the right edge.
        this.mHintLocation = MenuWrapper.floatLogoLocationIsRight;
        if (MenuWrapper.floatLogoLocationIsRight == LEFT) wmParams.x = 0;
        else wmParams.x = mScreenWidth;
        // Maps the fraction into the usable height below the status bar: for a 1920 px screen, a
        // 60 px status bar, a 120 px logo and 0.5 this gives (1920 - 60 - 120) * 0.5 + 60 = 930.
        wmParams.y = (int) ((mScreenHeight - getStatusBarHeight() - MenuWrapper.logoSize)
                * MenuWrapper.floatLogoLocationY) + getStatusBarHeight();
    }


    /**
     * Captured from the Builder's static field when the instance is created, so Builder.logo must
     * be called before showWithListener.
     */
    private Bitmap mLogoRes = Builder.mLogoRes;
    // Immersive full screen with the navigation bar hidden
    int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE;


    /**
     * Builds both expanded layouts first, then the collapsed logo, and attaches only the logo;
     * exceptions from addView are printed, and then the hide timer does not start.
     */
    private void initFloat() {
        genarateLeftLineLayout();
        genarateRightLineLayout();
        mFloatLogo = new DotImageView(mActivity, mLogoRes, MenuWrapper.logoSize, MenuWrapper.logoSize);
        mFloatLogo.setSystemUiVisibility(uiOptions);
        floatBtnEvent();
        try {
            wmParams.alpha = MenuWrapper.floatLogoAlpha;
            wManager.addView(mFloatLogo, wmParams);
            mHideTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //屏幕左边展开菜单的布局
    private void genarateLeftLineLayout() {

        // A second logo instance sits at the left edge of the expanded layout; tapping it
        // collapses the menu back to mFloatLogo.
        DotImageView logo = new DotImageView(mActivity, mLogoRes, MenuWrapper.logoSize, MenuWrapper.logoSize);
        logo.setId(View.generateViewId());


        FloatMenuView floatMenuView = new FloatMenuView.Builder(mActivity).setFloatItems(mFloatItems).create();
        floatMenuView.setBackground(new BitmapDrawable(mActivity.getResources(), mBackground));
        floatMenuView.setId(View.generateViewId());
        setMenuClickListener(floatMenuView);
        ArrayList<ItemView> itemViews = new ArrayList<>();
        List<Rect> emptyRects = new ArrayList<>();

        // Each item gets a fixed-size rect laid out left to right after the offset: with itemWidth
        // 100 and offset 40, items 0, 1 and 2 span 40–140, 140–240 and 240–340.
        for (int i = 0; i < mFloatItems.size(); i++) {
            int width = MenuWrapper.itemWidth;
            int height = MenuWrapper.itemHeight;

            Rect emptyItemRect = new Rect(i * width + MenuWrapper.offset, 0, i * width + width + MenuWrapper.offset, height);
            ItemView emptyItemView = new ItemView(mActivity, mFloatItems.get(i).getIcon(),
                    width, height, emptyItemRect);
            emptyRects.add(emptyItemRect);
            floatMenuView.addView(emptyItemView);


            itemViews.add(emptyItemView);
        }
        floatMenuView.setmItemRectList(emptyRects);
        floatMenuView.setItemViewList(itemViews);

        final HDImageView endBdLeft = new HDImageView(mActivity, left_endbg, MenuWrapper.endBgWidth, MenuWrapper.endBgHeight);

        // Collapse path: the expanded layout is removed and mFloatLogo re-added with the
        // configured alpha, reusing the same wmParams and therefore the same position.
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpaned) {
                    try {
                        wmParams.alpha = MenuWrapper.floatLogoAlpha;
                        wManager.removeViewImmediate(rootView);
                        wManager.addView(mFloatLogo, wmParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isExpaned = false;
                }
            }
        });
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView = new RelativeLayout(mActivity);
        rootView.setLayoutParams(rootParams);

        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL);

        rootView.addView(logo, logoParams);

        // The menu strip and end cap are shifted right by the offset so they start beside the logo
        // instead of under it.
        floatMenuView.setTranslationX(MenuWrapper.offset);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        menuParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rootView.addView(floatMenuView, menuParams);

        endBdLeft.setTranslationX(MenuWrapper.offset);
        RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The end cap is anchored to the menu's right side, which needs the id generated for
        // floatMenuView above.
        endParams.addRule(RelativeLayout.RIGHT_OF, floatMenuView.getId());
        endParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rootView.addView(endBdLeft, endParams);
        rootView.setSystemUiVisibility(uiOptions);
        // ACTION_OUTSIDE only arrives once openMenu sets FLAG_WATCH_OUTSIDE_TOUCH, so a touch
        // anywhere outside the open menu collapses it the same way as tapping the logo.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (isExpaned) {
                        try {
                            wmParams.alpha = MenuWrapper.floatLogoAlpha;
                            wManager.removeViewImmediate(rootView);
                            wManager.addView(mFloatLogo, wmParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isExpaned = false;
                    }
                }
                return true;
            }
        });

        // Raised last so the logo draws above the menu strip it overlaps.
        logo.bringToFront();
    }

    //屏幕右边展开菜单的布局
    private void genarateRightLineLayout() {

        // Mirror of the left layout: logo on the right, strip and end cap shifted left by the
        // offset, collapse on logo tap or outside touch.
        DotImageView logo = new DotImageView(mActivity, mLogoRes, MenuWrapper.logoSize, MenuWrapper.logoSize);
        logo.setId(View.generateViewId());

        FloatMenuView floatMenuView = new FloatMenuView.Builder(mActivity).setFloatItems(mFloatItems).create();
        floatMenuView.setBackground(new BitmapDrawable(mActivity.getResources(), mBackground));
        floatMenuView.setId(View.generateViewId());
        setMenuClickListener(floatMenuView);
        ArrayList<ItemView> itemViews = new ArrayList<>();
        List<Rect> emptyRects = new ArrayList<>();

        for (int i = 0; i < mFloatItems.size(); i++) {
            int width = MenuWrapper.itemWidth;
            int height = MenuWrapper.itemHeight;

            // Items are placed right to left with no offset: for 3 items of width 100, item 0
            // spans 200–300, item 1 100–200 and item 2 0–100, so item 0 sits nearest the logo.
            Rect emptyItemRect = new Rect(Math.abs(mFloatItems.size() - 1 - i) * width, 0, Math.abs(mFloatItems.size() - 1 - i) * width + width, height);
            ItemView emptyItemView = new ItemView(mActivity, mFloatItems.get(i).getIcon(),
                    width, height, emptyItemRect);
            emptyRects.add(emptyItemRect);
            floatMenuView.addView(emptyItemView);


            itemViews.add(emptyItemView);
        }
        floatMenuView.setmItemRectList(emptyRects);
        floatMenuView.setItemViewList(itemViews);

        final HDImageView endBdRight = new HDImageView(mActivity, right_endbg, MenuWrapper.endBgWidth, MenuWrapper.endBgHeight);

        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isExpaned) {
                    try {
                        wmParams.alpha = MenuWrapper.floatLogoAlpha;
                        wManager.removeViewImmediate(rootViewRight);
                        wManager.addView(mFloatLogo, wmParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isExpaned = false;
                }
            }
        });
        RelativeLayout.LayoutParams rootParamsRight = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootViewRight = new RelativeLayout(mActivity);
        rootViewRight.setLayoutParams(rootParamsRight);

        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL);

        rootViewRight.addView(logo, logoParams);

        floatMenuView.setTranslationX(-MenuWrapper.offset);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rootViewRight.addView(floatMenuView, menuParams);

        endBdRight.setTranslationX(-MenuWrapper.offset);
        RelativeLayout.LayoutParams endParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The end cap goes on the strip's left, the far end from the right-side logo.
        endParams.addRule(RelativeLayout.LEFT_OF, floatMenuView.getId());
        endParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rootViewRight.addView(endBdRight, endParams);
        rootViewRight.setSystemUiVisibility(uiOptions);
        rootViewRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (isExpaned) {
                        try {
                            wmParams.alpha = MenuWrapper.floatLogoAlpha;
                            wManager.removeViewImmediate(rootViewRight);
                            wManager.addView(mFloatLogo, wmParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isExpaned = false;
                    }
                }
                return true;
            }
        });

        logo.bringToFront();
    }




    /**
     * A 2-second countdown with 10 ms ticks; any tick that finds the menu open stops it so the
     * logo state is not changed under an expanded menu.
     */
    private void initTimer() {
        mHideTimer = new CountDownTimer(2000, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isExpaned) {
                    mHideTimer.cancel();
                    return;
                }
            }

            @Override
            public void onFinish() {
                if (isExpaned) {
                    mHideTimer.cancel();
                    return;
                }
                // Only a logo at rest changes status: HIDE_LEFT when its side is LEFT, HIDE_RIGHT
                // otherwise; a drag in progress leaves it alone.
                if (!isDraging) {
                    if (mHintLocation == LEFT) {
                        mFloatLogo.setStatus(DotImageView.HIDE_LEFT);
                    } else {
                        mFloatLogo.setStatus(DotImageView.HIDE_RIGHT);
                    }
                }
            }
        };
    }

    /**
     * Forwards menu events to the listeners given to the Builder; they are not null-checked, so
     * both must be supplied. A dismiss also restarts the hide timer.
     */
    private void setMenuClickListener(FloatMenuView floatMenu) {
        floatMenu.setOnMenuClickListener(new FloatMenuView.OnMenuClickListener() {
            @Override
            public void onItemClick(int position, String name) {
                mOnMenuClickListener.onItemClick(position, name);
            }

            @Override
            public void dismiss() {
                mOnMenuClickListener.dismiss();
                mHideTimer.start();
            }
        });
        floatMenu.setOnItemClickListener(new FloatMenuView.OnItemClickListener() {
            @Override
            public void onItemClick(View v) {
                mItemClickListener.onItemClick(v);
            }
        });
    }

    private void floatBtnEvent() {
        mFloatLogo.setOnTouchListener(touchListener);
    }

    /**
     * Consumes every logo event by returning true; CANCEL is handled like UP so an interrupted
     * gesture still settles on an edge.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    floatEventDown(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    floatEventMove(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    floatEventUp();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Resets the drag flag, stops the hide timer and sets status NORMAL, then records the touch
     * point both inside the view and on screen as the gesture origin.
     */
    private void floatEventDown(MotionEvent event) {
        isDraging = false;
        mHideTimer.cancel();
        if (mFloatLogo.getStatus() != DotImageView.NORMAL) {
            mFloatLogo.setStatus(DotImageView.NORMAL);
        }
        if (mFloatLogo.getStatus() != DotImageView.NORMAL) {
            mFloatLogo.setStatus(DotImageView.NORMAL);
        }
        mXInView = event.getX();
        mYinview = event.getY();
        mXDownInScreen = event.getRawX();
        mYDownInScreen = event.getRawY();
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
    }

    /**
     * The window follows the finger only once it has moved more than a quarter of the logo width
     * from the down point (30 px for a 120 px logo); smaller moves clear the drag flag.
     */
    private void floatEventMove(MotionEvent event) {
        mXInScreen = event.getRawX();
        mYInScreen = event.getRawY();
        if (Math.abs(mXInScreen - mXDownInScreen) > mFloatLogo.getWidth() / 4 ||
                Math.abs(mYInScreen - mYDownInScreen) > mFloatLogo.getWidth() / 4) {
            // Subtracting the in-view offset keeps the finger on the same spot of the logo; y is
            // raised a further half logo height.
            wmParams.x = (int) (mXInScreen - mXInView);
            wmParams.y = (int) (mYInScreen - mYinview) - mFloatLogo.getHeight() / 2;
            updateViewPosition();
            mFloatLogo.setSystemUiVisibility(uiOptions);
        } else {
            isDraging = false;
            mFloatLogo.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Picks the edge from where the finger ended, starts the snap animation, and treats the
     * gesture as a tap only if it ended within a fifth of the logo size of the down point.
     */
    private void floatEventUp() {
        // Halfway rule: on a 1080 px screen, a release at x = 500 snaps left and one at x = 600
        // snaps right; the window animation style is chosen to match.
        if (mXInScreen < mScreenWidth / 2) {
            mHintLocation = LEFT;
            wmParams.windowAnimations = R.style.Left_anim_view;
        } else {
            mHintLocation = RIGHT;
            wmParams.windowAnimations = R.style.Right_anim_view;
        }
        // The animator is built once and reused; its listeners read mHintLocation and wmParams at
        // run time, so they follow the latest gesture.
        if (valueAnimator == null) {
            valueAnimator = ValueAnimator.ofInt(64);
            valueAnimator.setInterpolator(mLinearInterpolator);
            valueAnimator.setDuration(1000);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame publishes the animated value (ending at 64) as the step for
                    // checkPosition; since every step adds to the last, the window speeds up as it
                    // moves toward the edge.
                    mResetLocationValue = (int) animation.getAnimatedValue();
                    mHandler.post(updatePositionRunnable);
                }
            });
            // On end or cancel the x position is clamped to the screen width, the view updated,
            // the drag flag cleared and the hide timer restarted.
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (wmParams.x < 0) {
                        wmParams.x = 0;
                    } else if (Math.abs(wmParams.x) > mScreenWidth) {
                        wmParams.x = mScreenWidth;
                    }
                    updateViewPosition();
                    isDraging = false;
                    mHideTimer.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (wmParams.x < 0) {
                        wmParams.x = 0;
                    } else if (Math.abs(wmParams.x) > mScreenWidth) {
                        wmParams.x = mScreenWidth;
                    }
                    updateViewPosition();
                    isDraging = false;
                    mHideTimer.start();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        // A release during an ongoing snap does not restart it; the running animation continues
        // with the new side.
        if (!valueAnimator.isRunning()) {
            valueAnimator.start();
        }
        // With a 120 px logo the tap threshold is 24 px; beyond it the gesture counts as a drag
        // and the menu stays closed.
        if (Math.abs(mXInScreen - mXDownInScreen) > mFloatLogo.getWidth() / 5 ||
                Math.abs(mYInScreen - mYDownInScreen) > mFloatLogo.getHeight() / 5) {
            isDraging = false;
        } else {
            openMenu();
        }
    }

    /**
     * One snap step: while x lies strictly between 0 and the screen width it moves by the current
     * step toward the chosen side; once it reaches or passes an edge it is clamped and the
     * animation is cancelled.
     */
    private void checkPosition() {
        if (wmParams.x > 0 && wmParams.x < mScreenWidth) {
            if (mHintLocation == LEFT) {
                wmParams.x -= mResetLocationValue;
            } else {
                wmParams.x += mResetLocationValue;
            }
            updateViewPosition();
        } else {
            if (wmParams.x < 0) {
                wmParams.x = 0;
            } else if (Math.abs(wmParams.x) > mScreenWidth) {
                wmParams.x = mScreenWidth;
            }
            if (valueAnimator.isRunning()) {
                valueAnimator.cancel();
            }
            updateViewPosition();
            isDraging = false;
        }
    }

    /**
     * Toggles between the collapsed logo and the expanded layout for the current side. It returns
     * early while isDraging is set, which updateViewPosition and the snap runnable do.
     */
    private void openMenu() {
        if (isDraging) return;
        // Stores a preference marking that the menu has been opened.
        mActivity.getSharedPreferences("Gtv3SDK", Context.MODE_PRIVATE).edit().putBoolean("FirstOpenMenu", false).apply();
        // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE to the expanded layout's listener, and
        // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows behind; the shared params
        // keep these flags after collapsing.
        wmParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Opening removes the logo first and adds the layout for mHintLocation at full opacity,
        // then stops the hide timer; the removal sits outside the try, so its exceptions are not
        // caught here.
        if (!isExpaned) {
            mFloatLogo.setSystemUiVisibility(uiOptions);
            wManager.removeViewImmediate(mFloatLogo);
            try {
                wmParams.alpha = 1.0f;
                if (mHintLocation == RIGHT) {
                    rootViewRight.setSystemUiVisibility(uiOptions);
                    wManager.addView(rootViewRight, wmParams);
                } else {
                    rootView.setSystemUiVisibility(uiOptions);
                    wManager.addView(rootView, wmParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isExpaned = true;
            mHideTimer.cancel();
        } else {
            if (isExpaned) {
                try {
                    wmParams.alpha = MenuWrapper.floatLogoAlpha;
                    wManager.removeViewImmediate(mHintLocation == LEFT ? rootView : rootViewRight);
                    mFloatLogo.setSystemUiVisibility(uiOptions);
                    wManager.addView(mFloatLogo, wmParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isExpaned = false;
            }
            mHideTimer.start();
        }

    }

    /**
     * Moves only the collapsed logo window and keeps its top at least at the status bar height;
     * while expanded, position changes are stored in wmParams but not applied.
     */
    private void updateViewPosition() {
        isDraging = true;
        try {
            if (!isExpaned) {
                if (wmParams.y - getStatusBarHeight() <= 0) {
                    wmParams.y = getStatusBarHeight();
                    isDraging = true;
                }

                wManager.updateViewLayout(mFloatLogo, wmParams);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-attaches the logo at its last params with the status and window animation of its current
     * side, then starts the hide timer, creating it if needed.
     */
    public void show() {
        try {
            if (null != wManager && null != wmParams && null != mFloatLogo) {
                wmParams.alpha = MenuWrapper.floatLogoAlpha;
                if (mHintLocation == LEFT) {
                    mFloatLogo.setStatus(DotImageView.HIDE_LEFT);
                    wmParams.windowAnimations = R.style.Left_anim_view;
                } else {
                    mFloatLogo.setStatus(DotImageView.HIDE_RIGHT);
                    wmParams.windowAnimations = R.style.Right_anim_view;
                }
                wManager.addView(mFloatLogo, wmParams);
            }
            if (null != mHideTimer) {
                mHideTimer.start();
            } else {
                initTimer();
                mHideTimer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        destoryFloat();
    }

    /**
     * Removes whichever view is attached, choosing by isExpaned and side, and resets both flags;
     * the same instance can be shown again with show().
     */
    public void destoryFloat() {
        mFloatLogo.clearAnimation();
        try {
            mHideTimer.cancel();
            if (isExpaned) {
                wManager.removeViewImmediate(mHintLocation == LEFT ? rootView : rootViewRight);
            } else wManager.removeViewImmediate(mFloatLogo);
            isExpaned = false;
            isDraging = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform status bar dimension once and caches it; if the lookup fails the cache
     * stays 0 and the lookup repeats on the next call.
     */
    public int getStatusBarHeight() {
        if (mStatusBarHeight == 0) {
            try {
                int identifier = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (identifier > 0) {
                    mStatusBarHeight = mActivity.getResources().getDimensionPixelSize(identifier);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mStatusBarHeight;
    }

    /**
     * Collects bitmaps, items, listeners and the activity; showWithListener builds the menu, and
     * its constructor also attaches the logo.
     */
    public static final class Builder {
        private List<FloatItem> mFloatItems = new ArrayList<>();
        private FloatMenuView.OnMenuClickListener mOnMenuClickListener;
        private FloatMenuView.OnItemClickListener mItemClickListener;

        /**
         * Static, so the logo set by any Builder is the one every later FloatLogoMenu picks up.
         */
        public static Bitmap mLogoRes;
        private Context mActivity;

        private Bitmap left_endbg, right_endbg;
        private Bitmap mBg;

        public Builder() {
        }

        public Builder setRight_endbg(Bitmap right_endbg) {
            this.right_endbg = right_endbg;
            return this;
        }

        public Builder setLeft_endbg(Bitmap left_endbg) {
            this.left_endbg = left_endbg;
            return this;
        }

        public Builder setBg(Bitmap bg) {
            this.mBg = bg;
            return this;
        }

        public Builder setFloatItems(List<FloatItem> items) {
            this.mFloatItems = items;
            return this;
        }

        public Builder logo(Bitmap logo) {
            Builder.mLogoRes = logo;
            return this;
        }

        public Builder withActivity(Activity activity) {
            this.mActivity = activity;
            return this;
        }


        /**
         * Stores both listeners and constructs the menu, which throws IllegalArgumentException if
         * no items were set.
         */
        public FloatLogoMenu showWithListener(FloatMenuView.OnMenuClickListener clickListener, FloatMenuView.OnItemClickListener itemClickListener) {
            this.mOnMenuClickListener = clickListener;
            this.mItemClickListener = itemClickListener;
            return new FloatLogoMenu(this);
        }
    }
}
