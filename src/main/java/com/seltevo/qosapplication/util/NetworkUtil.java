/*
 * Static helpers that read the device's IP address, the kind of active connection, the mobile
 * network generation, the Wi-Fi name and the serving cell's identifiers from Android system
 * services. Each call reads afresh and keeps no state; on a permission error these return empty
 * strings, zeros or false.
 */
package com.seltevo.qosapplication.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.seltevo.qosapplication.constants.Constants;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's addresses and the state of its networks.
 */
public class NetworkUtil {

    /**
     * The first non-loopback address of the device's interfaces, IPv4 or IPv6 as asked; "" when
     * there is none.
     */
    public static String getInternalIp(boolean useIPv4) {
        try {
            // Interfaces and addresses are walked in the order the system lists them, so with
            // several networks up the result is whichever comes first, which need not be the
            // active one.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The instanceof result must equal useIPv4, so true keeps only IPv4 addresses
                    // and false keeps only IPv6 ones.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        // IPv6 text can carry a zone after '%'; for example, "fe80::1%wlan0"
                        // becomes "fe80::1".
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network gives null, which the three checks
        // below read as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only the active network is checked, so at most one of the Wi-Fi and mobile checks
        // returns true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The name of the mobile network's type: "LTE" for 4G, else the generation.
     */
    public static String getNetwork(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Stays UNKNOWN if reading the type is refused, so a missing phone-state permission yields
        // "".
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        try {
            type = tm.getNetworkType();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return Constants.LTE;
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "";
            // Every type not listed above, including ones added in later platform releases, is
            // reported as "3G".
            default:
                return "3G";
        }
    }

    /**
     * The SSID of the connected Wi-Fi, without its quotes.
     */
    public static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        // The platform wraps a readable SSID in double quotes, so "\"Office\"" becomes Office;
        // every quote in the name is removed, not only the outer pair.
        return info.getSSID().replace("\"", "");
    }

    /**
     * cid, lac, mcc and mnc of the serving cell, in that order; 0 where one is not known.
     */
    public static int[] getCidLacMccMnc(Context context) {
        // Starts as four zeros, so an early return or an unknown value reads as 0.
        int[] values = new int[4];
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return values;
        }
        try {
            CellLocation location = tm.getCellLocation();
            // Only a GSM-style cell location fills cid and lac; any other kind, or null, leaves
            // them at 0.
            if (location instanceof GsmCellLocation) {
                values[0] = ((GsmCellLocation) location).getCid();
                values[1] = ((GsmCellLocation) location).getLac();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        String operator = tm.getNetworkOperator();
        // The operator code is the 3-digit MCC followed by the MNC; for example, "12345" gives mcc
        // 123 and mnc 45, and a code of 3 characters or fewer leaves both at 0.
        if (operator != null && operator.length() > 3) {
            values[2] = Integer.parseInt(operator.substring(0, 3));
            values[3] = Integer.parseInt(operator.substring(3));
        }
        return values;
    }
}
