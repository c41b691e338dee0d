/*
 * Shows one meeting member's row: name or email, speech time, speech percent, and a bar whose
 * width and colour reflect that percent. The happy and sad colours and their per-channel
 * differences are read once into static fields that every instance shares. showDetail fills the
 * texts at once and posts the bar's sizing and colouring to run after layout, when the bar's
 * parent has a width.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.TeamMeetingDetail;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

public class MeetingDetailMemberView extends RelativeLayout {

    private TextView userName;
    private TextView speechTime;
    private TextView speechPercent;
    private View bar;

    /**
     * -1 marks the colours as not yet loaded; a colour channel is always 0 to 255, so once loaded
     * it can never be -1.
     */
    private static int happyRed = -1;
    private static int happyGreen;
    private static int happyBlue;

    private static int sadRed;
    private static int sadGreen;
    private static int sadBlue;

    /**
     * Sad minus happy for each channel, possibly negative; scaled by a factor from 0 to 1 and
     * added to the happy channel to blend the two colours.
     */
    private static int redDiff;
    private static int greenDiff;
    private static int blueDiff;

    private TeamMeetingDetail currentDetail;


    public MeetingDetailMemberView(Context context) {
        super(context);
        configure();
    }

    public MeetingDetailMemberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public MeetingDetailMemberView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        configure();
    }

    public MeetingDetailMemberView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){

        View.inflate(getContext(), R.layout.view_meeting_detail_member, this);

        userName = (TextView) findViewById(R.id.user_name);
        speechTime = (TextView) findViewById(R.id.time);
        speechPercent = (TextView) findViewById(R.id.speech_percent);
        bar = findViewById(R.id.bar);

        if (happyRed == -1) { // We get happy & sad colors one time
            int color = ContextCompat.getColor(getContext(),R.color.happy);
            happyRed = Color.red(color);
            happyGreen = Color.green(color);
            happyBlue = Color.blue(color);

            color = ContextCompat.getColor(getContext(),R.color.sad);
            sadRed = Color.red(color);
            sadGreen = Color.green(color);
            sadBlue = Color.blue(color);

            redDiff = sadRed - happyRed;
            greenDiff = sadGreen - happyGreen;
            blueDiff = sadBlue - happyBlue;
        }
    }

    public void showDetail(final TeamMeetingDetail detail, final int avg){
        // A null or empty name falls back to the email.
        if (detail.name != null && detail.name.length() > 0){
            userName.setText(detail.name);
        } else {
            userName.setText(detail.mail);
        }
        // Rounded to a whole percent, e.g. 37.6 shows as 38%.
        speechPercent.setText(String.format("%.0f%%", detail.percent));
        speechTime.setText(detail.getSpeechTime());

        // We need to post to calculate bar views dimension the first time
        currentDetail = detail;
        bar.post(new Runnable() {
            @Override
            public void run() {

                // We modify our bar view width to represent speech percent of the user. The bar's
                // full-width holder gives the maximum, as the bar itself may already be shrunk.
                int maxWidth = ((View) bar.getParent()).getWidth();
                // The cast requires the bar to sit inside a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)bar.getLayoutParams();
                // E.g. a 300 px holder and 25 percent give 75 px. Anything under HMUtils.dpToPx(6)
                // is raised to that, so a member who spoke little still shows a bar.
                int width = (int) (maxWidth * currentDetail.percent / 100);
                layoutParams.width = width < HMUtils.dpToPx(6) ? (int) HMUtils.dpToPx(6) : width;
                bar.setLayoutParams(layoutParams);

                // The bar color moves from happy to sad as the speech percent deviates from the average
                // A deviation of 20 or more gives the full sad color
                float diff = Math.abs(detail.percent - avg) * 1f / 20f;
                // E.g. percent 35 against avg 25 gives 0.5, halfway between happy and sad; 50
                // against 25 gives 1.25, capped to 1.
                diff = diff > 1 ? 1 : diff;

                // Each channel blends linearly: with happy red 40 and sad red 200, a factor of 0.5
                // gives 40 + 160 × 0.5 = 120.
                int r = (int) (happyRed + redDiff * diff);
                int g = (int) (happyGreen + greenDiff * diff);
                int b = (int) (happyBlue + blueDiff * diff);

                bar.setBackgroundColor(Color.rgb(r,g,b));
            }
        });
    }
}
