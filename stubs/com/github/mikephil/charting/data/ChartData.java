/*
 * Stand-in for MPAndroidChart's ChartData, written from the app's calls: the data sets of one kind
 * that a chart draws.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one kind that a chart draws.
 */
public abstract class ChartData {
    private final List<DataSet> dataSets = new ArrayList<DataSet>();

    /**
     * Adds a data set.
     *
     * @param dataSet the data set
     */
    public void addDataSet(DataSet dataSet) {
        dataSets.add(dataSet);
    }

    /**
     * Returns a data set.
     *
     * @param index its index
     * @return the data set, or null when there is none at that index
     */
    public DataSet getDataSetByIndex(int index) {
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
    public void setDrawValues(boolean enabled) {
        for (DataSet dataSet : dataSets) {
            dataSet.setDrawValues(enabled);
        }
    }
}
