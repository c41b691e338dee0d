/*
 * Draws daily pleasance averages on a Canvas as a horizontal timeline with seven days per page,
 * plus a moving loading bar. Models added with addMoodstatistic build up in one list, and page p
 * shows indices 7(p-1) to 7(p-1)+6, with the first of these at the right and later ones further
 * left. onDraw makes two passes over the same seven slots: the first writes day and date labels
 * and the connecting line, and the second draws mood icons, dots and the average as text on top.
 * startLoading and stopLoading hand loadingRunnable to a LoopingThread, and that runnable moves
 * the bar and asks for a redraw.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.StatisticPleasanceByDayModel;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.LoopingThread;

import java.util.ArrayList;
import java.util.List;

public class MoodStatisticTimeLineView extends View {

    private Paint timelinePaint;
    private Paint boldPaint;
    private Paint timelineLightPaint;
    private Paint loadingPaint;
    /**
     * This array is static, so the first instance loads it from resources and every later instance
     * shares it.
     */
    private static String[] dayOfWeek;
    /**
     * Pages are 1-based, and previousPage never lets the value drop below 1.
     */
    private int page = 1;
    /**
     * Position of the loading bar's right end, as a percentage of the view width.
     */
    private float loading = 0;
    private float loadingWidth;
    private boolean isLoading;
    /**
     * Built from the bitmap for activation 2 and used as the source rectangle for every mood
     * bitmap drawn in onDraw.
     */
    private Rect moodBitmapSrc;

    private LoopingThread loadingThread;

    private ArrayList<StatisticPleasanceByDayModel>    statisticModels;


    public MoodStatisticTimeLineView(Context context) {
        super(context);
        configure();
    }

    public MoodStatisticTimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public MoodStatisticTimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    public MoodStatisticTimeLineView(Context context, AttributeSet attrs, int defStyleAttr,
                                     int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){

        if(dayOfWeek == null){
            dayOfWeek = getResources().getStringArray(R.array.days_abrev);
        }

        statisticModels = new ArrayList<>();

        timelinePaint = new Paint();
        timelinePaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));
        timelinePaint.setStrokeWidth(HMUtils.dpToPx(2));
        timelinePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                getResources().getString(R.string.font_regular)));
        timelinePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_micro));

        boldPaint = new Paint();
        boldPaint.setColor(ContextCompat.getColor(getContext(), R.color.textDark));
        boldPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                getResources().getString(R.string.font_bold)));
        boldPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_micro));

        timelineLightPaint = new Paint();
        timelineLightPaint.setColor(ContextCompat.getColor(getContext(), R.color.background_dark));
        timelineLightPaint.setStrokeWidth(timelinePaint.getStrokeWidth());


        loadingPaint = new Paint();
        loadingPaint.setColor(ContextCompat.getColor(getContext(), R.color.brand));
        loadingPaint.setStrokeWidth(timelinePaint.getStrokeWidth());

        loadingWidth = HMUtils.dpToPx(30);

        Bitmap moodBitmap = MoodModelUtils.getBitmapForActivation(getContext(), 2);

        moodBitmapSrc = new Rect(0,0, moodBitmap.getWidth(), moodBitmap.getHeight());
    }

    // advances the loading bar (in percent of the width) and restarts it once past the end
    private Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            loading += 3;
            // The limit goes past 100 by the bar's own width: for a 600 px view and a 90 px bar it
            // is 115, so the bar slides fully off the right edge before it restarts at 0.
            if (loading >= 100f + (loadingWidth * 100f / getWidth())){
                loading = 0;
            }
            // postInvalidate can be called from any thread, unlike invalidate.
            postInvalidate();
        }
    };

    public void startLoading(){

        // This guard keeps a second call from starting a second looping thread.
        if(isLoading){
            return;
        }
        loading = 0;
        loadingThread = new LoopingThread(30,loadingRunnable);
        loadingThread.start();
        isLoading = true;
    }

    public void stopLoading(){
        if(!isLoading){
            return;
        }
        // Killing and dropping the thread lets a later startLoading create a fresh one.
        loadingThread.kill();
        loadingThread = null;
        isLoading = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int moodIconSize = (int) HMUtils.dpToPx(20);
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float marginTextDate = HMUtils.dpToPx(40);
        int availableHeight = (int) (getHeight() - marginTextDate);
        float pointSize = HMUtils.dpToPx(2);
        // The width is split into 8 steps, and the seven day slots sit at 7 down to 1 steps from
        // the left padding, leaving one step free at each side.
        int stepX = availableWidth / 8;
        // Example: with 200 px available and 20 px icons, stepY is (200 - 60) / 2 = 70, so
        // averages 0, 1 and 2 sit 70 px below, at and 70 px above the vertical centre.
        int stepY = (availableHeight - (moodIconSize * 3)) / 2;
        // The line begins at the right edge, at the centre height.
        float lastPointX= getWidth();
        float lastPointY = marginTextDate + (availableHeight / 2);
        float pointX = lastPointX;
        float pointY = lastPointY;
        // A value of -1 means that no point has been drawn yet.
        float linesY = -1;
        RectF moodDatarectDes = new RectF();
        Rect textbounds = new Rect();

        for (int i=1; i<8;i++) {
            pointX = getPaddingLeft() + (stepX * (8 - i));

            // Example: on page 2 the rightmost slot (i = 1) shows model index 7.
            int index = ((page - 1) * 7) + (i - 1);

            if(statisticModels.size()> index) {
                String textDay;
                Paint cachedPaint;
                // Today's entry is labelled "Today" in bold, and other days use the abbreviated
                // name from the days_abrev array.
                if (DateUtils.isToday(statisticModels.get(index).date)){
                    textDay  ="Today";
                    cachedPaint = boldPaint;
                }
                else {
                    // dayOfWeek() is treated as 1-based here, so it must lie between 1 and the
                    // length of the array.
                    textDay = dayOfWeek[statisticModels.get(index).dayOfWeek() - 1];
                    cachedPaint = timelinePaint;
                }
                cachedPaint.getTextBounds(textDay, 0, textDay.length(), textbounds);
                // Both labels are centred on the slot, with the day's baseline at half the top
                // margin and the date's baseline at the full margin.
                canvas.drawText(textDay, pointX - textbounds.width()/2, marginTextDate/2, cachedPaint);
                String textDate = statisticModels.get(index).formatDate();
                cachedPaint.getTextBounds(textDate, 0, textDate.length(), textbounds);
                canvas.drawText(textDate, pointX - textbounds.width()/2, marginTextDate, cachedPaint);
                // Example: with the top margin at 40 px, 200 px available and stepY 70, an average
                // of 1.5 gives 40 + 100 - 0.5 * 70 = 105.
                pointY = marginTextDate + (availableHeight / 2) - (((statisticModels.get(index).average.floatValue() - 1)) * stepY);
                // For the first point, the segment from the right edge is drawn flat at that
                // point's own height.
                float lineStartY = linesY == -1 ? pointY : linesY;
                canvas.drawLine(lastPointX , lineStartY, pointX, pointY, timelineLightPaint);
                lastPointX = pointX;
                linesY = pointY;
            }
        }

        // With no models on this page, the closing line runs flat at the centre across the whole
        // width.
        if (linesY== -1){
            linesY= pointY;
        }
        // The closing segment runs from the last point to x = 0 at the same height, because pointY
        // still holds that point's value.
        canvas.drawLine(lastPointX, linesY , 0, pointY, timelineLightPaint);


        if (isLoading) {
            // The bar is a flat segment loadingWidth long, drawn at the height of the last point.
            canvas.drawLine( loading * getWidth() / 100f - loadingWidth, linesY, loading * getWidth() / 100f, pointY, loadingPaint);
        }

        for (int i=1; i<8;i++){

            pointX = getPaddingLeft() + (stepX * (8 - i));
            int index = ((page - 1) * 7) + (i - 1);
            if(statisticModels.size() > index) {

                float happiness = statisticModels.get(index).average.floatValue();
                Bitmap b = MoodModelUtils.getBitmapForMood(getContext(), MoodModelUtils.metricFromDouble(happiness));
                pointY = (marginTextDate + (availableHeight / 2)) - (((statisticModels.get(index).average.floatValue() - 1)) * stepY);
                // The icon is a square one icon size wide, centred horizontally on the point and
                // one icon size above it.
                moodDatarectDes.set(pointX - (moodIconSize / 2), pointY -  moodIconSize - (moodIconSize / 2), pointX+ (moodIconSize / 2),  pointY  - moodIconSize+ (moodIconSize / 2));
                canvas.drawBitmap(b, moodBitmapSrc ,moodDatarectDes, null);
                canvas.drawCircle(pointX, pointY, pointSize, timelinePaint);

                // Subtracting 1 and adding 1 gives back the average, and %.1f rounds it to one
                // decimal in the default locale, so 1.46 shows as "1.5".
                String text = String.format("%.1f", (statisticModels.get(index).average.floatValue() - 1) + 1);
                timelinePaint.getTextBounds(text, 0, text.length(), textbounds);
                // The value text is placed below the dot, with a gap of two dot radii plus the
                // text height.
                canvas.drawText(text, pointX - (textbounds.width()/2), pointY + (pointSize * 2) + textbounds.height(), timelinePaint);
            }
        }
    }

    public int nextPage(){
        // The page number has no upper bound, and pages past the loaded models draw only the flat
        // line.
        page ++;
        invalidate();
        return page;
    }

    public int previousPage(){
        page --;
        if(page <1){
            page = 1;
        }
        invalidate();
        return page;
    }

    public void addMoodstatistic(List<StatisticPleasanceByDayModel> statistics)  {
        // New models are appended, so the first list passed in fills page 1 starting from the
        // right.
        statisticModels.addAll(statistics);
        invalidate();
    }
}
