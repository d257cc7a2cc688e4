/*
 * Static helpers that read device facts from Android services and java.net. Each one turns a
 * missing value into "" or the text "null", so its result can go straight into the Router's
 * parameter map. None of them keeps state.
 */
package com.prisaren.hjh.hxtvcontentplatformlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Device details sent to the platform. None returns null, as the query map refuses null values.
 */
public class DeviceUtils {

    /** The Wi-Fi MAC address, or "" when there is none. */
    public static String getMac(Context context) {
        // Goes through the application context. The checks below cover a missing Wi-Fi service,
        // missing connection info and a missing address.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }

    public static String getDeviceModel() {
        // valueOf gives the text "null" rather than null if the field is unset.
        return String.valueOf(Build.MODEL);
    }

    public static String getDeviceVersion() {
        return String.valueOf(Build.VERSION.RELEASE);
    }

    /** The manifest's versionName, or "" when it has none. */
    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package details. Only this app's own package is looked up.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The wired (eth0) MAC address as aa:bb:cc:dd:ee:ff, or "" when there is none. */
    public static String getWireMacAddr() {
        try {
            // getByName returns null when no eth0 interface exists. An interface with no hardware
            // address also gives null, and both cases return "".
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            byte[] address = eth == null ? null : eth.getHardwareAddress();
            if (address == null) {
                return "";
            }
            StringBuilder mac = new StringBuilder();
            for (byte b : address) {
                // A colon goes before every byte except the first. %02x prints a negative byte as
                // two hex digits, so (byte)0xC8 gives "c8".
                mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return mac.toString();
        } catch (SocketException e) {
            return "";
        }
    }
}
