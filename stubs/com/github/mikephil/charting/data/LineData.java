/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): the lines shown by a line chart. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class : LineData
 * <p>
 * Description : The data sets of a line chart, in the order they were given
 */
public class LineData {

    private final List<LineDataSet> dataSets;
    private boolean drawValues = true;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /**
     * @return the first data set with the label, or null when there is none
     */
    public LineDataSet getDataSetByLabel(String label, boolean ignorecase) {
        for (LineDataSet dataSet : dataSets) {
            if (ignorecase ? label.equalsIgnoreCase(dataSet.getLabel()) : label.equals(dataSet.getLabel())) {
                return dataSet;
            }
        }
        return null;
    }

    /**
     * @return whether the data set was there; null removes nothing
     */
    public boolean removeDataSet(LineDataSet dataSet) {
        return dataSet != null && dataSets.remove(dataSet);
    }

    /**
     * @param enabled true to write each point's value beside it
     */
    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }
}
