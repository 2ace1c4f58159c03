/*
 * Shows a run of banner images full screen, then reports back to Unity when it closes. A static
 * initBanner call keeps the "message" array of a reply whose "result" is "0". shouldShow builds
 * the shared BannerList from that array and says whether any banner is enabled. The list must
 * exist before the activity starts, because onCreate downloads its images and only then calls
 * showBanner. Banners leave a queue one at a time, with a 300 ms fade out and fade in between.
 * When the queue is empty the view fades out, and finish saves the ignore list and sends
 * OnBannerResult to Unity.
 */
package com.zenbeno.unitysdk.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenbeno.unitysdk.R;
import com.zenbeno.unitysdk.SDKProxyHelper;
import com.zenbeno.unitysdk.common.AnimatorUtils;
import com.zenbeno.unitysdk.common.TextId;
import com.zenbeno.unitysdk.common.i18n;
import com.zenbeno.unitysdk.protocol.BannerItem;
import com.zenbeno.unitysdk.protocol.BannerList;
import com.zenbeno.unitysdk.task.ImageItemDownloader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerActivity extends PreventDisposeActivity {

    /**
     * Method name on the Unity banner object; it gets an empty message each time this activity
     * finishes.
     */
    public static String UNITY_SEND_CALLBACK = "OnBannerResult";

    /**
     * Raw banner array from the last successful initBanner call. It is null before that call and
     * after resetBanner, and then shouldShow returns false.
     */
    private static JSONArray bannerJSON;
    /**
     * Shared by the static shouldShow and the activity instance. Every shouldShow call rebuilds
     * it, and onCreate reads it, so shouldShow has to run before the activity starts.
     */
    private static BannerList banners;
    /**
     * Filled by showBanner and drained by showNext, which removes the head to make it curBanner.
     */
    private Queue<BannerItem> bannerQueue;
    /**
     * Banner on screen, read by the click and don't-show-today handlers; null until the first
     * showNext.
     */
    private BannerItem curBanner;
    private boolean fading = false;

    public static void initBanner(String jsonData) {

        try {
            JSONObject object = new JSONObject(jsonData);

            // getString throws when "result" is missing; the catch only logs, so the array stored
            // earlier is kept.
            String result = object.getString("result");

            // Any result other than "0" is logged and skipped, and the array stored earlier stays.
            if (!result.equalsIgnoreCase("0")) {
                Log.d("TaiyouSDK", "initBanner jsonData: " + result);
                return;
            }

            // optJSONArray gives null when "message" is absent or not an array, which makes
            // shouldShow return false.
            bannerJSON = object.optJSONArray("message");

        } catch (Exception e) {
            Log.d("TaiyouSDK", "initBanner : " + e.getMessage());
        }
    }

    public static void resetBanner() {
        bannerJSON = null;
        banners = null;
    }

    public static boolean shouldShow() {
        if (bannerJSON == null) {
            return false;
        } else {
            banners = new BannerList(bannerJSON, SDKProxyHelper.getActivity());
            // The copy is only tested for emptiness: three banners with two enabled returns true.
            return !(new LinkedList<>(banners.getEnableBanners()).isEmpty());
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app process was disposed, checkStatus has already finished the activity, so no
        // layout is set and no download starts.
        if (checkStatus(getLocalClassName())) {
            setContentView(R.layout.gt_banner);
            ((TextView)findViewById(R.id.not_show_today_text)).setText(i18n.get(this, TextId.not_show_today));

            try {
                // showBanner runs as the callback once the images are downloaded under
                // "gt_banner"; it hides the progress view.
                new ImageItemDownloader(this, banners, "gt_banner", new Runnable() {
                    @Override
                    public void run() {
                        showBanner(banners);
                    }
                }).execute();
            } catch (Exception e) {
                // If the downloader throws, the error is only logged and showBanner is never
                // reached.
                Log.w("TaiyouSDK", e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void finish() {
        // Persists choices made with onDontShowToday, then tells Unity the banner flow ended,
        // whether finish comes from the last fade or from elsewhere.
        super.finish();
        if (banners != null) banners.saveIgnoreList(SDKProxyHelper.getActivity());
        UnityPlayer.UnitySendMessage(SDKProxyHelper.SDK_BANNER_MENU_OBJ, UNITY_SEND_CALLBACK, "");
    }

    public void openURL(View v) {
        if (curBanner == null) return;

        // A null or empty click URL does nothing; any other URL goes to whatever app handles
        // ACTION_VIEW.
        String url = curBanner.getClickURL();
        if (url != null && !url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    public void onNext(View v) {
        fadeNext();
    }

    public void onDontShowToday(View v) {
        // Marks the shown banner ignored in the shared list, which saveIgnoreList writes out in
        // finish.
        banners.setIgnoreBanner(curBanner.getBannerId());
        fadeNext();
    }

    public void showBanner(BannerList bannerList){
        bannerQueue = new LinkedList<>(bannerList.getEnableBanners());
        findViewById(R.id.banner_progress_view).setVisibility(View.INVISIBLE);
        findViewById(R.id.banner_main_view).setVisibility(View.VISIBLE);
        // Orientation is read from Unity's current activity, not from this one.
        int orientation = UnityPlayer.currentActivity.getResources().getConfiguration().orientation;
        Log.i("TaiyouSDK", "MainActivity orientation:" + orientation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            View viewB = findViewById(R.id.banner);
            ViewGroup.LayoutParams params = viewB.getLayoutParams();
            // Width and height are swapped and the view is turned 90 degrees. On a 1080x2340
            // portrait screen the banner is laid out 2340 wide by 1080 high, then rotated to fit.
            params.height = w;
            params.width = h;
            viewB.setLayoutParams(params);
            viewB.setRotation(90f);
        }
        showNext();
    }

    private void showNext(){
        // An empty queue closes the activity after a fade, so a list with no enabled banners shows
        // no image.
        if(bannerQueue.isEmpty()){
            fadeClose();
        }else{
            curBanner = bannerQueue.remove();
            // Disabled banners are skipped by recursing straight to the next one, with no fade.
            if (curBanner.isEnable()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(curBanner.getLocalFilePath());
                Drawable d = new BitmapDrawable(getResources(), myBitmap);
                ((ImageView)findViewById(R.id.banner_main_image)).setImageDrawable(d);

                fadeIn();
            } else {
                showNext();
            }
        }
    }

    private void fadeIn() {
        // Fades the main view from 0 to 1 alpha over 300 ms, after fadeOut left it at 0.
        Animator alpha = ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.banner_main_view), AnimatorUtils.alpha(0, 1f));
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(300L);

        List<Animator> animatorList = new ArrayList<>();
        animatorList.add(alpha);

        AnimatorSet bouncer = new AnimatorSet();
        bouncer.playSequentially(animatorList);
        bouncer.start();
    }

    private void fadeNext() {
        // The next banner loads only when the fade-out ends, so the old image is not swapped while
        // it is still visible.
        fadeOut(findViewById(R.id.banner_main_view), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                fading = false;
                showNext();
            }
        });
    }

    private void fadeClose() {
        fadeOut(findViewById(R.id.banner_main_view), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                finish();
            }
        });
    }

    /**
     * Shared 300 ms fade from alpha 1 to 0; the listener decides what follows, either showNext or
     * finish.
     */
    private void fadeOut(View view, AnimatorListenerAdapter listenerAdapter) {
        // a tap during a fade-out starts no second one
        if (fading) return;
        fading = true;
        Animator alpha = ObjectAnimator.ofPropertyValuesHolder(view, AnimatorUtils.alpha(1f, 0f));
        alpha.setInterpolator(new DecelerateInterpolator());
        alpha.setDuration(300L);
        alpha.addListener(listenerAdapter);

        List<Animator> animatorList = new ArrayList<>();
        animatorList.add(alpha);

        AnimatorSet bouncer = new AnimatorSet();
        bouncer.playSequentially(animatorList);
        bouncer.start();
    }

}
