/*
 * Stand-in for the UniWebView plug-in's web view dialog (not served): a plain dialog that the
 * manager lists from show() until dismiss(); goBackGround() hides it and goForeGround() shows it
 * again.
 */
package com.onevcat.uniwebview;

import android.app.Dialog;
import android.content.Context;

public class UniWebViewDialog extends Dialog {
    public UniWebViewDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        UniWebViewManager.Instance().addShowingDialog(this);
        super.show();
    }

    @Override
    public void dismiss() {
        UniWebViewManager.Instance().removeShowingDialog(this);
        super.dismiss();
    }

    public void goBackGround() {
        hide();
    }

    public void goForeGround() {
        super.show();
    }
}
