/*
 * Robolectric tests of the plugin's device queries: each step sets a shadowed system service or a
 * JVM default, then checks what the plugin returns, and the toast test checks the text once the
 * main looper has run.
 */
package com.zenbeno.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.TimeZone;

public class DeviceInfoTest extends UnityHostTest {

    @Test
    public void deviceAndNetworkInfo() throws Exception {
        ZenbeNoSDKPlugin plugin = ZenbeNoSDKPlugin.instance();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimOperatorName("Far Eas&Tone");
        shadowOf(telephony).setNetworkOperatorName("Chunghwa Telecom");
        // Operator names come back URL form-encoded: the space becomes + and the ampersand becomes
        // %26.
        assertEquals("Far+Eas%26Tone", plugin.getNetworkOperator_Native());
        assertEquals("Chunghwa+Telecom", plugin.getNetworkCarrier_Native());

        // The install time is written straight into the package info that the shadow package
        // manager hands out, so the plugin reads exactly this millisecond value.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime = 1700000000000L;
        assertEquals(1700000000000L, plugin.getAppInstallTime_Native());
        assertEquals("1", plugin.getAppVersionCode_Native());

        // This changes the JVM-wide default time zone, which the plugin reports in GMT+hh:mm form.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        assertEquals("GMT+08:00", plugin.getTimeZoneGMT_Native());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Both the Wi-Fi transport on the active network and the Wi-Fi connection address are set
        // before the IP is asked for.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.168.1.23", plugin.getIP_Native());
    }

    @Test
    public void toastShowsTheText() {
        ZenbeNoSDKPlugin.instance().toast("hello");
        idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
