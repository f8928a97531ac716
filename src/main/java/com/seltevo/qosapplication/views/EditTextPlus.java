/*
 * Gives an edit field its typeface from the custom FontPlus attribute, or from the bundled
 * MuseoSans_0.otf when the attribute is absent or no styled array is returned. Unlike the button
 * and text view, it sets the font without passing on any textStyle from the layout.
 */
package com.seltevo.qosapplication.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.util.FontCache;

public class EditTextPlus extends AppCompatEditText {

    /**
     * A field built in code keeps the default typeface, because only the XML constructor loads a
     * font.
     */
    public EditTextPlus(Context context) {
        super(context);
    }

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FontPlus);

        if (typedArray != null) {
            String customFont = typedArray.getString(0);
            if (customFont != null) {
                Typeface typeface = FontCache.get(customFont, context);
                // If the font cannot be loaded, the field keeps its default typeface and no
                // fallback is tried.
                if (typeface != null) {
                    setTypeface(typeface);
                }
            } else {
                Typeface typeface = FontCache.get("MuseoSans_0.otf", context);
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }
            // Recycled only on the path that obtained the array, which returns it to the
            // framework's pool.
            typedArray.recycle();
        } else {
            Typeface typeface = FontCache.get("MuseoSans_0.otf", context);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }

}
