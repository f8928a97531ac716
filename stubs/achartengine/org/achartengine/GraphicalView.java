/*
 * Stand-in for the AChartEngine charting library, which no registry serves: the chart view. A
 * line chart draws each series as a line with the area below it filled; a bar chart draws each
 * value as a bar of the renderer's bar width. The y axis runs from the renderer's minimum to the
 * largest value. Labels, legend, axes and points are not drawn.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    private final BarChart.Type mBarType;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
                  BarChart.Type barType) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mBarType = barType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRenderer.isApplyBackgroundColor()) {
            canvas.drawColor(mRenderer.getMarginsColor());
        }
        int[] margins = mRenderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float width = getWidth() - margins[1] - margins[3];
        float bottom = getHeight() - margins[2];
        double yMax = mRenderer.getYAxisMin();
        for (XYSeries series : mDataset.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                yMax = Math.max(yMax, series.getY(i));
            }
        }
        double yRange = yMax > mRenderer.getYAxisMin() ? yMax - mRenderer.getYAxisMin() : 1;
        float yScale = (float) ((bottom - top) / yRange);
        for (int s = 0; s < mDataset.getSeries().size(); s++) {
            XYSeries series = mDataset.getSeries().get(s);
            XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(s);
            int count = series.getItemCount();
            if (count == 0) {
                continue;
            }
            mPaint.setColor(seriesRenderer.getColor());
            if (mBarType != null) {
                float barWidth = mRenderer.getBarWidth();
                float gap = (float) (barWidth * mRenderer.getBarSpacing());
                mPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    // Bars go side by side from the left margin by index, each barWidth wide, not
                    // at their x values as AChartEngine places them.
                    float x = left + i * barWidth;
                    float y = bottom - (float) (series.getY(i) - mRenderer.getYAxisMin()) * yScale;
                    canvas.drawRect(x + gap / 2, y, x + barWidth - gap / 2, bottom, mPaint);
                }
            } else {
                // Points are spaced evenly by index and the series' x values are never read,
                // unlike AChartEngine, which places each point by its x value; a single point sits
                // at the left margin.
                float xStep = count > 1 ? width / (count - 1) : 0;
                Path line = new Path();
                for (int i = 0; i < count; i++) {
                    float x = left + i * xStep;
                    float y = bottom - (float) (series.getY(i) - mRenderer.getYAxisMin()) * yScale;
                    if (i == 0) {
                        line.moveTo(x, y);
                    } else {
                        line.lineTo(x, y);
                    }
                }
                if (seriesRenderer.isFillBelowLine()) {
                    Path area = new Path(line);
                    area.lineTo(left + (count - 1) * xStep, bottom);
                    area.lineTo(left, bottom);
                    area.close();
                    mPaint.setColor(seriesRenderer.getFillBelowLineColor());
                    mPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(area, mPaint);
                    mPaint.setColor(seriesRenderer.getColor());
                }
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
                canvas.drawPath(line, mPaint);
            }
        }
    }
}
