/*
 * One answer to a mood question, parsed from JSON. It stores answer, question_id as question, the
 * question text as questionString, and watchface. parseJSON never sets idMood, so it stays null.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MoodAnswersModel extends DaoModel {
    public Integer answer;
    public Integer question;
    public Integer idMood;
    public String questionString;
    public String watchface;

    public static MoodAnswersModel parseJSON(JSONObject response) throws JSONException {
        MoodAnswersModel answerModel = new MoodAnswersModel();
        answerModel.answer = response.getInt("answer");
        answerModel.question = response.getInt("question_id");
        answerModel.questionString = response.getString("question");
        answerModel.watchface = response.getString("watchface");

        return answerModel;
    }
}
