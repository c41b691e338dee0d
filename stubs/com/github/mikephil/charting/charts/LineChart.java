/* Replacement for the unserved library MPAndroidChart (com.github.mikephil.charting): a line chart view that draws each data set as a plain line. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Class : LineChart
 * <p>
 * Description : Keeps the LineData it is given and draws each data set as a line in the set's
 * colour. x runs from the lowest to the highest x of all sets; y runs from the left axis minimum
 * to its maximum where those were set, otherwise from the data's lowest to highest y. Axes,
 * labels, legend and description are kept as settings and not drawn.
 */
public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private LineData data;
    private boolean touchEnabled = true;

    public LineChart(Context context) {
        super(context);
        configure();
    }

    private void configure() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Drops the data and redraws empty.
     */
    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }

        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getEntries()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        if (axisLeft.hasAxisMinimum()) {
            minY = axisLeft.getAxisMinimum();
        }
        if (axisLeft.hasAxisMaximum()) {
            maxY = axisLeft.getAxisMaximum();
        }
        float rangeX = maxX > minX ? maxX - minX : 1f;
        float rangeY = maxY > minY ? maxY - minY : 1f;

        float inset = linePaint.getStrokeWidth();
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float width = getWidth() - getPaddingRight() - inset - left;
        float height = getHeight() - getPaddingBottom() - inset - top;

        for (LineDataSet set : data.getDataSets()) {
            path.reset();
            boolean first = true;
            for (Entry entry : set.getEntries()) {
                float x = left + (entry.getX() - minX) / rangeX * width;
                float y = top + height - (entry.getY() - minY) / rangeY * height;
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(set.getColor());
            canvas.drawPath(path, linePaint);
        }
    }
}
