package com.seltevo.qosapplication.util;

import android.content.res.Resources;

/**
 * Sizes in pixels, from the system's display metrics.
 */
public class LayoutUtil {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
