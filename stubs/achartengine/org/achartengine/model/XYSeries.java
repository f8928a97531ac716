/*
 * Stand-in for the AChartEngine charting library, which no registry serves: a series of x, y
 * values.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {

    private final List<double[]> mValues = new ArrayList<>();

    /**
     * The title is not drawn.
     */
    public XYSeries(String title) {
    }

    public synchronized void add(double x, double y) {
        mValues.add(new double[]{x, y});
    }

    public synchronized int getItemCount() {
        return mValues.size();
    }

    public synchronized double getY(int index) {
        return mValues.get(index)[1];
    }
}
