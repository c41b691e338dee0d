/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): the horizontal axis. */
package com.github.mikephil.charting.components;

/**
 * Class : XAxis
 * <p>
 * Description : Settings of a chart's horizontal axis
 */
public class XAxis extends AxisBase {

    /**
     * Where the axis is placed.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
