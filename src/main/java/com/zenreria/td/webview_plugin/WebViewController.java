/*
 * Drives a fixed pool of PluginWebViews for a host that talks to it through WebViewCallbacks. The
 * constructor builds one view per pool slot and schedules a capture task for each. Once a view's
 * page has finished loading, that task renders the view into a JPEG and hands it to
 * frameUpdateCallback. loadHtml fills a view, and dispatchTouch and executeJavascript act on it by
 * id; their results come back later through the callbacks, tagged with the view's id. Work on a
 * view is moved to the UI thread with runOnUiThread, except loadHtml, which posts to the Handler
 * made on the constructor's thread.
 */
package com.zenreria.td.webview_plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.zenreria.td.webview_plugin.custom.PluginThreadFactory;
import com.zenreria.td.webview_plugin.custom.PluginWebView;
import com.zenreria.td.webview_plugin.custom.WebViewPool;

import logging.LogHelper;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WebViewController{
    public final Activity activity;
    public final WebViewCallbacks callbacks;
    public final WebViewPool webViewPool;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread running the
     * constructor, and loadHtml's work runs there.
     */
    public final Handler handler;

    /**
     * Must run on a thread that has a Looper, since the no-argument Handler constructor throws
     * without one.
     */
    public WebViewController(Activity activity, 
                           WebViewCallbacks callbacks,
                           boolean flag1,
                           int frameRate,
                           int poolSize) {
        this.callbacks = callbacks;  //save reference
        this.activity = activity;
        this.webViewPool = new WebViewPool(poolSize);
        this.handler = new Handler();

        //calculate frame interval
        int interval = computeIntervalMillis(poolSize, frameRate);         
        
        //scheduler for the frame capture tasks
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(
            poolSize,
            new PluginThreadFactory()
        );

        //create the webviews 
        for(int index = 0; index < poolSize; index++) {
            // Each view forwards page messages and tapped links straight to the host; the id it
            // reports is the one loadHtml last assigned.
            PluginWebView webView = new PluginWebView(
                this.activity,
                new PluginWebView.MessageListener(){    
                    @Override
                    public void onJsMessage(String message, int webViewId) {
                        WebViewController.this.callbacks.unityMethodCallback.onUnityMethodCalled(
                        message,
                        webViewId
                    );
                    }

                    @Override
                    public void onTouchClickedURLReceived(String url) {
                        WebViewController.this.callbacks.touchClickedUrlCallback.onTouchClickedURLReceived(url);
                    }
                }
            );

            //add the webview to the pool
            this.webViewPool.setWebView(index, webView);
            
            //stagger the start of each capture task
            int delay = index * 10;
            // With a fixed delay, the next run is timed from the end of the previous run, and that
            // run only posts, so the capture itself may lag behind this schedule.
            scheduler.scheduleWithFixedDelay(createFrameTask(index),
                                        delay, 
                                        interval,
                                        TimeUnit.MILLISECONDS); 
        }
    }

    /**
     * Splits frameRate across the pool but never captures a view more often than every 200 ms.
     * Example: poolSize 10 and frameRate 30 give 50 > 30, so 10*1000.0/30 = 333 ms. Example:
     * poolSize 4 and frameRate 30 give 20, which is not above 30, so 200 ms. A frameRate of 0 with
     * a positive pool divides by zero in double arithmetic, and the cast turns the resulting
     * Infinity into Integer.MAX_VALUE.
     */
    public static int computeIntervalMillis(int poolSize,int frameRate){
            double scaledPoolSize = 5.0 * poolSize;

            if (scaledPoolSize > frameRate) {
                return (int) (poolSize * 1000.0 / frameRate);
            }

            return 200; //milliseconds per frame (same as 5 FPS)
    }

    /**
     * Reads the system default user agent on the caller's thread, not the settings of any pooled
     * view.
     */
    public String getUserAgent(){ //not asynchronous
        return WebSettings.getDefaultUserAgent(this.activity);
    }

    public void releaseWebView(int webViewId){
        this.webViewPool.release(webViewId);
    }

    /**
     * x and y are passed as-is to simulateTouch, in the view's own coordinates; an unknown id is
     * only logged and never reported to the host.
     */
    public void dispatchTouch(int webViewId,float x,float y){
        if(this.webViewPool.hasWebView(webViewId)){
            // The view is looked up on the calling thread and captured by the Runnable, so the tap
            // goes to that object even if the pool changes before the UI thread runs it.
            PluginWebView view = this.webViewPool.getWebView(webViewId);
            
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.simulateTouch(x, y);
                }
            });
            return;
        }
        Log.i(LogHelper.TAG, "webViewId does not exist");
    }

    /**
     * The result arrives later on the UI thread as the JSON-encoded text evaluateJavascript
     * produces, and it is passed to javascriptCallback with the id given here.
     */
    public void executeJavascript(String js, int webViewId){
        if(this.webViewPool.hasWebView(webViewId)){ //check if webViewId exists
            PluginWebView view = this.webViewPool.getWebView(webViewId);
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.evaluateJavascript(js, new ValueCallback<String>(){
                        @Override
                        public void onReceiveValue(String s) {
                            WebViewController.this.callbacks.javascriptCallback.onJavascriptExecuted(s, webViewId);
                        }});
                }
            });
            return;
        }
        Log.i(LogHelper.TAG, "webViewId does not exist");
    }

    /**
     * Posted to the constructor's Handler rather than the UI thread, so it runs in order with
     * other posts to that Looper.
     */
    public void loadHtml(String html, int webViewId,int slot, int width, int height){
        this.handler.post(new Runnable(){
            @Override
            public void run(){
                PluginWebView view = webViewPool.acquireWebView(webViewId,slot);
                // Cleared before loading so the capture task skips this view until onPageFinished
                // sets it again. The id is set first so that frames and JS messages carry it.
                view.pageLoaded = false;
                view.webViewId = webViewId; 
                // Sets the bounds that the capture task reads to size its bitmap.
                view.resizeView(width, height);
                view.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            }
        });
    }

    /**
     * Returns true once an activity has started for the URL. Returns false for a URL that is not a
     * valid http(s) URL, or when starting throws ActivityNotFoundException. It prefers the launch
     * intent of the package owning the default handler, with the URL as its data; otherwise it
     * targets the package of the first matching activity.
     */
    public boolean openUrl(String url)
    {
        String errorMessage = "";

        if (URLUtil.isValidUrl(url) && URLUtil.isNetworkUrl(url)) { //check if url is valid http(s)

            PackageManager packageManager = this.activity.getPackageManager();
            String applicationPkgName;

            Uri parsed = Uri.parse(url); //parse to uri
            Intent intent = new Intent(Intent.ACTION_VIEW, parsed);
            // MATCH_DEFAULT_ONLY limits the lookup to activities in the DEFAULT category, which
            // implicit startActivity calls use; info is null when nothing matches.
            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY); //return info about the default activity

            // Launch intent of the app that handles the URL by default
            Intent fallbackIntent = null;
            if(
                null != info &&
                null != info.activityInfo &&
                null != (applicationPkgName = info.activityInfo.packageName)
            ) {
                // Null when that package has no launcher activity, which sends control to the else
                // branch.
                fallbackIntent = packageManager.getLaunchIntentForPackage(applicationPkgName);
            }

            if(null != fallbackIntent) {
                fallbackIntent.setData(parsed);
                try {
                    this.activity.startActivity(fallbackIntent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    errorMessage = "Url: " + url + "Exception: " + e;
                    Log.e("DefaultActivityNotFound",errorMessage);
                }
            } else {
                // Otherwise open the URL with the first matching activity
                List<ResolveInfo> activityList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
                        : packageManager.queryIntentActivities(intent, 0);

                // With no match, the intent stays implicit and startActivity throws
                // ActivityNotFoundException, which the catch below handles.
                if(!activityList.isEmpty()) {
                    intent.setPackage((activityList.get(0)).activityInfo.packageName);
                }

                try {
                    this.activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    errorMessage = "Url: " + url + "Exception: " + e;
                    Log.e("ActivityNotFound",errorMessage);
                }
            }
        } else {
            errorMessage = "Url: " + url + " is not valid";
            Log.e("openUrl",errorMessage);
        }

        return false;
    }

    /**
     * The host receives the markup in javascriptCallback as a quoted JSON string. Only the inner
     * markup of the html element is kept, wrapped in a bare html tag, so the doctype and the html
     * element's attributes are dropped.
     */
    public void getHtml(int webViewId){
        String js = "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();";
        executeJavascript(js, webViewId);
    }

    /**
     * Builds the recurring task for one pool slot; it runs on a scheduler thread and posts the
     * capture to the UI thread, where a View must be drawn.
     */
    public final Runnable createFrameTask(int index) {//using this block, we are creating a task for scheduler
        return new Runnable() {
            @Override
            public void run() {
                WebViewController.this.activity.runOnUiThread(new Runnable() { //the web view is drawn on the main thread
                    @Override
                    public void run() {
                        // Looks up by slot index, not by webViewId; the id sent with the frame is
                        // whatever loadHtml last assigned to this view.
                        PluginWebView webView = WebViewController.this.webViewPool.webViews.get(index); //get the corresponding pluginwebview object from the pool

                        if(webView.pageLoaded) {
                            // Sized from the view's current bounds, which resizeView in loadHtml
                            // sets before the page can finish loading.
                            Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(),
                                                                webView.getHeight(),
                                                                Bitmap.Config.ARGB_8888
                                                            );

                            Canvas canvas = new Canvas(bitmap);
                            webView.draw(canvas);
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            // Quality 100 keeps JPEG loss lowest at the cost of larger frames, and
                            // the alpha channel is dropped because JPEG has none.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            byte[] bytes = outputStream.toByteArray();
                            FrameData frame = new FrameData(bytes);

                            WebViewController.this.callbacks.frameUpdateCallback.onFrameUpdate(frame, webView.webViewId);
                        }
                    }
                });
            }
        };
    }

}
