/*
 * Reads Wi-Fi state through the application's system services. getWifiSsid first asks WifiManager
 * for the SSID of the active connection. When that is empty or the "<unknown ssid>" placeholder,
 * it falls back to the extra info of the Wi-Fi NetworkInfo, then strips quotation marks.
 * isMobileNetworkConnected checks the TYPE_WIFI NetworkInfo.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/**
 * Gets the information about Wi-Fi
 *
 */
public class NetworkInfoHelper {
    /**
     *  Gets the SSID of the current network
     *
     * @return current ssid
     */
    public static String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) MyApplication.getInstance().getApplicationContext()
                .getSystemService(android.content.Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // Android reports this placeholder when the SSID can't be read; clearing it to null
            // lets the fallback below run.
            if ("<unknown ssid>".equals(ssid)) {
                ssid = null;
            }
        }
        if (TextUtils.isEmpty(ssid)) {
            ConnectivityManager connManager = (ConnectivityManager) MyApplication.getInstance()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager == null ? null : connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null != mWifi) {
                ssid = mWifi.getExtraInfo();
            }
        }
        // The SSID may come back wrapped in double quotes, so "HomeNet" with quotes becomes
        // HomeNet; if neither source gave a value, null or an empty string is returned.
        if (!TextUtils.isEmpty(ssid) && ssid.contains("\"")) {
            ssid = ssid.replaceAll("\"", "");
        }
        return ssid;
    }

    /**
     *  Whether the Wi-Fi network is connected
     *
     * @return boolean
     */
    public static boolean isMobileNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = networkInfo = connectivityManager == null ? null
                : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns false when the connectivity service or the Wi-Fi NetworkInfo is unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }
}
