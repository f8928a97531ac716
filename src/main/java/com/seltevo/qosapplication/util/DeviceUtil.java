package com.seltevo.qosapplication.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The device's identity for the test record.
 */
public class DeviceUtil {

    /**
     * The IMEI, or "" without the phone-state permission or a value.
     */
    public static String getIMEI(Context context) {
        try {
            String imei = getTelephonyManager(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The subscriber's IMSI, or "" without the phone-state permission or a value.
     */
    public static String getIMSI(Context context) {
        try {
            String imsi = getTelephonyManager(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
