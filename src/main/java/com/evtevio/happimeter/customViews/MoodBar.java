/*
 * Draws one day as a vertical bar: a background in either the selection or the normal colour, then
 * the day's moods as stacked colour bands from bottom to top inside a padding. setMoods copies and
 * sorts the moods, stores the day timestamp and redraws. setSelected switches the background
 * colour and redraws. Padding and corner radius are static and shared by all bars.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;

import java.util.ArrayList;
import java.util.Collections;

public class MoodBar extends View {

    private boolean selected;
    private static int padding;
    private static int roundRadius;

    private Paint backgroudPaint;
    private Paint selectionPaint;

    private RectF rectF;
    private Path path;

    /**
     * This bar's own sorted copy; null until the first setMoods.
     */
    private ArrayList<MoodModel> moods;

    private long dayTimestamp;


    public MoodBar(Context context) {
        super(context);
        configure();
    }

    public MoodBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public MoodBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        configure();
    }

    public MoodBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }


    private void configure(){

        if (backgroudPaint == null) {
            backgroudPaint = new Paint();
            backgroudPaint.setColor(ContextCompat.getColor(getContext(), R.color.background));

            selectionPaint = new Paint();
            selectionPaint.setColor(ContextCompat.getColor(getContext(), R.color.selection));

            // Writes the static fields, replacing whatever earlier bars read.
            padding = getResources().getDimensionPixelSize(R.dimen.bar_padding);
            roundRadius = getResources().getDimensionPixelSize(R.dimen.round_radius);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (rectF == null){
            rectF = new RectF(0,0, getWidth(), getHeight());
            path = new Path();
            path.addRoundRect(rectF, roundRadius, roundRadius, Path.Direction.CW);
        }

        // draw
        if (selected){
            // Fills the whole canvas, padding included, before the bands are drawn over it.
            canvas.drawColor(selectionPaint.getColor());
        } else {
            canvas.drawColor(backgroudPaint.getColor());
        }

        if (moods != null && moods.size() > 0){
            int left = padding;
            int right = getWidth() - padding;
            // Integer division, so the top band takes the remainder. E.g. height 100, padding 5
            // and 4 moods give itemSize 22 and bands 73–95, 51–73 and 29–51, then the last band
            // 5–29, which is 24 px tall.
            int itemSize = (getHeight() - 2 * padding) / moods.size();


            int top;
            int bottom;
            for(int i = 0; i < moods.size(); i++){
                bottom = getHeight() - padding - i * itemSize;
                if (i == moods.size() - 1 ){
                    // The last band always reaches up to the top padding, absorbing the leftover
                    // pixels.
                    canvas.drawRect(left, padding, right, bottom, MoodModelUtils.getPaintForMood(getContext(), moods.get(i)));
                } else {
                    top = bottom - itemSize;
                    canvas.drawRect(left,top,right, bottom, MoodModelUtils.getPaintForMood(getContext(), moods.get(i)));
                }
            }

        }
    }

    /**
     * moods must be non-null, since addAll reads it. The internal list is cleared and refilled
     * rather than replaced, so a list taken from getMoods stays the same object.
     */
    public void setMoods(long dayTimestamp, ArrayList<MoodModel> moods){
        if (this.moods == null){
            this.moods = new ArrayList<>();
        } else {
            this.moods.clear();
        }

        // Copies into this bar's own list, so sorting never reorders the caller's list. MoodModel's
        // natural order sets the bottom-to-top stacking.
        this.moods.addAll(moods);
        Collections.sort(this.moods);
        this.dayTimestamp = dayTimestamp;

        invalidate();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        // Kept in this class's own field without calling super, so only onDraw reacts to it;
        // invalidate redraws in the new colour.
        this.selected = selected;
        this.invalidate();
    }

    /**
     * Returns the internal list, not a copy, so changes to it show at the next draw.
     */
    public ArrayList<MoodModel> getMoods() {
        return moods;
    }

    public long getDayTimestamp() {
        return dayTimestamp;
    }
}
