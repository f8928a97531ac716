/*
 * Stand-in for the AChartEngine charting library, which no registry serves: how a chart is
 * drawn. Labels, legend, axes and points are not drawn and the chart takes no touch, so those
 * settings are taken and left unused.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    private double mYAxisMin;
    private double mBarSpacing;
    private float mBarWidth;
    private int mMarginsColor;
    private boolean mApplyBackgroundColor;
    private int[] mMargins = {20, 30, 10, 20};

    public void setPointSize(float size) {
    }

    public void setXLabels(int xLabels) {
    }

    public void setYLabels(int yLabels) {
    }

    public void setShowLabels(boolean xLabels, boolean yLabels) {
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
    }

    public void setShowLegend(boolean showLegend) {
    }

    public void setShowAxes(boolean showAxes) {
    }

    /**
     * No legend is drawn, so it takes no height.
     */
    public int getLegendHeight() {
        return 0;
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public double getYAxisMin() {
        return mYAxisMin;
    }

    public void setYAxisMin(double min) {
        mYAxisMin = min;
    }

    /**
     * The part of each bar's width left empty between bars.
     */
    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public boolean isApplyBackgroundColor() {
        return mApplyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        mApplyBackgroundColor = apply;
    }

    /**
     * Top, left, bottom and right, in pixels.
     */
    public int[] getMargins() {
        return mMargins;
    }

    public void setMargins(int[] margins) {
        mMargins = margins;
    }
}
