/*
 * Static helpers that lay a translucent, touch-blocking overlay with a centred spinner over the
 * Unity player view. show builds the overlay once from the current Unity activity and reuses it
 * afterwards, and both show and hide check the view's parent so repeated calls change nothing.
 * Errors while attaching or detaching are printed and swallowed.
 */
package com.zenbeno.unitysdk.ui;

import android.graphics.Color;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenbeno.unitysdk.SDKProxyHelper;
import com.unity3d.player.UnityPlayer;

public class ProgressView {
    private static RelativeLayout rootView;
    private static ProgressBar pb;
    private static RelativeLayout.LayoutParams position;

    public static void show() {
        if (rootView == null) {
            RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rootView = new RelativeLayout(UnityPlayer.currentActivity);
            rootView.setLayoutParams(rootParams);
            // A clickable root consumes touches so they do not reach the player underneath.
            rootView.setClickable(true);
            // Alpha 40 of 255, about 16% black.
            rootView.setBackgroundColor(Color.argb(40, 0, 0, 0));

            pb = new ProgressBar(UnityPlayer.currentActivity, null,
                    android.R.attr.progressBarStyleLarge);
            pb.setIndeterminate(true);

            position = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            position.addRule(RelativeLayout.CENTER_IN_PARENT);

            rootView.addView(pb, position);
        }
        try {
            // Added only when detached, so a second show does not add the same view twice.
            if (rootView.getParent() == null) {
                SDKProxyHelper.instance().mUnityPlayer.addView(rootView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hide() {
        // Nothing to remove before the first show.
        if (rootView == null) return;

        try {
            if (rootView.getParent() != null) {
                SDKProxyHelper.instance().mUnityPlayer.removeView(rootView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
