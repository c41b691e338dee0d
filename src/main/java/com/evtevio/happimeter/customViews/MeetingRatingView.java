/*
 * Shows a rating as the width of a back view inflated from view_meeting_rating, scaled against a
 * fixed full width.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

public class MeetingRatingView extends RelativeLayout {

    private View backView;
    private int maxWidth;


    public MeetingRatingView(Context context) {
        super(context);
        configure();
    }

    public MeetingRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public MeetingRatingView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        configure();
    }

    public MeetingRatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){

        View.inflate(getContext(), R.layout.view_meeting_rating, this);

        backView = findViewById(R.id.back_view);

        // The full width for a rating of 5, fixed at HMUtils.dpToPx(249) rather than measured from
        // the layout.
        maxWidth = (int) HMUtils.dpToPx(249);
    }

    public void showRating(float value){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)backView.getLayoutParams();
        // Linear in value on a 0 to 5 scale, e.g. 3 gives three fifths of maxWidth. Values are not
        // clamped, so above 5 the view grows past maxWidth. The cast requires back_view to sit in
        // a RelativeLayout.
        layoutParams.width = (int) (maxWidth * value / 5f);
        backView.setLayoutParams(layoutParams);
    }
}
