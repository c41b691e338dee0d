/*
 * Parses one question's answer statistics from JSON, keeping every answer with its count and
 * noting which answer value was most common. When inverse_colors is 1, answer values 0 and 2 are
 * swapped in the stored answers, but only after the top answer is picked. So modelForAnswer
 * searches the swapped values, while topAnswer keeps the value as received.
 */
package com.evtevio.core.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionStatisticModel {

    public String question;
    public String watchface;
    public int inverseColors;
    public ArrayList<AnswerStatisticModel> answers;
    public int topAnswer;

    public static QuestionStatisticModel parseJSON(JSONObject json) throws JSONException {
        QuestionStatisticModel model = new QuestionStatisticModel();
        model.question = json.getString("question");
        model.watchface = json.getString("watchface");
        model.inverseColors = json.getInt("inverse_colors");

        JSONArray array = json.getJSONArray("answers");

        model.answers = new ArrayList<>();

        // Starting below any count lets the first answer win, and ties go to the higher answer
        // value: counts {0:5, 2:5, 1:3} end with topAnswer 2. With no answers topAnswer stays at
        // its default 0.
        int topCount = -1;

        for (int i = 0; i < array.length(); i++) {
            AnswerStatisticModel answerModel = AnswerStatisticModel.parseJSON(array.getJSONObject(i));
            model.answers.add(answerModel);

            if (answerModel.count > topCount || (answerModel.count == topCount && answerModel.answer > model.topAnswer)) {
                topCount = answerModel.count;
                model.topAnswer = answerModel.answer;
            }

            if (model.inverseColors == 1 && answerModel.answer == 0) answerModel.answer = 2;
            else if (model.inverseColors == 1 && answerModel.answer == 2) answerModel.answer = 0;

        }

        return model;
    }

    /**
     * Returns the first answer with that value, or null when none matches.
     */
    public AnswerStatisticModel modelForAnswer(int answer) {
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).answer == answer) return answers.get(i);
        }

        return null;
    }

    public static class AnswerStatisticModel {

        public int answer;
        public int count;

        public static AnswerStatisticModel parseJSON(JSONObject json) throws JSONException {
            AnswerStatisticModel answerModel = new AnswerStatisticModel();
            answerModel.answer = json.getInt("answer");
            answerModel.count = json.getInt("count");
            return answerModel;
        }

    }

}
