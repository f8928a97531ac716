/*
 * Draws a speed gauge in this order: a translucent oval, a gradient pie wedge that starts at 150°
 * and sweeps arcAngle degrees, the dial bitmap, and then the speed number with its unit, or a
 * connecting message. Callers pass each reading to calculateAngleOfDeviation. It picks one of
 * eight 30° bands, maps the speed linearly inside that band, stores the result in static fields
 * that every instance shares, and starts ArcAngleAnimation. That animation moves arcAngle from its
 * current value toward the new angle, and onDraw reads arcAngle. drawMeter swaps the dial bitmap
 * to match the unit. Text positions are worked out on the first draw that needs them and are then
 * kept.
 */
package com.seltevo.qosapplication.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.seltevo.qosapplication.R;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.util.CommonUtil;
import com.seltevo.qosapplication.util.FontCache;

public class SpeedometerView extends View {
    /**
     * Always this view; the animation and calculateAngleOfDeviation use it to start animations and
     * to request layout.
     */
    SpeedometerView speedo_obj;
    Bitmap needle = null;
    Bitmap speedo_meter = null;
    Paint paint_needle;
    Paint paint_arc;
    Paint paintOval;
    Context context;

    private int width;
    private int height;

    /**
     * Sweep of the wedge in degrees, measured from its 150° start; after an animation ends it
     * equals angle_of_deviation minus MIN_ANGLE.
     */
    private float arcAngle = 0f; // angle of the progress bar
    /**
     * Start of the scale; eight bands of 30° reach MIN_ANGLE + 240 = 478.5.
     */
    private static final float MIN_ANGLE = 238.5f;
    private static final float MAX_ANGLE = 121.5f;
    /**
     * Appears in both the numerator and the denominator of the angle formula, so it cancels and
     * each band maps linearly onto its 30°.
     */
    private static final int FIXED_COUNT_UNIT = 5;
    /**
     * These statics are written by every call to calculateAngleOfDeviation, so all gauges in the
     * process share the band limits, the displayed speed and the angle.
     */
    public static float minAngle = MIN_ANGLE;
    public static float maxAngle = MAX_ANGLE;
    public static double minValue = 0;
    public static double maxValue = 100;
    Paint paint_text;
    public static double displayedSpeed = 0;
    public static float angle_of_deviation = MIN_ANGLE;
    private ArcAngleAnimation animation;
    String speedValue;
    int speedUnit;
    /**
     * A value of 0 means "not measured yet"; once set, these positions stay fixed for the life of
     * the view.
     */
    private float topOfSpeedUnit = 0;
    private float topOfSpeed = 0;
    private float leftOfSpeed = 0;

    /**
     * True only while the last reading was exactly 0, which switches onDraw to the connecting
     * message.
     */
    private boolean isConnecting = false;

    public SpeedometerView(Context context) {
        super(context);
        initializeView(context);
    }

