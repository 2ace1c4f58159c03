/*
 * Holds the app status that PreventDisposeActivity checks. It starts at STATUS_FORCE_KILLED, so an
 * SDK activity that the system restores without SDKProxyActivity having run finishes at once;
 * SDKProxyHelper.onCreate sets STATUS_NORMAL.
 */
package com.zenbeno.unitysdk.common;

public class AppStatusManager {
    private static AppStatusManager instance;
    private int appStatus = AppStatusConstant.STATUS_FORCE_KILLED;

    public static AppStatusManager getInstance() {
        if (instance == null) {
            instance = new AppStatusManager();
        }
        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
