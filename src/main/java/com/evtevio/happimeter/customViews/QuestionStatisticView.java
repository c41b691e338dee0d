/*
 * Shows the statistics for one question: its text, an icon for the top answer, and three
 * horizontal bars with counts for answers 0, 1 and 2. setModel stores the model and posts populate
 * to run later on the view's message queue. populate reads the bar width from the bar_guide view,
 * adds up the counts of all answers, and sizes each bar through barForAnswerInt in proportion to
 * that total.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevio.core.models.QuestionStatisticModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.happimeter.R;

public class QuestionStatisticView extends RelativeLayout {

    private TextView question;
    private ImageView image;
    private TextView answer0value;
    private View answer0bar;
    private View answer1bar;
    private TextView answer1value;
    private TextView answer2value;
    private View answer2bar;
    private View barGuide;
    private QuestionStatisticModel model;
    /**
     * Stays at -1 until populate reads a positive width from barGuide, and is then reused.
     */
    private int barWidth = -1;


    public QuestionStatisticView(Context context) {
        super(context);
        configure();
    }

    public QuestionStatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public QuestionStatisticView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    public QuestionStatisticView(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){
        View.inflate(getContext(), R.layout.view_question_statistic, this);

        question = (TextView) findViewById(R.id.question);
        image = (ImageView) findViewById(R.id.mood_image);
        answer2value = (TextView) findViewById(R.id.answer_2_value);
        answer2bar = findViewById(R.id.answer_2_bar);

        answer1value = (TextView) findViewById(R.id.answer_1_value);
        answer1bar = findViewById(R.id.answer_1_bar);

        answer0value = (TextView) findViewById(R.id.answer_0_value);
        answer0bar = findViewById(R.id.answer_0_bar);

        barGuide = findViewById(R.id.bar_guide);
    }

    public void setModel(QuestionStatisticModel model){
        this.model = model;

        // populate runs after setModel has returned, on the UI thread, when barGuide may already
        // have been laid out and have a width.
        post(new Runnable() {
            @Override
            public void run() {
                populate();
            }
        });

    }

    private void populate(){
        question.setText(model.question);
        // The watchface string picks an icon set, and topAnswer indexes into that set, so it must
        // be within the array's range.
        image.setImageResource(MoodAnswersUtils.getIconsForString(this.model.watchface)[this.model.topAnswer]);

        // A width of zero, as before layout, is not cached, so a later populate tries again.
        if(barWidth <= 0){
            barWidth = barGuide.getWidth();
        }

        int count = 0;
        // The total counts every entry in answers, so answers other than 0, 1 and 2 also count
        // toward it.
        for (int i=0;i<model.answers.size();i++){
            count += model.answers.get(i).count;
        }


        barForAnswerInt(0, count);
        barForAnswerInt(1, count);
        barForAnswerInt(2, count);
    }

    private void barForAnswerInt(int answerInt, int totalCount){

        // Only the answer values 0, 1 and 2 map to views in this layout.
        TextView valueTextView = null;
        View bar = null;
        if(answerInt == 0){
            valueTextView = answer0value;
            bar = answer0bar;
        }
        else if(answerInt == 1){
            valueTextView = answer1value;
            bar = answer1bar;
        }
        else if(answerInt == 2){
            valueTextView = answer2value;
            bar = answer2bar;
        }

        QuestionStatisticModel.AnswerStatisticModel answerModel = model.modelForAnswer(answerInt);
        RelativeLayout.LayoutParams barLayoutParams = (LayoutParams) bar.getLayoutParams();
        // An answer with no statistics gets a 5 dp stub bar and the count "0", so its row still
        // shows a mark.
        if(answerModel == null){
            barLayoutParams.width = (int)HMUtils.dpToPx(5);
            valueTextView.setText("0");

        }
        else{
            // The bar is proportional to the count: barWidth 300 and 4 of 10 answers give 120px.
            // Integer division truncates. With no answers counted at all, every bar is empty.
            barLayoutParams.width = ((barWidth * answerModel.count)/Math.max(totalCount, 1));
            valueTextView.setText(""+answerModel.count);
        }
        // Setting the params again applies the new width and requests a new layout.
        bar.setLayoutParams(barLayoutParams);


    }
}
