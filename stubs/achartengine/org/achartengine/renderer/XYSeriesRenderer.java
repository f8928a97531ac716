/*
 * Stand-in for the AChartEngine charting library, which no registry serves: how one series is
 * drawn. Legend items, points and value labels are not drawn, so their settings are taken and
 * left unused.
 */
package org.achartengine.renderer;

public class XYSeriesRenderer {

    private int mColor;
    private float mLineWidth = 1;
    private boolean mFillBelowLine;
    private int mFillBelowLineColor;

    public void setShowLegendItem(boolean showLegend) {
    }

    public void setFillPoints(boolean fill) {
    }

    public void setDisplayChartValues(boolean display) {
    }

    public void setDisplayChartValuesDistance(int distance) {
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public boolean isFillBelowLine() {
        return mFillBelowLine;
    }

    public void setFillBelowLine(boolean fill) {
        mFillBelowLine = fill;
    }

    public int getFillBelowLineColor() {
        return mFillBelowLineColor;
    }

    public void setFillBelowLineColor(int color) {
        mFillBelowLineColor = color;
    }
}
