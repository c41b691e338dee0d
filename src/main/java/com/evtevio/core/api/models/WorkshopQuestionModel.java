/*
 * Parses a workshop question from JSON and writes it back. toJson emits the same four keys that
 * parseJSON reads, so a model can round-trip through JSON.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkshopQuestionModel extends DaoModel {

    @PrimaryKey
    public Long id;

    public String questionShort;
    public String question;
    public String watchface;

    public static WorkshopQuestionModel parseJSON(JSONObject jsonObject) throws JSONException {
        WorkshopQuestionModel model = new WorkshopQuestionModel();

        model.id = jsonObject.getLong("id");
        model.questionShort = jsonObject.getString("question_short");
        model.question = jsonObject.getString("question");
        model.watchface = jsonObject.getString("watchface");

        return model;
    }

    /**
     * org.json's put removes the key when the value is null, so fields that are null are left out
     * of the result.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", id);
        jsonObject.put("question", question);
        jsonObject.put("question_short", questionShort);
        jsonObject.put("watchface", watchface);

        return jsonObject;
    }
}
