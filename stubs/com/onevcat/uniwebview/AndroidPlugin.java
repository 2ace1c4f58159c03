/*
 * Stand-in for the UniWebView Unity plug-in's AndroidPlugin (not served): only the static upload
 * state that a file chooser's result is handed to.
 */
package com.onevcat.uniwebview;

import android.net.Uri;
import android.webkit.ValueCallback;

public class AndroidPlugin {
    public static String _cameraPhotoPath;
    public static ValueCallback<Uri[]> _uploadCallback;
    public static ValueCallback<Uri> _uploadMessages;
}
