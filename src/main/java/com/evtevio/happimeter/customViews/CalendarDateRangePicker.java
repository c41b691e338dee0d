package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.happimeter.R;

import java.util.Calendar;

/**
 * Month grid that lets the user tap a start and an end day, keeping the two at most MAX_DAY_RANGE
 * days apart.
 */
public class CalendarDateRangePicker extends View implements View.OnTouchListener {

    /**
     * Maximum distance in days between start and end. Both ends are inclusive, so 15 days apart
     * highlights 16 cells.
     */
    public static final int MAX_DAY_RANGE = 15;
    
    /**
     * Fonts, labels and paints are static: the first instance's configure builds them once, then
     * every instance shares them.
     */
    private static Typeface typeface;
    private static Typeface typefaceBold;
    
    private static String[] months;
    private static String[] days;

    private static Paint datePaint;
    private static Paint datePaintWhite;
    private static Paint dayPaint;
    private static Paint selecionPaint;
    private static Paint selecionDarkPaint;

    private Calendar startDate;
    private Calendar endDate;
    /**
     * 0 when the start date was set last, 1 when the end date was. A tap inside the range replaces
     * the other bound.
     */
    private int lastSet = 0;

    private int currentYear;
    private int currentMonth;
    private int firstMonthDay;
    private int monthDayCount;

    public CalendarDateRangePicker(Context context) {
        super(context);

        configure();
    }

