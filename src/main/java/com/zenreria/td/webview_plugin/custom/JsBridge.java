package com.zenreria.td.webview_plugin.custom;

import android.webkit.JavascriptInterface;

/**
 * The object that page script reaches as `TD`: TD.postMessage(data) hands data to the listener.
 */
public class JsBridge {
    public interface Listener {
        void onMessage(String data);
    }

    private final Listener listener;

    public JsBridge(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void postMessage(String data) {
        listener.onMessage(data);
    }
}
