/*
 * Gives a button its typeface from the custom FontPlus attribute, or from the bundled
 * MuseoSans_0.otf when the attribute is absent or no styled array is returned. It passes the
 * android:textStyle value from the XML along, so bold or italic in the layout still applies on top
 * of the loaded font.
 */
package com.seltevo.qosapplication.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.util.FontCache;

public class ButtonPlus extends AppCompatButton {

    /**
     * A button built in code keeps the default typeface, because only the XML constructor loads a
     * font.
     */
    public ButtonPlus(Context context) {
        super(context);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read straight from the raw attribute set, with NORMAL as the value when the layout gives
        // no textStyle.
        int typefaceType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FontPlus);

        if (typedArray != null) {
            String customFont = typedArray.getString(0);
            if (customFont != null) {
                Typeface typeface = FontCache.get(customFont, context);
                // If the font cannot be loaded, the button keeps its default typeface and no
                // fallback is tried.
                if (typeface != null) {
                    setTypeface(typeface, typefaceType);
                }
            } else {
                Typeface typeface = FontCache.get("MuseoSans_0.otf", context);
                if (typeface != null) {
                    setTypeface(typeface, typefaceType);
                }
            }
            // Recycled only on the path that obtained the array, which returns it to the
            // framework's pool.
            typedArray.recycle();
        } else {
            Typeface typeface = FontCache.get("MuseoSans_0.otf", context);
            if (typeface != null) {
                setTypeface(typeface, typefaceType);
            }
        }
    }

}
