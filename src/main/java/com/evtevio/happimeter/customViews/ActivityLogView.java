/*
 * Draws a week of activity logs as a grid of 24 hour columns and seven day rows under a 20dp strip
 * of hour labels. Each run of logs that share an id on one day is shown as a coloured pill
 * carrying its icon. setLogs stores the list and requests a redraw; onDraw walks the list once,
 * groups neighbouring entries and calls drawRect for each finished group. startLoading and
 * stopLoading run a looping thread whose runnable advances a percentage and posts redraws, and
 * onDraw turns that value into a highlight sweeping along the grid lines. The bottom row is the
 * first log's day and each row above is one day earlier.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.StatisticActivityLogModel;
import com.evtevio.core.utils.ActivityUtils;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.LoopingThread;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityLogView extends View {

    /**
     * Read in list order. The first entry's date fixes the bottom row, and neighbouring entries
     * with the same id on the same day merge into one pill.
     */
    private List<StatisticActivityLogModel> logs;
    private Paint linePaint;
    private Paint bitmapPaint;
    private Paint textPaint;
    private Paint boldPaint;
    private Paint buletPaint;
    private boolean isLoading;

    /**
     * Shared by all instances and loaded from resources only once. It is indexed by
     * Calendar.DAY_OF_WEEK minus one, so index 0 belongs to Sunday.
     */
    private static String []dayOfWeek;
    private Paint loadingPaint;
    private float loadingWidth;
    /**
     * Progress of the loading sweep, as a percentage of the view's width or height.
     * loadingRunnable advances it and resets it to 0 once the highlight has fully passed the end.
     */
    private float loading;
    private LoopingThread loadingThread;
    /**
     * Measured once from the act_1 bitmap in configure and used as the source for every icon
     * drawn, so each icon is scaled as if it had that bitmap's size.
     */
    private Rect iconBitmapSrc;

    public ActivityLogView(Context context) {
        super(context);
        configure();
    }

    public ActivityLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public ActivityLogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public ActivityLogView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){
        if (dayOfWeek == null){
            dayOfWeek = getResources().getStringArray(R.array.days_abrev);
        }
        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.background_dark));
        linePaint.setStrokeWidth(HMUtils.dpToPx(1));
        bitmapPaint = new Paint();
        bitmapPaint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.brand), PorterDuff.Mode.SRC_IN));
        textPaint = new Paint();
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));
        textPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_regular)));
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_micro));
        boldPaint = new Paint();
        boldPaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));
        boldPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_bold)));
        boldPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_micro));
        loadingPaint = new Paint();
        loadingPaint.setColor(ContextCompat.getColor(getContext(), R.color.brand));
        loadingPaint.setStrokeWidth(linePaint.getStrokeWidth());
        loadingWidth = HMUtils.dpToPx(30);
        buletPaint = new Paint();
        buletPaint.setColor(ContextCompat.getColor(getContext(), R.color.brandDark));

        Bitmap sample = ActivityUtils.getBitmap(getContext(), "act_1");
        iconBitmapSrc = new Rect(0, 0, sample.getWidth(), sample.getHeight());
    }

    public void startLoading(){
        // The isLoading guard keeps repeated calls from starting a second thread on top of the
        // first.
        if (isLoading){
            return;
        }
        loading = 0;
        loadingThread = new LoopingThread(60, loadingRunnable);
        loadingThread.start();
        isLoading = true;
    }

    public void stopLoading(){
        if (!isLoading){
            return;
        }
        loadingThread.kill();
        loadingThread = null;
        isLoading = false;
    }

    /**
     * The reset threshold adds the highlight length as a percentage of the height, so the tail
     * leaves the grid before the sweep restarts: a 600px height with a 90px loadingWidth resets at
     * 115. postInvalidate can be called from any thread, unlike invalidate.
     */
    private Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
           loading += 3;

           if (loading >= 100 + (loadingWidth * 100 / getHeight())){
               loading = 0;
           }

           postInvalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rows share the height left below the label strip, and columns split the width into 24
        // hours, both rounded down: a 720px view with a 60px strip gives rows of 94px.
        int yOff = (int) HMUtils.dpToPx(20);
        int daySizeY = (getHeight() - yOff) / 7;
        int daySizeX = getWidth() / 24;
        Rect bounds = new Rect();

        // Only 6h, 12h and 18h get a label and a vertical line. Each label is centred on its line,
        // with its baseline at the text height so it fits in the strip.
        for (int i = 6; i < 24; i += 6){
            String hour = i + "h";
            textPaint.getTextBounds(hour, 0, hour.length(), bounds);
            canvas.drawText(hour, (i * daySizeX)-(bounds.width() / 2), bounds.height(), textPaint);
            canvas.drawLine(i * daySizeX, yOff, i * daySizeX, getHeight(), linePaint);
            //Draw Lines
            if (isLoading) {
                // The highlight is a loadingWidth-long segment ending at the current percentage of
                // the height, clamped so it never starts above the label strip.
                canvas.drawLine(i * daySizeX, Math.max(yOff, yOff + getHeight() * loading / 100 - loadingWidth), i * daySizeX, yOff + getHeight() * loading / 100, loadingPaint);
            }
        }

        // Separators are drawn only between the seven rows, six lines in all. Here the loading
        // segment runs along the width instead.
        for (int i = 1; i < 7; i++){
            canvas.drawLine(0, (i * daySizeY) + yOff, getWidth(), (i * daySizeY) + yOff, linePaint);
            if (isLoading) {
                canvas.drawLine(getWidth() * loading / 100 - loadingWidth, (i * daySizeY) + yOff, getWidth() * loading / 100, (i * daySizeY) + yOff, loadingPaint);
            }
        }

        // With no logs the method returns after the grid, so the day labels, which need startDay
        // from the first log, are not drawn either.
        if (logs == null || logs.size() == 0){
            return;
        }

        float left = 0;
        float top =  0;
        float right = 0;
        String icon = null;
        long lastID = -1;
        // Flips between 1 and -1 after each pill is drawn, so drawRect gives neighbouring pills
        // different shades.
        int color = 1;
        // The pill is 6dp shorter than a row and the icon 8dp shorter than the pill, which leaves
        // a margin around each.
        float height =  daySizeY - HMUtils.dpToPx(6);
        float bitmapSize = height - HMUtils.dpToPx(8);
        Date dayZero = null;
        Date startDay = null;

        for (int i = 0; i < logs.size(); i++){
            if (i == 0) {
                dayZero = logs.get(i).date;
                startDay =  dayZero;
            }
            Date current = logs.get(i).date;


            // A new day ends the current run even when the id repeats; dayZero holds the date of
            // the run's first entry.
            if (DateUtils.dayDifference(dayZero, current) > 0){
                lastID = -1;
                icon = null;
            }

            // At the start of a run the previous run, if any, is drawn first. The new run then
            // begins at this entry's hour, with a minimum width of one pill height.
            if (lastID == -1){
                dayZero = logs.get(i).date;

                //Draw last sequence
                if (i != 0){
                    drawRect(canvas, left, top, Math.max(right, left + height), height, bitmapSize, color, logs.get(i - 1).icon);
                    color = color * -1;
                }
                left = (logs.get(i).hour() * daySizeX);
                // A log that is d days from startDay lands in row 6 - d, centred vertically;
                // startDay itself is the bottom row.
                top = yOff +  ((6 - DateUtils.dayDifference(startDay, logs.get(i).date)) * daySizeY) + (daySizeY / 2);
                right = (left + height);
                lastID = logs.get(i).id;
                icon = logs.get(i).icon;
            }else{
                if (logs.get(i).id == lastID){
                    // The same id extends the run to this entry's hour: entries at hours 8 and 10
                    // with 30px columns give a pill from 240 to 300.
                    right = (logs.get(i).hour() * daySizeX);
                }else{
                    //Draw Rect
                    drawRect(canvas, left, top, Math.max(right, left + height), height, bitmapSize, color, icon);
                    color = color * -1;

                    left = (logs.get(i).hour() * daySizeX);
                    top = yOff +  ((6 - DateUtils.dayDifference(startDay, logs.get(i).date)) * daySizeY) + (daySizeY / 2);
                    right = (left + height);
                    lastID = logs.get(i).id;
                    icon = logs.get(i).icon;
                }
            }
        }

        //Last one
        drawRect(canvas, left, top, Math.max(right, left + height), height, bitmapSize, color, icon);

        // The calendar starts at startDay and steps back one day per row, matching the rows used
        // for the pills.
        Calendar c = Calendar.getInstance();
        c.setTime(startDay);

        for (int i = 0; i < 7; i++){
            String day;
            Paint p;
            // Only the bottom row, startDay's, can read "Today". The calendar steps back one day
            // before each label above it.
            if (i == 0 && DateUtils.isToday(startDay)) {
                day = "Today";
                p = boldPaint;
            }else{
                if (i > 0) c.add(Calendar.DAY_OF_YEAR, -1);
                // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one gives the array index.
                day = dayOfWeek[c.get(Calendar.DAY_OF_WEEK) - 1];
                p = textPaint;
            }
            p.getTextBounds(day, 0, day.length(), bounds);
            // The weekday name sits 2dp above the middle of its row, and the month-day string sits
            // 2dp above the row's bottom edge.
            canvas.drawText(day, getPaddingLeft(), (6 - i) * daySizeY + yOff + (daySizeY / 2) - HMUtils.dpToPx(2), p);

            String date = DateUtils.monthDayString(c.getTime());
            p.getTextBounds(date, 0, date.length(), bounds);
            canvas.drawText(date, getPaddingLeft(), (7 - i) * daySizeY + yOff - HMUtils.dpToPx(2), p);
        }
    }

    /**
     * Draws one pill: a rounded rectangle centred vertically on top, with a corner radius of half
     * its height so both ends are round, then the icon 4dp in from the left edge. A color of 1
     * picks the brand colour and any other value brandDark. An icon name that yields no bitmap
     * leaves the pill bare.
     */
    private void drawRect(Canvas canvas, float left, float top, float right, float height, float bitmapSize, int color, String icon){
        if (color == 1){
            buletPaint.setColor(ContextCompat.getColor(getContext(), R.color.brand));
        }else{
            buletPaint.setColor(ContextCompat.getColor(getContext(), R.color.brandDark));
        }
        RectF rect = new RectF(left, top - (height / 2), right, top + (height / 2));
        canvas.drawRoundRect(rect, height / 2, height / 2, buletPaint);

        Bitmap drawBitmap = ActivityUtils.getBitmap(getContext(), icon);
        if (drawBitmap != null){
            rect = new RectF(left + HMUtils.dpToPx(4), top - (bitmapSize / 2), left + HMUtils.dpToPx(4) + bitmapSize, top + (bitmapSize / 2));
            canvas.drawBitmap(drawBitmap, iconBitmapSrc, rect, null);
        }
    }

    /**
     * The list is stored by reference, so later changes to it show at the next draw; invalidate
     * must be called on the UI thread.
     */
    public void setLogs(List<StatisticActivityLogModel> logs) {
        this.logs = logs;
        invalidate();
    }
}
