/*
 * One PluginWebView per slot. Unity's web view ids are mapped to a slot's view when it is acquired
 * and unmapped when released; a released view stops sending frames until it loads again.
 */
package com.zenreria.td.webview_plugin.custom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewPool {
    public final List<PluginWebView> webViews;
    private final Map<Integer, PluginWebView> viewsById = new ConcurrentHashMap<>();

    public WebViewPool(int poolSize) {
        webViews = new ArrayList<>(Collections.<PluginWebView>nCopies(poolSize, null));
    }

    public void setWebView(int slot, PluginWebView view) {
        webViews.set(slot, view);
    }

    public PluginWebView acquireWebView(int webViewId, int slot) {
        PluginWebView view = webViews.get(slot);
        viewsById.put(webViewId, view);
        return view;
    }

    public boolean hasWebView(int webViewId) {
        return viewsById.containsKey(webViewId);
    }

    public PluginWebView getWebView(int webViewId) {
        return viewsById.get(webViewId);
    }

    public void release(int webViewId) {
        PluginWebView view = viewsById.remove(webViewId);
        if (view != null) {
            view.pageLoaded = false;
        }
    }
}
