package com.seltevo.qosapplication.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces of the font assets, each made once per name.
 */
public class FontCache {

    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * The Typeface of the asset of that name, or null when there is none.
     */
    public static synchronized Typeface get(String assetName, Context context) {
        Typeface typeface = fontCache.get(assetName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(assetName, typeface);
        }
        return typeface;
    }
}
