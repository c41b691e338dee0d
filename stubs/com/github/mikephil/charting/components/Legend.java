/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): the chart's legend. */
package com.github.mikephil.charting.components;

/**
 * Class : Legend
 * <p>
 * Description : Whether the chart's legend is shown
 */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
