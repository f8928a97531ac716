package com.seltevo.qosapplication.util;

import com.seltevo.qosapplication.constants.Constants;

import java.util.Locale;

/**
 * Speed conversions and formats shared by the screens and the auto test.
 */
public class CommonUtil {

    private static final int BITS_PER_BYTE = 8;

    /**
     * A speed in kilobytes per second to bits per second, as the test record holds it.
     */
    public static double convertKBToBit(double kiloBytes) {
        return kiloBytes * Constants.KILOBYTE_TO_BYTE * BITS_PER_BYTE;
    }

    /**
     * A speed in bits per second, as the test record holds it, back to kilobytes per second.
     */
    public static double convertBitToKb(double bits) {
        return bits / BITS_PER_BYTE / Constants.KILOBYTE_TO_BYTE;
    }

    /**
     * The number as it is shown: unit 0 (Mbps) with two decimals, unit 1 (kB/s) with one.
     */
    public static String formatSpeed(double speed, int unit) {
        return String.format(Locale.US, unit == Constants.SPEED_MB ? "%.2f" : "%.1f", speed);
    }
}
