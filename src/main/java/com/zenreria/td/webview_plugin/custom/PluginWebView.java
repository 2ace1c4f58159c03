/*
 * Extends WebView to turn synthetic taps into reports of the link they hit and to forward messages
 * from page script through a bridge object named TD. It also tracks whether the current page has
 * finished loading. The constructor applies the settings, installs the WebViewClient and adds the
 * bridge, in that order. A tap from simulateTouch marks a touch as pending; if the page then tries
 * to navigate, shouldOverrideUrlLoading blocks it, remembers the URL and reports it. Later taps
 * re-report that URL until a new page load resets the state.
 */
package com.zenreria.td.webview_plugin.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.LogHelper;

public class PluginWebView extends WebView{
    /**
     * Read by the capture task; false from onPageStarted until onPageFinished.
     */
    public boolean pageLoaded = false;
    public int webViewId;
    public boolean touchPending = false;
    /**
     * Link reached by the last tap; once it is set, simulateTouch stops dispatching events and
     * only re-reports it.
     */
    public String pendingUrl = null;
    public final MessageListener listener;

    /**
     * A down and an up event at the same point form a tap; whether it hits a link is only known
     * later, in shouldOverrideUrlLoading.
     */
    public void simulateTouch(float x, float y){
        String url = this.pendingUrl;

        if(url == null){ //no clicked url yet: send a down and up event
            this.touchPending = true;
            this.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
            this.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            return;
        }

        this.listener.onTouchClickedURLReceived(url);
    }

    public interface MessageListener {
    void onJsMessage(String message, int webViewId);
    void onTouchClickedURLReceived(String url);
    }

    public PluginWebView(Context context, MessageListener listener){ //constructor
        super(context);
        this.listener = listener;
        this.configureSettings();
        this.setupWebViewClient();
        this.addJsBridge();
    }

    public final void setupWebViewClient(){
        this.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only navigations that follow a simulated tap are reported. Returning true for
                // every URL keeps the view on its current page whatever triggered the navigation.
                if (PluginWebView.this.touchPending) 
                {
                    PluginWebView.this.touchPending = false;
                    PluginWebView.this.pendingUrl = url;
                    PluginWebView.this.listener.onTouchClickedURLReceived(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PluginWebView.this.pageLoaded = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs on each new load, so a fresh page starts unloaded with no pending tap or
                // remembered link.
                PluginWebView.this.pageLoaded = false;
                PluginWebView.this.touchPending = false;
                PluginWebView.this.pendingUrl = null;
            }

            // Both overloads only log; this one logs the error text, and the one below logs the
            // request URL.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogHelper.log("onReceivedError: " + description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)  {
                super.onReceivedError(view, request, error);
                LogHelper.log("onReceivedError: " + request.getUrl());
            }
        });
    }

    /**
     * Sets the bounds directly with layout, without a measure pass, so getWidth and getHeight then
     * return width and height.
     */
    public void resizeView(int width,int height){
        this.layout(0, 0, width, height);
    }

    public void addJsBridge(){
        this.addJavascriptInterface(
                new JsBridge(
                        new JsBridge.Listener() {
                            @Override
                            public void onMessage(String data) {
                                // webViewId is read as each message arrives, so messages carry the
                                // id from the latest loadHtml.
                                PluginWebView.this.listener.onJsMessage(
                                    data,
                                    PluginWebView.this.webViewId
                                );
                            }
                        }
                ),
                "TD" //the object in javascript by which methods can be accessed
        );
    }

    public final void configureSettings(){
        // A static call, so it turns off remote debugging for every WebView in the app, not just
        // this one.
        WebView.setWebContentsDebuggingEnabled(false);

        // 100 means a scale of 100 percent.
        this.setInitialScale(100);

        WebSettings settings = this.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);

        settings.setLoadsImagesAutomatically(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Every load goes to the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    }

}
