/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): the axis label formatter. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Class : IAxisValueFormatter
 * <p>
 * Description : Turns an axis value into its label text
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
