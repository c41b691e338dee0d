/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): a vertical axis. */
package com.github.mikephil.charting.components;

/**
 * Class : YAxis
 * <p>
 * Description : Settings of one of a chart's two vertical axes
 */
public class YAxis extends AxisBase {

    /**
     * Which side of the chart the axis is on.
     */
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency dependency;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }
}
