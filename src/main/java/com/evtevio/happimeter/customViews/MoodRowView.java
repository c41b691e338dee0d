/*
 * Shows one MoodModel as a list row: a face icon chosen from the mood, the local date and hour,
 * every formatted answer on its own line, an optional weather label and a prediction marker.
 * configure inflates view_mood_row into this layout and caches its children, so setModel only
 * fills them in. animate hides the face and pops it back in after a delay given in milliseconds.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;

public class MoodRowView extends RelativeLayout {

    private ImageView moodFace;
    private TextView date;
    private TextView answers;
    private TextView weather;
    private TextView prediction;
    private View weatherView;
    private MoodModel model;


    public MoodRowView(Context context) {
        super(context);
        configure();
    }

    public MoodRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public MoodRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    public MoodRowView(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){

        View.inflate(getContext(), R.layout.view_mood_row, this);

        moodFace = (ImageView) findViewById(R.id.mood_face);
        date = (TextView) findViewById(R.id.date);
        answers = (TextView) findViewById(R.id.answers);
        weather = (TextView) findViewById(R.id.weather);
        prediction  =(TextView) findViewById(R.id.prediction);
        weatherView = findViewById(R.id.weather_view);
    }

    public void setModel(MoodModel model) {
        this.model = model;

        // The face image comes from the whole model, not from one single answer.
        moodFace.setImageResource(MoodModelUtils.getResourceForMood(model));
        // The stored timestamp is converted to local time before being formatted as a date with
        // the hour.
        date.setText(HMUtils.formatedDateWithHourString(DateUtils.dateForLocalTime(model.timestamp)));


        StringBuilder answersString  = new StringBuilder();
        for (int i=0;i<model.moodAnswers.size();i++){
            // Answers that format to null are left out of the text.
            String answer = MoodAnswersUtils.moodAnswerStringFormat(model.moodAnswers.get(i));
            if(answer != null){
                answersString.append(answer);
                // A newline follows each answer except the one at the last index of moodAnswers.
                if(i < model.moodAnswers.size() - 1) {
                    answersString.append("\n");
                }
            }

        }
        answers.setText(answersString.toString());

        // An empty weather name hides the whole weather_view group, not only its text.
        if(model.weather.name.length() > 0){
            weather.setText(model.weather.name);
            weatherView.setVisibility(VISIBLE);
        }
        else{
            weatherView.setVisibility(GONE);
        }

        // The prediction flag only toggles the visibility of the prediction label, whose text
        // comes from the layout.
        if(model.prediction){
            prediction.setVisibility(VISIBLE);
        }
        else{
            prediction.setVisibility(GONE);
        }
    }

    public void animate(int delay){
        // INVISIBLE rather than GONE keeps the face's space, so the row does not shift while the
        // face waits for its animation.
        moodFace.setVisibility(INVISIBLE);
        moodFace.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation popmood = AnimationUtils.loadAnimation(getContext(), R.anim.pop_face);
                popmood.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The face becomes visible only when the animation begins, so it stays
                        // hidden for the whole delay.
                        moodFace.setVisibility(VISIBLE);
                    }
                });
                moodFace.startAnimation(popmood);
            }
        }, delay);


    }
}
