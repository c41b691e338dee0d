/*
 * Plots a day's mood answers and classifier predictions as up to two lines on an MPAndroidChart
 * LineChart that fills this layout, with x in minutes of the day and y as an answer level from 0
 * to 2. setContainer rebuilds the chart from the mood models' pleasance answers and clears
 * anything drawn before. setPredictions adds or replaces a second, blue series on top of whatever
 * data the chart already holds. Calling setContainer after setPredictions therefore drops the
 * prediction line, so the container is set first when both lines are to be shown.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.models.SimpleClassifierPredictionModel;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.MoodMarkerContainer;

import java.util.ArrayList;
import java.util.List;

public class MoodChartView extends RelativeLayout {

    private LineChart lineChart;
    /**
     * Source of the pleasance line; while it is null, drawChart leaves the chart empty.
     */
    private MoodMarkerContainer.MoodContainer container;
    private ArrayList<SimpleClassifierPredictionModel> predictions;

    public MoodChartView(Context context) {
        super(context);
        configure();
    }

    public MoodChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public MoodChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure();
    }

    public MoodChartView(Context context, AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){

        // The chart is built in code and added as the only child, sized MATCH_PARENT, so it takes
        // the whole area of this layout.
        lineChart = new LineChart(getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        lineChart.setLayoutParams(params);


        addView(lineChart);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // x values are minutes of the day, shown as H:MM
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Example: value 605 gives hours 10 and minutes 5, printed as "10:05"; the casts
                // to int drop any fraction of a minute.
                int hours = (int)value / 60;
                int minutes = (int) (value - (hours * 60));
                return String.format("%d:%02d", hours, minutes);
            }
        });

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = lineChart.getAxis(YAxis.AxisDependency.LEFT);
        // The y range is fixed at 0 to 2, and the forced label count of 3 puts ticks at 0, 1 and
        // 2, so each answer level gets a labelled line.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(2f);
        leftAxis.setLabelCount(3, true);

        Description desc = lineChart.getDescription();
        desc.setEnabled(false);
        lineChart.getLegend().setEnabled(false);
        // With touch disabled the chart cannot be panned or zoomed and only displays data.
        lineChart.setTouchEnabled(false);

    }

    public void setContainer(MoodMarkerContainer.MoodContainer container){
        this.container = container;

        drawChart();
    }

    public void setPredictions(ArrayList<SimpleClassifierPredictionModel> predictions){
        this.predictions = predictions;
        drawPredictions();
    }

    private void drawChart() {

        // Clearing first means that a null container, or models with no pleasance answer, leave an
        // empty chart rather than the previous lines.
        lineChart.clear();

        if(this.container == null){
            return;
        }

        List<Entry> entries = new ArrayList<Entry>();
        ArrayList<MoodModel> moodModels = container.getModels();
        for (int i=0;i<moodModels.size();i++){
            MoodModel model = moodModels.get(i);
            // An index of -1 marks a model with no pleasance answer, and such models add no point.
            int answerIndex = model.getAnswerForQuestionId(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId());
            if(answerIndex != -1){
                entries.add(new Entry(model.getMinutesOfDay(), answerIndex));
            }
        }
        // With no points the chart stays cleared, and no empty data set is handed to it.
        if(entries.size() == 0){
            return;
        }

        LineDataSet dataSet = new LineDataSet(entries, "Pleasance");

        dataSet.setColor(ContextCompat.getColor(getContext(), R.color.happy));
        dataSet.setDrawCircles(true);
        dataSet.setDrawCircleHole(false);
        dataSet.setCircleColor(ContextCompat.getColor(getContext(), R.color.happy));

        LineData lineData = new LineData(dataSet);
        lineData.setDrawValues(false);
        lineChart.setData(lineData);





        lineChart.postInvalidate();
    }

    private void drawPredictions() {

        // Predictions with happiness -1 are skipped in the same way as unanswered mood models in
        // drawChart.
        if(predictions != null && predictions.size() > 0){

            List<Entry> entries = new ArrayList<Entry>();
            for (int i=0;i< predictions.size();i++){
                SimpleClassifierPredictionModel model = predictions.get(i);

                int happiness = model.happiness;
                if(happiness != -1){
                    entries.add(new Entry(model.getMinutesOfDay(), happiness));
                }
            }
            if(entries.size() == 0){
                return;
            }

            LineDataSet dataSet = new LineDataSet(entries, "Prediction");

            dataSet.setColor(ContextCompat.getColor(getContext(), R.color.blue));
            dataSet.setDrawCircles(true);
            dataSet.setDrawCircleHole(false);
            dataSet.setCircleColor(ContextCompat.getColor(getContext(), R.color.blue));

            // Appending to the existing data keeps the mood line. A new prediction set replaces
            // the one shown before.
            LineData lineData = lineChart.getData();
            if (lineData == null){
                lineData = new LineData(dataSet);
            }
            else{
                // The search is case-sensitive on the exact label "Prediction", so only a set
                // added by an earlier call is removed.
                lineData.removeDataSet(lineData.getDataSetByLabel("Prediction", false));
                lineData.addDataSet(dataSet);
            }

            lineData.setDrawValues(false);

            // The chart is cleared and then given the changed LineData again so that it takes up
            // the added set before redrawing.
            lineChart.clear();
            lineChart.setData(lineData);
            lineChart.postInvalidate();

        }
        else if(container == null ){
            lineChart.clear();
            lineChart.postInvalidate();
        }
    }
}
