/*
 * Shows one survey question with three answer icons and a seek bar, and reports the user's choice
 * through SurveyCardViewListener. Seek bar changes are normalised by MoodModelUtils into an answer
 * index, which setAnswerIndex turns into icon highlighting and a confirm-button style. onClick
 * routes the skip, confirm and back buttons to the listener. The question passed on confirm is
 * whatever setQuestion last stored, and it is null before the first call.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;

public class SurveyCardView extends RelativeLayout implements View.OnClickListener {
    /**
     * Confirm splits into two callbacks, depending on whether an answer is selected.
     */
    public interface SurveyCardViewListener {
        void didPressedSkip();
        void didPressedConfirm(GenericQuestionModel question, int answerIndex);
        void didPressedBack();
        void didConfirmWithoutAnswer();
    }

    private TextView questionText;
    private ImageView answer0, answer1, answer2;
    private SeekBar answerSeekBar;

    private Button skipButton;
    private Button confirmButton;
    private View backButton;

    /**
     * A value of -1 means no answer is selected; setAnswerIndex keeps this field at 0, 1, 2 or -1.
     */
    private int answerIndex = -1;
    /**
     * This listener is optional: while it is null, button clicks do nothing.
     */
    public SurveyCardViewListener listener;

    private GenericQuestionModel question;

    public SurveyCardView(Context context) {
        super(context);
        configure();
    }

    public SurveyCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public SurveyCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public SurveyCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure() {
        inflate(getContext(), R.layout.view_survey_card, this);

        questionText = (TextView) findViewById(R.id.question);
        answer0 = (ImageView) findViewById(R.id.answer_0);
        answer1 = (ImageView) findViewById(R.id.answer_1);
        answer2 = (ImageView) findViewById(R.id.answer_2);
        answerSeekBar = (SeekBar) findViewById(R.id.answer_seekbar);
        answerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change passes through forceNormalizeMetric and setAnswerIndex,
                // whether it comes from the user or from setProgress, so the highlight follows the
                // seek bar.
                int forcedProgress = MoodModelUtils.forceNormalizeMetric(progress);
                setAnswerIndex(forcedProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        skipButton = (Button) findViewById(R.id.skipButton);
        skipButton.setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this);
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
    }

    /**
     * The chosen icon is shown at full opacity and the other two at half. Any index outside 0 to 2
     * resets answerIndex to -1, dims all three icons and gives the confirm button its unselected
     * background.
     */
    public void setAnswerIndex(int index) {
        answerIndex = index;

        if (index == 0) {
            answer0.setAlpha(1.0f);
            answer1.setAlpha(0.5f);
            answer2.setAlpha(0.5f);
            confirmButton.setBackgroundResource(R.drawable.first_button_back);
        } else if (index == 1) {
            answer0.setAlpha(0.5f);
            answer1.setAlpha(1.0f);
            answer2.setAlpha(0.5f);
            confirmButton.setBackgroundResource(R.drawable.first_button_back);
        } else if (index == 2) {
            answer0.setAlpha(0.5f);
            answer1.setAlpha(0.5f);
            answer2.setAlpha(1.0f);
            confirmButton.setBackgroundResource(R.drawable.first_button_back);
        } else {
            answerIndex = -1;
            answer0.setAlpha(0.5f);
            answer1.setAlpha(0.5f);
            answer2.setAlpha(0.5f);
            confirmButton.setBackgroundResource(R.drawable.selectable_background_rect);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skipButton:
                if (listener != null) {
                    listener.didPressedSkip();
                }
                break;
            case R.id.confirmButton:
                if (listener != null) {
                    // With no selection, the listener receives didConfirmWithoutAnswer. Otherwise
                    // it receives the seek bar's raw progress, not answerIndex.
                    if (answerIndex == -1) {
                        listener.didConfirmWithoutAnswer();
                    }
                    else {
                        listener.didPressedConfirm(this.question, answerSeekBar.getProgress());
                    }
                }
                break;
            case R.id.back_button:
                if (listener != null) {
                    listener.didPressedBack();
                }
                break;
        }
    }

    /**
     * Expects a View visibility constant such as VISIBLE or GONE.
     */
    public void setBackButtonVisibility(int visibility) {
        this.backButton.setVisibility(visibility);
    }

    /**
     * question must be non-null. Resetting progress to 50 re-derives answerIndex through the seek
     * bar listener, but only if the progress actually changes; if it was already 50, the previous
     * index stays. The icon array must hold at least three entries.
     */
    public void setQuestion(GenericQuestionModel question) {
        this.question = question;
        questionText.setText(question.question);
        answerSeekBar.setProgress(50);
        int[] icons = MoodAnswersUtils.getIconsForQuestion(question);
        answer0.setImageResource(icons[0]);
        answer1.setImageResource(icons[1]);
        answer2.setImageResource(icons[2]);
    }

}
