/*
 * Routes this process's HTTP, HTTPS and socket traffic through a given proxy and can undo it.
 * setProxy replaces the JVM-wide default ProxySelector with one that sends http, https and socket
 * URIs to host:port, and it also writes the standard proxy system properties. clearProxy restores
 * the selector saved on the first setProxy call and removes those properties. Both methods change
 * process-wide state, so any later connection that consults ProxySelector or these properties is
 * affected.
 */
package com.zenbeno.unitysdk.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class TaiyouProxyManager {

    static final int PROXY_CHANGED = 193;
    private static final String APPLICATION_NAME = "android.app.Application";
    private static final String PROXY_CHANGE_ACTION =
            "android.intent.action.PROXY_CHANGE";
    private static final String TAG = "TaiyouProxyManager";
    /**
     * Holds the default selector from before the first setProxy. Repeated setProxy calls keep it,
     * so clearProxy restores the original selector rather than an earlier proxy one.
     */
    private static ProxySelector systemProxySelector;


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean setProxy(final String host, final int port, String userName, String password, Context mContext) {
        try {
            Log.d("TaiyouSDK", "Set Proxy: " + host);
            if (systemProxySelector == null) systemProxySelector = ProxySelector.getDefault();

            ProxySelector.setDefault(new ProxySelector() {
                // Captured while the new selector is built, so after a second setProxy this is the
                // first custom selector, which in turn delegates onward.
                private final ProxySelector def = ProxySelector.getDefault();

                @Override
                public List<Proxy> select(URI uri) {
                    Log.d("TaiyouSDK", "Proxy happen: " + uri.getScheme() + "://" + uri.getHost());
                    // Example: an https URI gets a single HTTP proxy at host:port, while a URI
                    // with scheme ftp falls through to def.
                    if ("https".equalsIgnoreCase(uri.getScheme()) ||
                            "http".equalsIgnoreCase(uri.getScheme()) ||
                            "socket".equalsIgnoreCase(uri.getScheme())) {
                        Log.d("TaiyouSDK", "Proxy hit: " + uri.getHost() + " via " + host);
                        // Proxy.Type.HTTP is used even for the socket scheme. A port outside 0 to
                        // 65535 makes InetSocketAddress throw here, when a connection is being
                        // made, and not inside setProxy's try block.
                        Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                        return Arrays.asList(p);
                    } else return def.select(uri);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress isa, IOException ioe) {
                    Log.d("TaiyouSDK", "Proxy connectFailed: " + uri.getScheme() + "://" + uri.getHost());
                }
            });

            // The port is stored as its decimal string. The keys cover the http, https, ftp and
            // socks names that code reads when it doesn't go through ProxySelector.
            System.setProperty("proxySet", "true");
            System.setProperty("proxyHost", host);
            System.setProperty("proxyPort", port + "");
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port + "");
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port + "");
            System.setProperty("ftp.proxyHost", host);
            System.setProperty("ftp.proxyPort", port + "");
            System.setProperty("socksProxyHost", host);
            System.setProperty("socksProxyPort", port + "");
            System.setProperty("socks.proxyHost", host);
            System.setProperty("socks.proxyPort", port + "");
        } catch (Exception e) {
            Log.d("TaiyouSDK", "set Proxy fail ", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static void clearProxy() {
        try {
            Log.d("TaiyouSDK", "remove Proxy");
            // If setProxy never ran, the current selector is left unchanged.
            if (systemProxySelector != null) ProxySelector.setDefault(systemProxySelector);
            // Removing keys from System.getProperties edits the live properties; user and password
            // keys are cleared as well.
            Properties properties = System.getProperties();
            properties.remove("proxyHost");
            properties.remove("proxyPort");
            properties.remove("http.proxyHost");
            properties.remove("http.proxyPort");
            properties.remove("http.proxyUser");
            properties.remove("http.proxyPassword");
            properties.remove("https.proxyHost");
            properties.remove("https.proxyPort");
            properties.remove("https.proxyUser");
            properties.remove("https.proxyPassword");
            properties.remove("ftp.proxyHost");
            properties.remove("ftp.proxyPort");
            properties.remove("socksProxyHost");
            properties.remove("socksProxyPort");
            properties.remove("socks.proxyHost");
            properties.remove("socks.proxyPort");
        } catch (Exception e) {
            Log.d("TaiyouSDK", "clear Proxy fail ", e);
            e.printStackTrace();
        }
    }
}
