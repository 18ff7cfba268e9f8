/*
 * Stand-in for the chart data base of the MPAndroidChart library (obfuscated name data.i),
 * written from the app's calls: the data sets of one kind that a chart draws.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one kind that a chart draws.
 */
public abstract class i {
    private final List<d> dataSets = new ArrayList<d>();

    /**
     * Adds a data set.
     *
     * @param dataSet the data set
     */
    protected void addDataSet(d dataSet) {
        dataSets.add(dataSet);
    }

    /**
     * Returns a data set.
     *
     * @param index its index
     * @return the data set, or null when there is none at that index
     */
    public d a(int index) {
        if (index < 0 || index >= dataSets.size()) {
            return null;
        }
        return dataSets.get(index);
    }

    /**
     * Returns the number of data sets.
     *
     * @return the number
     */
    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * Sets for every data set whether its values are written beside the points.
     *
     * @param enabled true writes the values
     */
    public void a(boolean enabled) {
        for (d dataSet : dataSets) {
            dataSet.a(enabled);
        }
    }
}
