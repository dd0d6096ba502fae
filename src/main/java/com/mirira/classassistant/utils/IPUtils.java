package com.mirira.classassistant.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class IPUtils {
    /**
     * The phone's Wi-Fi IPv4 address, dotted (0.0.0.0 without Wi-Fi).
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * The dotted IP as 8 hex digits, e.g. 192.168.1.5 gives C0A80105.
     */
    public static String ipToString(String ip) {
        StringBuilder sb = new StringBuilder();
        for (String part : ip.split("\\.")) {
            sb.append(String.format("%02X", Integer.parseInt(part)));
        }
        return sb.toString();
    }
}
