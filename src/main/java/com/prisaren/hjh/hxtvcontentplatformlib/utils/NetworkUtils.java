/*
 * Reports the active network's name and a local IPv4 address as device details. getInstance builds
 * a new object on every call, holding only the application context, so no Activity is kept alive.
 * Both methods query the system again each time and never return null.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The active network's name and this device's IP address. Neither returns null.
 */
public class NetworkUtils {

    private final Context context;

    private NetworkUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NetworkUtils getInstance(Context context) {
        return new NetworkUtils(context);
    }

    /** The Wi-Fi SSID (in quotes, as Android gives it) on Wi-Fi, else the network type, or "". */
    public String getNetworkName() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // With no active network, for example in airplane mode, the result is "".
        if (info == null) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Reads the current SSID from the Wi-Fi service. valueOf keeps a null SSID from
            // becoming a null return.
            return String.valueOf(wifiManager.getConnectionInfo().getSSID());
        }
        return String.valueOf(info.getTypeName());
    }

    /** The first IPv4 address that is not a loopback, or "". */
    public String getNetworkIP() {
        try {
            // Interfaces and addresses are walked in the order the system lists them, so with both
            // Wi-Fi and wired up the result is whichever comes first.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // Skips loopback addresses and every IPv6 address.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failed interface listing falls through to "".
            e.printStackTrace();
        }
        return "";
    }
}
