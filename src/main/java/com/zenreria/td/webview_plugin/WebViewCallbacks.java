/*
 * The callbacks that WebViewController answers through. Unity implements the four interfaces
 * (AndroidJavaProxy) and hands them in when it creates the controller.
 */
package com.zenreria.td.webview_plugin;

/**
 * Holds the four callbacks in final fields set once by the constructor, so a controller keeps the
 * same callbacks for its whole life; the constructor does not check for null.
 */
public class WebViewCallbacks {
    public interface UnityMethodCallback {
        void onUnityMethodCalled(String message, int webViewId);
    }

    public interface TouchClickedUrlCallback {
        void onTouchClickedURLReceived(String url);
    }

    public interface JavascriptCallback {
        /**
         * The script result is paired with the id of the web view that ran it.
         */
        void onJavascriptExecuted(String result, int webViewId);
    }

    public interface FrameUpdateCallback {
        /**
         * Each frame arrives as JPEG bytes inside FrameData and is tagged with the id of the web
         * view it came from.
         */
        void onFrameUpdate(FrameData frame, int webViewId);
    }

    public final UnityMethodCallback unityMethodCallback;
    public final TouchClickedUrlCallback touchClickedUrlCallback;
    public final JavascriptCallback javascriptCallback;
    public final FrameUpdateCallback frameUpdateCallback;

    public WebViewCallbacks(UnityMethodCallback unityMethodCallback,
                            TouchClickedUrlCallback touchClickedUrlCallback,
                            JavascriptCallback javascriptCallback,
                            FrameUpdateCallback frameUpdateCallback) {
        this.unityMethodCallback = unityMethodCallback;
        this.touchClickedUrlCallback = touchClickedUrlCallback;
        this.javascriptCallback = javascriptCallback;
        this.frameUpdateCallback = frameUpdateCallback;
    }
}
