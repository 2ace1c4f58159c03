/*
 * Constants shared by the share classes: the Unity message target and callback, request and result
 * codes for the share activity, and the string results sent as the message payload.
 */
package com.zenbeno.unitysdk.share;

public class ShareDefine {
    public static final String BR = System.getProperty("line.separator");

    /**
     * Not final, because SocialWorker.Init overwrites it with the name passed in.
     */
    public static String UNITY_SEND_GAMEOBJECT = "SocialWorker";
    public static final String UNITY_SEND_CALLBACK = "OnSocialWorkerResult";

    public static final int SHARE_REQUEST = 0x2712;
    public static final int SHARE_RESULT = 0x2713;

    public static final String RESULT_SUCCESS = "0";
    public static final String RESULT_NOT_AVAILABLE = "1";
    public static final String RESULT_ERROR = "2";
    public static final String RESULT_FACEBOOK = "3";
    public static final String RESULT_TWITTER = "4";
}
