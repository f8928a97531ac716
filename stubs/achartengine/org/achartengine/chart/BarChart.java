/*
 * Stand-in for the AChartEngine charting library, which no registry serves: the bar chart's
 * type, which ChartFactory.getBarChartView takes.
 */
package org.achartengine.chart;

public class BarChart {

    public enum Type {
        STACKED
    }
}
