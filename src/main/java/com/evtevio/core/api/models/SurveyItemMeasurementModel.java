/*
 * Single survey question with its short form and answer, parsed from JSON in which every key is
 * optional and a missing key leaves its field null. idSurveyMeasurement is never set by parseJSON.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyItemMeasurementModel extends DaoModel {

    public Integer idSurveyMeasurement;
    public Integer QuestionId;
    public String Question;
    public String QuestionShort;
    public Integer Answer;
    public Integer AnswerDisplay;

    /**
     * A present QuestionId, Answer or AnswerDisplay whose value cannot be read as an int still
     * throws JSONException.
     */
    public static SurveyItemMeasurementModel parseJSON(JSONObject object) throws JSONException{
        SurveyItemMeasurementModel item = new SurveyItemMeasurementModel();
        if(object.has("QuestionId")){
            item.QuestionId = object.getInt("QuestionId");
        }
        if(object.has("Question")){
            item.Question = object.getString("Question");
        }
        if(object.has("QuestionShort")){
            item.QuestionShort = object.getString("QuestionShort");
        }
        if(object.has("Answer")){
            item.Answer = object.getInt("Answer");
        }
        if(object.has("AnswerDisplay")){
            item.AnswerDisplay = object.getInt("AnswerDisplay");
        }


        return item;
    }

}
