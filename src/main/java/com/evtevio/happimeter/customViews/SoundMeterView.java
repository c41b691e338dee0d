/*
 * Draws a level meter as two concentric circles: a filled disc sized by amplitude and a stroked
 * ring sized by threshold. updateValues stores both values and schedules a redraw. onDraw reads
 * the values back and colours the disc green once amplitude reaches threshold.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

public class SoundMeterView extends View {

    private double amplitude;
    private Paint ampPaint;
    private Paint greenPaint;

    private double threshold;
    private Paint threshPaint;

    /**
     * These are pixel sizes computed once from dp. Half of MIN_WIDTH is the base radius, and
     * MAX_WIDTH scales amplitude and threshold into extra radius.
     */
    private int MIN_WIDTH;
    private int MAX_WIDTH;

    public SoundMeterView(Context context) {
        super(context);
        configure();
    }

    public SoundMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public SoundMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public SoundMeterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        ampPaint = new Paint();
        ampPaint.setStyle(Paint.Style.FILL);
        ampPaint.setColor(ContextCompat.getColor(getContext(), R.color.brand));

        greenPaint = new Paint();
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setColor(ContextCompat.getColor(getContext(), R.color.green));

        threshPaint = new Paint();
        threshPaint.setStyle(Paint.Style.STROKE);
        threshPaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));
        threshPaint.setStrokeWidth(HMUtils.dpToPx(2));

        MIN_WIDTH = (int) HMUtils.dpToPx(80);
        MAX_WIDTH = (int) HMUtils.dpToPx(150);
    }

    /**
     * postInvalidate lets this method be called from a non-UI thread. The redraw happens later on
     * the UI thread.
     */
    public void updateValues(double amplitude, double threshold) {
        this.amplitude = amplitude;
        this.threshold = threshold;

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // The radius is MIN_WIDTH/2 plus MAX_WIDTH times amplitude, floored at MIN_WIDTH/2 so a
        // negative amplitude never shrinks the disc. With 80 dp and 150 dp, an amplitude of 0.2
        // gives 40 + 30 = 70 dp.
        if (amplitude >= threshold) {
            canvas.drawCircle(w / 2, h / 2, Math.max((float)(MIN_WIDTH/2) + (float)(MAX_WIDTH*amplitude), MIN_WIDTH/2), greenPaint);
        } else {
            canvas.drawCircle(w / 2, h / 2, Math.max((float)(MIN_WIDTH/2) + (float)(MAX_WIDTH*amplitude), MIN_WIDTH/2), ampPaint);
        }
        // The ring uses the same formula without the floor, so the disc's edge meets the ring
        // exactly when amplitude equals threshold.
        canvas.drawCircle(w / 2, h / 2, (float)(MIN_WIDTH/2) + (float)(MAX_WIDTH*threshold), threshPaint);
    }
}
