/*
 * Holds shared int and String constants: two app status codes, two action codes and the key under
 * which an action is passed.
 */
package com.zenbeno.unitysdk.common;

public class AppStatusConstant {
    public static final int STATUS_FORCE_KILLED = -1;
    public static final int STATUS_NORMAL = 2;

    /*动作*/
    public static final int ACTION_BACK_TO_HOME = 0;
    public static final int ACTION_RESTART_APP = 1;

    /*键*/
    public static final String KEY_HOME_ACTION = "go_back_MainActivity";
}
