/*
 * Gives Unity device and app queries through one lazily created instance, reading everything from
 * the activity Unity is currently running. Each query catches its own exceptions, logs them and
 * returns a fallback of an empty string or -1. The IP lookup chooses its source by the active
 * network's transport: Wi-Fi reads WifiManager, while cellular and Ethernet scan the network
 * interfaces. The plugin can also switch the Facebook SDK app id at runtime.
 */
package com.zenbeno.unitysdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.zenbeno.unitysdk.utils.ToastHelper;
import com.unity3d.player.UnityPlayer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.TimeZone;

public class ZenbeNoSDKPlugin {
    private static ZenbeNoSDKPlugin INSTANCE;

    /**
     * Created on the first call and reused afterwards. The class holds no per-instance state, so
     * the instance only groups the calls.
     */
    public static ZenbeNoSDKPlugin instance() {
        if (INSTANCE == null) {
            INSTANCE = new ZenbeNoSDKPlugin();
        }
        return INSTANCE;
    }

    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    public void toast(String msg) {
        ToastHelper.ShowToast(getActivity(), msg);
    }

    public static void log(String msg) {
        Log.d(Const.LOG_TAG, msg);
    }

    /**
     * Ids shorter than 3 characters are rejected with a warning. Otherwise it sets the id and
     * activates app event logging for the application, then posts created and resumed events for
     * the current activity to the main thread so the lifecycle tracker sees the running activity.
     */
    public void switchFacebookAppId_Native(final String appId) {
        if (appId != null && appId.length() >= 3) {
            Log.d(Const.LOG_TAG, "SwitchAppId : appId is " + appId);

            FacebookSdk.setApplicationId(appId);
            AppEventsLogger.activateApp(getActivity().getApplication(), appId);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityLifecycleTracker.onActivityCreated(ZenbeNoSDKPlugin.getActivity());
                    ActivityLifecycleTracker.onActivityResumed(ZenbeNoSDKPlugin.getActivity());
                }
            });
        } else {
            Log.w(Const.LOG_TAG, "SwitchAppId : appId is null or invalid");
        }
    }

    /**
     * SIM operator name, URL-encoded as UTF-8, so spaces become "+" ("My Mobile" becomes
     * "My+Mobile"). Returns an empty string if the lookup throws.
     */
    public String getNetworkOperator_Native() {
        String ret = "";
        try {
            ret = URLEncoder.encode(((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Const.LOG_TAG, "getNetworkOperator_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Same encoding, but for the operator of the network the device is registered on, which can
     * differ from the SIM operator while roaming.
     */
    public String getNetworkCarrier_Native() {
        String ret = "";
        try {
            ret = URLEncoder.encode(((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Const.LOG_TAG, "getNetworkCarrier_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    /**
     * First install time in milliseconds since the epoch, or -1 when the package info cannot be
     * read.
     */
    public long getAppInstallTime_Native() {
        long ret = -1;
        try {
            PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getActivity().getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            ret = info.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Const.LOG_TAG, "getAppInstallTime_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Appending the int version code to "" turns it into text, so 42 becomes "42". Returns an
     * empty string on failure.
     */
    public String getAppVersionCode_Native() {
        String ret = "";
        try {
            PackageManager packageManager = getActivity().getApplicationContext().getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(getActivity().getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            ret += info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Const.LOG_TAG, "getAppVersionCode_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Short name of the default zone's standard time, because the daylight flag is false, so it
     * does not change with the season. Depending on locale data, it is either an abbreviation or a
     * GMT offset.
     */
    public String getTimeZoneGMT_Native() {
        String ret = "";
        try {
            ret = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Const.LOG_TAG, "getTimeZoneGMT_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    /**
     * API 23 and later read NetworkCapabilities, and older versions read the NetworkInfo type.
     * Transports other than Wi-Fi, cellular or Ethernet leave the result empty.
     */
    public String getIP_Native() {
        String ret = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // With no active network, net or nc is null and the resulting exception is caught,
                // giving an empty string.
                Network net = connectivityManager.getActiveNetwork();
                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(net);
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    ret = getWifiIP();
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    ret = getHostIp();
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    ret = getHostIp();
                }
            } else {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    ret = getWifiIP();
                } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    ret = getHostIp();
                } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    ret = getHostIp();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Const.LOG_TAG, "getIP_Native Error! : " + e.getMessage());
        }
        return ret;
    }

    private String getWifiIP() {
        WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // the address int is little-endian: lowest byte is the first octet
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                + (ip >> 24 & 0xFF);
    }

    /**
     * Returns the first IPv4 address that is neither loopback nor link-local, in interface
     * enumeration order. IPv6 addresses are skipped, and the result is empty if nothing matches or
     * the scan throws.
     */
    private String getHostIp() {
        String ret = "";
        try {
            for (Enumeration<NetworkInterface> list = NetworkInterface
                    .getNetworkInterfaces(); list.hasMoreElements(); ) {
                NetworkInterface i = list.nextElement();
                for (Enumeration<InetAddress> addresses = i
                        .getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
                            && address instanceof Inet4Address) {
                        ret = address.getHostAddress();
                        return ret;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(Const.LOG_TAG, "getIP_Native Error! : " + e.getMessage());
        }
        return ret;
    }
}
