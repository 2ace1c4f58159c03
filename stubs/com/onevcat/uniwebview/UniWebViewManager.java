/*
 * Stand-in for the UniWebView plug-in's manager (not served): lists the web view dialogs that are
 * shown and not yet dismissed.
 */
package com.onevcat.uniwebview;

import java.util.ArrayList;

public class UniWebViewManager {
    private static final UniWebViewManager INSTANCE = new UniWebViewManager();
    private final ArrayList<UniWebViewDialog> showingDialogs = new ArrayList<>();

    public static UniWebViewManager Instance() {
        return INSTANCE;
    }

    public ArrayList<UniWebViewDialog> getShowingWebViewDialogs() {
        return new ArrayList<>(showingDialogs);
    }

    void addShowingDialog(UniWebViewDialog dialog) {
        if (!showingDialogs.contains(dialog)) showingDialogs.add(dialog);
    }

    void removeShowingDialog(UniWebViewDialog dialog) {
        showingDialogs.remove(dialog);
    }
}
