/*
 * Gives a text view the same FontPlus font selection, with MuseoSans_0.otf as the fallback, and
 * keeps the layout's textStyle. It can also draw a small white triangle pointing up, centred at
 * the bottom edge. A non-null mPaintFooterIndicator is the on-flag for that triangle: setIndicator
 * turns it on and takes the view's current size, unIndicator turns it off, and onDraw draws the
 * triangle while the flag is set. When the window regains focus, an active indicator takes the
 * size again. A view built from a context alone gets no custom font.
 */
package com.seltevo.qosapplication.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.util.FontCache;
import com.seltevo.qosapplication.util.LayoutUtil;

public class TextViewPlus extends AppCompatTextView {
    private Path mPath = new Path();
    private Paint mPaintFooterIndicator;
    private int height = 0;
    private int halfWidth = 0;
    private float heightMinusLine = 0;
    /**
     * Height of the triangle, from its tip down to its base line.
     */
    private final float defaultFooterIndicatorHeight = LayoutUtil.convertDpToPixel(5);

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public TextViewPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context, attrs);
    }


    private void applyFont(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.FontPlus);
        // Read straight from the raw attribute set, with NORMAL as the value when the layout gives
        // no textStyle.
        int typefaceType = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);
        if (typedArray != null) {
            String customFont = typedArray.getString(0);
            if (customFont != null) {
                Typeface typeface = FontCache.get(customFont, context);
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

    /**
     * Takes the size at call time; called before layout, the height and width are 0 and the
     * triangle sits at the top left.
     */
    public void setIndicator() {
        mPaintFooterIndicator = new Paint();
        mPaintFooterIndicator.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintFooterIndicator.setColor(Color.WHITE);
        height = getHeight();
        halfWidth = getWidth() / 2;
        heightMinusLine = height - LayoutUtil.convertDpToPixel(0);
        invalidate();
    }

    public void unIndicator() {
        // Clearing the paint is what stops onDraw from drawing the triangle.
        mPaintFooterIndicator = null;
        invalidate();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only an indicator that is already on is rebuilt, so the triangle follows any size change
        // that happened while focus was away.
        if (hasWindowFocus) {
            if (mPaintFooterIndicator != null) {
                mPaintFooterIndicator = null;
                setIndicator();
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn first, so the triangle is painted on top of it.
        super.onDraw(canvas);

        if (mPaintFooterIndicator != null) {
            mPath.reset();
            // Tip at the centre, one indicator height above the base line; the next two points are
            // base corners 5 dp to each side, so the triangle is 10 dp wide and 5 dp tall.
            mPath.moveTo(halfWidth, heightMinusLine - defaultFooterIndicatorHeight);
            mPath.lineTo(halfWidth + LayoutUtil.convertDpToPixel(5), heightMinusLine);
            mPath.lineTo(halfWidth - LayoutUtil.convertDpToPixel(5), heightMinusLine);
            mPath.close();
            canvas.drawPath(mPath, mPaintFooterIndicator);
        }
    }
}
