/*
 * Question record from the server, stored as a DaoModel with id marked @PrimaryKey. parseJSON maps
 * the snake_case keys, such as question_short, onto fields and treats dayturn as optional, with a
 * default of -1. toJson writes every field back under the same keys.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GenericQuestion model provided by the server.
 * <p>
 * <code>[{
 * "id": 3,
 * "question_short": "E",
 * "question": "Excited",
 * "watchface": "*",
 * "dayturn": 1
 * },
 * {
 * "id": 8,
 * "question_short": "a",
 * "question": "Awake",
 * "watchface": "*",
 * "dayturn": -1
 * },
 * {
 * "id": 21,
 * "question_short": "U",
 * "question": "Unwell",
 * "watchface": "*",
 * "dayturn": -1
 * }]
 * </code>
 */

public class GenericQuestionModel extends DaoModel {
    @PrimaryKey
    public Long id;
    public String question;
    public String questionShort;
    public String watchface;
    /**
     * Boxed Integer; parseJSON always sets it, using -1 when the key is absent.
     */
    public Integer dayturn;

    public static GenericQuestionModel parseJSON(JSONObject response) throws JSONException {
        GenericQuestionModel genericQuestionModel = new GenericQuestionModel();
        genericQuestionModel.id = response.getLong("id");
        genericQuestionModel.questionShort = response.getString("question_short");
        genericQuestionModel.question = response.getString("question");
        genericQuestionModel.watchface = response.getString("watchface");
        // Only a missing key falls back to -1. A present value, such as 1 or -1 in the sample, is
        // read as given.
        if (response.has("dayturn")) {
            genericQuestionModel.dayturn = response.getInt("dayturn");
        } else {
            genericQuestionModel.dayturn = -1;
        }
        return genericQuestionModel;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject response = new JSONObject();
        response.put("id", id);
        response.put("question", question);
        response.put("question_short", questionShort);
        response.put("watchface", watchface);
        // dayturn is always written, so parsing the output again keeps an explicit value instead
        // of relying on parseJSON's default.
        response.put("dayturn", dayturn);
        return response;
    }
}