    public CalendarDateRangePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        configure();
    }

    public CalendarDateRangePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        configure();
    }

    public CalendarDateRangePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        configure();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        // One heading row plus six week rows, enough for a 31-day month whose first day falls in
        // the last column (6 + 31 = 37 cells, six rows).
        int lines = (1 + 6); 
        // Cells are square, each a seventh of the width.
        int height = (width / 7) * lines;
        setMeasuredDimension(width, height);
    }

    /**
     * Configures the defaults
     */
    private void configure() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_regular));
        }


        if (typefaceBold == null) {
            typefaceBold = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_bold));
        }

        if (months == null) {
            months = getResources().getStringArray(R.array.months);
        }
        if (days == null) {
            days = getResources().getStringArray(R.array.days);
        }

        if (datePaint == null) {
            datePaint = new Paint();
            datePaint.setTypeface(typeface);
            datePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));
            datePaint.setColor(ContextCompat.getColor(getContext(), R.color.textLight));
        }

        if (datePaintWhite == null) {
            datePaintWhite = new Paint();
            datePaintWhite.setTypeface(typeface);
            datePaintWhite.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));
            datePaintWhite.setColor(Color.WHITE);
        }

        if (dayPaint == null) {
            dayPaint = new Paint();
            dayPaint.setTypeface(typefaceBold);
            dayPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_small));
            dayPaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));
        }

        if (selecionPaint == null) {
            selecionPaint = new Paint();
            selecionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            selecionPaint.setColor(ContextCompat.getColor(getContext(), R.color.selection));
        }

        if (selecionDarkPaint == null) {
            selecionDarkPaint = new Paint();
            selecionDarkPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            selecionDarkPaint.setColor(ContextCompat.getColor(getContext(), R.color.selectionDark));
        }


        // Start date is x days before today
        startDate = Calendar.getInstance();
        startDate.add(Calendar.DAY_OF_YEAR, -1 * MAX_DAY_RANGE);
        // Every date the view compares is set to 00:00:01.000, so equal millisecond values mean
        // the same day.
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 1);
        startDate.set(Calendar.MILLISECOND, 0);

        // Endate is today
        endDate = Calendar.getInstance();
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 1);
        endDate.set(Calendar.MILLISECOND, 0);


        Calendar calendar = Calendar.getInstance();
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

        setOnTouchListener(this);
    }

    /**
     * Sets the current date for the calendar
     *
     * @param year  year
     * @param month month
     */
    public void setDate(int year, int month) {
        this.currentYear = year;
        this.currentMonth = month;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // Get the day of tweek when the month starts
        firstMonthDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        // Number of days on the month
        monthDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int dayWidth = getWidth() / 7;
        Calendar calendar;
        Rect bounds = new Rect();

        // Draw days heading
        for (int i = 0; i < days.length; i++) {
            String day = days[i];
            dayPaint.getTextBounds(day, 0, day.length(), bounds);
            canvas.drawText(day, (i * dayWidth) + (dayWidth / 2) - bounds.width(), (dayWidth / 2), dayPaint);
        }

        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, currentYear);
        calendar.set(Calendar.MONTH, currentMonth);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MILLISECOND, 0);

        // Draw days
        for (int i = firstMonthDay; i < monthDayCount + firstMonthDay; i++) {
            int day = (i - firstMonthDay) + 1;
            String dayString = String.valueOf(day);
            datePaint.getTextBounds(dayString, 0, dayString.length(), bounds);

            int xStart = (i % 7) * dayWidth;
            // Adding one cell height skips the heading row.
            int yStart = ((i / 7) * dayWidth) + dayWidth;
            int dist = dayWidth / 2;

            Paint paint = datePaint;
            // Uses the same 00:00:01.000 time as startDate and endDate so the equality checks
            // below can match.
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // Check if it is selected as start or end
            if (calendar.getTimeInMillis() == startDate.getTimeInMillis()) {
                paint = datePaintWhite;
                // If end date is same as start date only draw the circle
                if (calendar.getTimeInMillis() == endDate.getTimeInMillis()) {
                    canvas.drawCircle(xStart + dist, yStart + dist, dist, selecionDarkPaint);
                } else {
                    canvas.drawRect(xStart + dist, yStart + dist - dist, xStart + dist + dist, yStart + dist + dist, selecionPaint);
                    canvas.drawCircle(xStart + dist, yStart + dist, dist, selecionDarkPaint);
                }
            }else if (calendar.getTimeInMillis() == endDate.getTimeInMillis()) {
                paint = datePaintWhite;
                canvas.drawRect(xStart + dist - dist, yStart + dist - dist, xStart + dist, yStart + dist + dist, selecionPaint);
                canvas.drawCircle(xStart + dist, yStart + dist, dist, selecionDarkPaint);
            } else if (calendar.getTimeInMillis() > startDate.getTimeInMillis() && calendar.getTimeInMillis() < endDate.getTimeInMillis()) {
                paint = datePaintWhite;
                canvas.drawRect(xStart + dist - dist, yStart + dist - dist, xStart + dist + dist, yStart + dist + dist, selecionPaint);
            }

            canvas.drawText(dayString, xStart + (dayWidth / 2) - bounds.width() / 2, yStart + (dayWidth / 2) + (bounds.height() / 2), paint);

        }
    }

    /**
     * Gets the name of the month based on its number [0-11]
     *
     * @param month number
     * @return String month name.
     */
    public String getMonthName(int month) {
        return months[month];
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            int dayWidth = getWidth() / 7;

            // Inverts the onDraw layout: column, plus seven per week row below the heading row,
            // plus one, minus the leading empty cells. A tap on the heading gives no day.
            int day = ((x / dayWidth) + (((y / dayWidth) - 1) * 7) + 1) - firstMonthDay;
            // Taps on empty cells before day 1 or after the last day are ignored.
            if (day > 0 && day <= monthDayCount) {
                newSelection(day);
            }
        }

        return false;
    }

    /**
     * Helper method that calculated the start and finish date in the calendar
     * @param day represents the day of the month selected by the user
     */
    public void newSelection(int day){
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.YEAR, currentYear);
        selectedDate.set(Calendar.MONTH, currentMonth);
        selectedDate.set(Calendar.DAY_OF_MONTH, day);
        selectedDate.set(Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(Calendar.MINUTE, 0);
        selectedDate.set(Calendar.SECOND, 1);
        selectedDate.set(Calendar.MILLISECOND, 0);

        // Check which value you should change according to the last one set
        if (selectedDate.getTimeInMillis() > endDate.getTimeInMillis()) {
            endDate = selectedDate;
            lastSet = 1;
        } else if (selectedDate.getTimeInMillis() < startDate.getTimeInMillis()) {
            startDate = selectedDate;
            lastSet = 0;
        } else {
            if (lastSet == 1) {
                startDate = selectedDate;
                lastSet = 0;
            } else {
                endDate = selectedDate;
                lastSet = 1;
            }
        }

        // Make sure that difference between days is no more than the max allowed
        long diff = (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / (24 * 60 * 60 * 1000);
        // Keeps the bound just set and moves the other. Example: start on the 1st, tap the 20th:
        // end becomes the 20th, diff is 19, so start moves to the 5th.
        if(diff > MAX_DAY_RANGE){
            if(lastSet == 1){
                startDate = (Calendar) endDate.clone();
                startDate.add(Calendar.DAY_OF_MONTH, -1 * MAX_DAY_RANGE);
            }else{
                endDate = (Calendar) startDate.clone();
                endDate.add(Calendar.DAY_OF_MONTH, MAX_DAY_RANGE);
            }
        }

        invalidate();
    }

    /**
     * Get the start selected date
     *
     * @return {@link Calendar} with the correct date on it
     */
    public Calendar getStartDate() {
        // Returns a copy, so callers cannot change the selection through the returned object.
        return (Calendar) startDate.clone();
    }

    /**
     * Get the end selected date
     * @return {@link Calendar} with the correct date on it
     */
    public Calendar getEndDate() {
        return (Calendar) endDate.clone();
    }

    /**
     * Sets the startDate and the endDate for the selection
     *
     * @param initial {@link Calendar} with the startDate value
     * @param end     {@link Calendar} with the endDate value
     */
    public void setSelection(Calendar initial, Calendar end){
        // Highlighting compares millisecond values, so both dates need the 00:00:01.000 time of
        // day to match their cells. The view is not invalidated here.
        startDate = (Calendar) initial.clone();
        endDate = (Calendar) end.clone();
    }
}
