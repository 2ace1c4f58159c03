/*
 * Holds shared constants for the SDK: the log tag used by every log call in the dialog and plugin
 * classes, the preferences name, intent and Unity object keys, Unity callback method names for
 * billing and Play services checks, a directory name and a 720 by 1280 size.
 */
package com.zenbeno.unitysdk;

public class Const {
    public static final String SDK_VERSION = "1.2.0";
    /**
     * Every Log call in AlertMessage and ZenbeNoSDKPlugin uses this tag, so filtering on it shows
     * the SDK's whole log output.
     */
    public static final String LOG_TAG = "TaiyouSDK";
    public static final String SDK_PREF = "Gtv3SDK";

    public static final String KEY_ACTIVITY_ACTION_TYPE = "action";
    public static final String KEY_UNITY_OBJECTNAME = "unityObjectName";

    /*
     * define method
     */
    public static final String VAL_GOOGLE_BILLING = "googleBilling";
    public static final String VAL_UNITY_IAP_METHOD_SUCCESS = "IAPSuccess";
    public static final String VAL_UNITY_IAP_METHOD_FAILED = "IAPFailed";
    public static final String VAL_UNITY_IAP_METHOD_PRODUCT_DATA = "GetProductMetadataResponse";
    public static final String VAL_UNITY_IAP_METHOD_RE_STORING = "ReStoring";

    public static final String VAL_ANDROID_PLAYSERVICE_SUCCESS = "CheckPLAYSuccess";
    public static final String VAL_ANDROID_PLAYSERVICE_FAILED = "CheckPLAYFailed";

    /*
     * save firstOpen PREF
     */
    public static final String FIRST_OPEN_MENU = "FirstOpenMenu";

    public static final String directoryName = "/ZenbeNo/";

    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;
}
