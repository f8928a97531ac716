/*
 * Stand-in for the AChartEngine charting library, which no registry serves: the series of one
 * chart.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

    private final List<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public List<XYSeries> getSeries() {
        return mSeries;
    }
}
