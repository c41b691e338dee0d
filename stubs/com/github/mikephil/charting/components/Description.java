/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): the chart's description text. */
package com.github.mikephil.charting.components;

/**
 * Class : Description
 * <p>
 * Description : Whether the chart's description text is shown
 */
public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
