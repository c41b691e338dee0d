/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): the settings shared by both axes. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Class : AxisBase
 * <p>
 * Description : Settings of a chart axis. A minimum or maximum that was set fixes that end of the
 * axis; otherwise the chart takes it from the data.
 */
public abstract class AxisBase {

    private boolean enabled = true;
    private boolean drawLabels = true;
    private IAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean forceLabels;
    private boolean customMinimum;
    private boolean customMaximum;
    private float axisMinimum;
    private float axisMaximum;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * @param count number of labels
     * @param force true to place exactly that many labels, evenly from minimum to maximum
     */
    public void setLabelCount(int count, boolean force) {
        this.labelCount = count;
        this.forceLabels = force;
    }

    public void setAxisMinimum(float min) {
        this.customMinimum = true;
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.customMaximum = true;
        this.axisMaximum = max;
    }

    /**
     * @return true when a minimum was set
     */
    public boolean hasAxisMinimum() {
        return customMinimum;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    /**
     * @return true when a maximum was set
     */
    public boolean hasAxisMaximum() {
        return customMaximum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