    public SpeedometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public SpeedometerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView(context);
    }

    private void initializeView(Context context) {
        this.context = context;
        speedo_obj = this;

        // Both bitmap fields are still null when this runs from a constructor.
        releaseImageResources();
        speedo_meter = getImage(R.drawable.meter_kbs);
        // The size of the kB/s dial becomes the desired size in onMeasure and is not changed later
        // by drawMeter.
        width = speedo_meter.getWidth();
        height = speedo_meter.getHeight();
        needle = getImage(R.drawable.pliers);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        paint_needle = new Paint();
        paint_needle.setTextAlign(Paint.Align.CENTER);
        paint_needle.setAntiAlias(true);
        // The unit label and connecting text use 16 sp; the speed number below uses 38 sp.
        paint_needle.setTextSize(spToPixels(context, 16));

        paint_needle.setTypeface(FontCache.get("MuseoSans_0.otf", context));
        paint_needle.setColor(ContextCompat.getColor(context, R.color.colorSpeedUnit));

        paint_text = new Paint();
        paint_text.setTextAlign(Paint.Align.CENTER);
        paint_text.setColor(ContextCompat.getColor(context, R.color.colorBlue));
        paint_text.setAntiAlias(true);
        paint_text.setStyle(Paint.Style.FILL_AND_STROKE);
        paint_text.setTextSize(spToPixels(context, 38));
        paint_text.setTypeface(FontCache.get("MuseoSans_0.otf", context));

        paintOval = new Paint();
        paintOval.setAntiAlias(true);
        paintOval.setStyle(Paint.Style.FILL);
        paintOval.setColor(ContextCompat.getColor(context, R.color.transparent_background));

        paint_arc = new Paint();
        paint_arc.setAntiAlias(true);
        animation = new ArcAngleAnimation();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: with a 600 px dial, AT_MOST 500 gives 500, EXACTLY 700 gives 700, and
        // UNSPECIFIED gives 600.
        int desiredWidth = width;
        int desiredHeight = height;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMeasure;
        int heightMeasure;
        if (widthMode == MeasureSpec.EXACTLY) {//Must be this size
            widthMeasure = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {//Can't be bigger than...
            widthMeasure = Math.min(desiredWidth, widthSize);
        } else {//Be whatever you want
            widthMeasure = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            heightMeasure = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightMeasure = Math.min(desiredHeight, heightSize);
        } else {
            heightMeasure = desiredHeight;
        }
        setMeasuredDimension(widthMeasure, heightMeasure);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // This holds whenever the angle came from calculateAngleOfDeviation, which clamps it to at
        // least MIN_ANGLE.
        if (angle_of_deviation - MIN_ANGLE >= 0) {
            // Inset by 2 px on each side. On a 500x400 canvas this gives the oval (2, 2, 498,
            // 398).
            RectF oval = myOval(canvas.getWidth() - 4,
                    canvas.getHeight() - 4, canvas.getWidth() / 2,
                    canvas.getHeight() / 2);
            canvas.drawOval(oval, paintOval);
            int startColor = ContextCompat.getColor(context, R.color.startColor);
            int endColor = ContextCompat.getColor(context, R.color.endColor);
            // The gradient is rebuilt on every draw, so it follows the canvas centre after a size
            // change.
            SweepGradient sweepGradient = new SweepGradient(canvas.getWidth() / 2, canvas.getHeight() / 2, startColor, endColor);
            paint_arc.setShader(sweepGradient);
            if (arcAngle > 0) {
                // useCenter is true, so the sweep is filled as a pie wedge from the centre rather
                // than drawn as a thin band.
                canvas.drawArc(oval, 150, arcAngle, true, paint_arc);
            }
        }
        // The dial is centred horizontally and drawn at the top, so it covers the oval and the
        // wedge.
        canvas.drawBitmap(speedo_meter, (canvas.getWidth() / 2) - (speedo_meter.getWidth() / 2), 0,null);

        if (isConnecting) {
            Rect bounds = new Rect();
            // Measured on the digit "0" in the large paint, so the message sits on the same line
            // the unit label would use.
            paint_text.getTextBounds("0", 0, 1, bounds);
            int height = bounds.height();
            String speedUnitValue = context.getResources().getString(R.string.connecting_to_server);
            Rect speedUnitBound = new Rect();
            paint_needle.getTextBounds(speedUnitValue, 0, speedUnitValue.length(), speedUnitBound);
            if (topOfSpeedUnit == 0) {
                // Example: a dial 400 px high and a digit 40 px high give 40 + 300 = 340.
                topOfSpeedUnit = height + (speedo_meter.getHeight() * 3 / 4);
            }
            canvas.drawText(speedUnitValue, speedo_meter.getWidth() / 2, topOfSpeedUnit, paint_needle);
        }

        // Zero, -1 and -100 all fail this test, so no number is drawn for them.
        if (displayedSpeed > 0) {
            String speedUnitValue;
            if (speedUnit == 0) {
                speedUnitValue = "Mbps";
            } else {
                speedUnitValue = "kB/s";
            }

            speedValue = CommonUtil.formatSpeed(displayedSpeed, speedUnit);

            Rect bounds = new Rect();
            paint_text.getTextBounds(speedValue, 0, speedValue.length(), bounds);
            int height = bounds.height();
            if (topOfSpeed == 0) {
                // Integer division. Example: a dial 400 px high and text 48 px high give 300 + 8 =
                // 308.
                topOfSpeed = (speedo_meter.getHeight() * 3 / 4) + (height / 6);
            }
            if (leftOfSpeed == 0) {
                leftOfSpeed = speedo_meter.getWidth() / 2;
            }
            canvas.drawText(speedValue, leftOfSpeed,
                    topOfSpeed, paint_text);
            Rect speedUnitBound = new Rect();
            paint_needle.getTextBounds(speedUnitValue, 0, speedUnitValue.length(), speedUnitBound);
            // This cache is shared with the connecting branch, so whichever branch draws first
            // fixes the unit line.
            if (topOfSpeedUnit == 0) {
                topOfSpeedUnit = height + (speedo_meter.getHeight() * 3 / 4);
            }
            canvas.drawText(speedUnitValue, (speedo_meter.getWidth() / 2), topOfSpeedUnit, paint_needle);
        }
    }

    /**
     * Builds a rectangle of the given size centred on the given point.
     */
    public RectF myOval(float myWidth, float myHeight, float vCenterWidth,
                        float vCenterHeight) {

        float left, top, right, bottom;
        left = vCenterWidth - (myWidth / 2);
        top = vCenterHeight - (myHeight / 2);
        right = vCenterWidth + (myWidth / 2);
        bottom = vCenterHeight + (myHeight / 2);
        return new RectF(left, top, right, bottom);
    }

    /**
     * Picks the band holding the value and maps it linearly into that band's 30°. A value outside
     * every band keeps the previous band's limits, and its angle is held within the scale. 0 shows the connecting text, -1 clears the
     * animation, and -100 resets the needle and redraws.
     */
    public void calculateAngleOfDeviation(double speed, int speedUnit) {
        // Kept so onDraw chooses the unit label and the format that match this reading.
        this.speedUnit = speedUnit;
        // find min, max, min value, max value
        if (speedUnit == 0) {
            // Unit 0 uses the breakpoints 125, 625, 1250, 2500, 3750, 6250, 8750 and 12500, each
            // band taking 30°.
            if (speed >= 0 && speed <= 125) {
                minValue = 0;
                minAngle = MIN_ANGLE;
                maxAngle = minAngle + 30.0f;
                maxValue = 125;
            } else if (speed > 125 && speed <= 625) {
                minValue = 125;
                minAngle = 268.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 625;
            } else if (speed > 625 && speed <= 1250) {
                minValue = 625;
                minAngle = 298.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 1250;
            } else if (speed > 1250 && speed <= 2500) {
                minValue = 1250;
                minAngle = 328.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 2500;
            } else if (speed > 2500 && speed <= 3750) {
                minValue = 2500;
                minAngle = 358.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 3750;
            } else if (speed > 3750 && speed <= 6250) {
                minValue = 3750;
                minAngle = 388.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 6250;
            } else if (speed > 6250 && speed <= 8750) {
                minValue = 6250;
                minAngle = 418.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 8750;
            } else if (speed > 8750 && speed <= 12500) {
                minValue = 8750;
                minAngle = 448.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 12500;
            }
        } else {
            // Any other unit uses the breakpoints 100, 500, 1000, 2000, 3000, 5000, 7000 and
            // 10000.
            if (speed >= 0 && speed <= 100) {
                minValue = 0;
                minAngle = MIN_ANGLE;
                maxAngle = minAngle + 30.0f;
                maxValue = 100;
            } else if (speed > 100 && speed <= 500) {
                minValue = 100;
                minAngle = 268.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 500;
            } else if (speed > 500 && speed <= 1000) {
                minValue = 500;
                minAngle = 298.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 1000;
            } else if (speed > 1000 && speed <= 2000) {
                minValue = 1000;
                minAngle = 328.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 2000;
            } else if (speed > 2000 && speed <= 3000) {
                minValue = 2000;
                minAngle = 358.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 3000;
            } else if (speed > 3000 && speed <= 5000) {
                minValue = 3000;
                minAngle = 388.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 5000;
            } else if (speed > 5000 && speed <= 7000) {
                minValue = 5000;
                minAngle = 418.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 7000;
            } else if (speed > 7000 && speed <= 10000) {
                minValue = 7000;
                minAngle = 448.5f;
                maxAngle = minAngle + 30.0f;
                maxValue = 10000;
            }
        }
        // Only the static copy is scaled below.
        SpeedometerView.displayedSpeed = speed;

        // Set before the sentinel checks, so -1 and -100 also clear the connecting message.
        isConnecting = speed == 0;

        if (speed == 0 || speed == -1 || speed == -100) {
            angle_of_deviation = MIN_ANGLE;
        } else {
            if (speedUnit == 0) {
                // the displayed value is scaled, the angle uses the raw value
                SpeedometerView.displayedSpeed *= Constants.KILOBYTE_TO_MEGABIT;
            }
            // Reduces to minAngle + 30 × (speed − minValue) / (maxValue − minValue). Example: unit
            // 0 and 300 fall in 125..625, giving 268.5 + 30 × 175/500 = 279.0°.
            angle_of_deviation = minAngle + ((maxAngle - minAngle) / FIXED_COUNT_UNIT)
                    * (float) (speed - minValue) / (float) ((maxValue - minValue) / FIXED_COUNT_UNIT);
            // A value outside every band stops at the ends of the 240° scale.
            angle_of_deviation = Math.max(MIN_ANGLE, Math.min(angle_of_deviation, MIN_ANGLE + 240f));
        }
        // For -1 the wedge keeps its current sweep, because arcAngle is not changed here.
        if (speed != -1) {
            // setParams takes the current arcAngle as the start, so a new reading animates from
            // wherever the wedge is now.
            animation.setParams(angle_of_deviation, speed);
            speedo_obj.startAnimation(animation);
        } else {
            speedo_obj.clearAnimation();
        }

        // Forces a redraw so the cleared number and the reset wedge appear at once.
        if (speed == -100) {
            speedo_obj.invalidate();
        }
    }

    /**
     * Each call decodes a new bitmap from the resource.
     */
    public Bitmap getImage(int picID) {
        return BitmapFactory.decodeResource(getResources(), picID);
    }

    /**
     * Only clears the two bitmap references; it does not recycle the bitmaps.
     */
    public void releaseImageResources() {
        if (speedo_meter != null) {
            speedo_meter = null;
        }
        if (needle != null) {
            needle = null;
        }
    }

    /**
     * Example: 16 sp at a scaledDensity of 3.0 gives 48 px.
     */
    public static float spToPixels(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scale;
    }

    /**
     * This is the kB/s dial's width from construction, even after drawMeter has loaded the other
     * dial.
     */
    public int getWidthView() {
        return width;
    }

    /**
     * Unit 0 selects the meter drawable and any other unit selects meter_kbs; the measured size
     * stays that of meter_kbs.
     */
    public void drawMeter(int speedUnit) {
        this.speedUnit = speedUnit;
        if (this.speedUnit == 0) {
            speedo_meter = getImage(R.drawable.meter);
        } else {
            speedo_meter = getImage(R.drawable.meter_kbs);
        }
        invalidate();
    }

    /**
     * Animates arcAngle, the wedge's sweep, from its value at setParams time to the target sweep.
     */
    private class ArcAngleAnimation extends Animation {
        private float oldAngle;
        private float newAngle;

        public void setParams(float angle, double speed) {
            this.oldAngle = arcAngle;
            // Converts the absolute needle angle into a sweep from the wedge start, which runs
            // from 0 to 240.
            this.newAngle = angle - MIN_ANGLE;
            // Keeps the final sweep once the animation ends, instead of reverting to the start.
            setFillAfter(true);
            setDuration(250);
            // The sweep is compared with 238.5, so the slower 500 ms return applies only when the
            // wedge is almost full and the new reading is 0; every other call resets the duration
            // to 250 ms.
            if (oldAngle > MIN_ANGLE && speed == 0) {
                setDuration(500);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear blend. Example: old 40, new 100 and time 0.5 give 70.
            float angleInter = oldAngle + ((newAngle - oldAngle) * interpolatedTime);
            arcAngle = angleInter;
            speedo_obj.requestLayout();
        }
    }

}
