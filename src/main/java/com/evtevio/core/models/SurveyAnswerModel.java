/*
 * Holds one question's answer within a survey, read from and written back to JSON.
 */
package com.evtevio.core.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import com.evtevio.core.utils.MoodModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyAnswerModel extends DaoModel {

    public Long idSurvey;
    public Long questionId;
    public Integer answer;
    public Integer prediction;

    /**
     * The value comes from answer_new_scale, and a missing prediction becomes -1; idSurvey is left
     * null here.
     */
    public static SurveyAnswerModel parseJson(long questionId, JSONObject object) throws JSONException {
        SurveyAnswerModel model = new SurveyAnswerModel();

        model.questionId = questionId;
        model.answer = object.getInt("answer_new_scale");

        if (object.has("prediction")) {
            model.prediction = object.getInt("prediction");
        } else {
            model.prediction = -1;
        }

        return model;
    }

    /**
     * Writes the answer twice, once through MoodModelUtils.normalizeMetric as answer and once
     * unchanged as answer_new_scale.
     */
    public JSONObject getAnswerJSONObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("answer", MoodModelUtils.normalizeMetric(answer.intValue()));
        object.put("answer_new_scale", answer);
        object.put("prediction", prediction);
        return object;
    }

}
