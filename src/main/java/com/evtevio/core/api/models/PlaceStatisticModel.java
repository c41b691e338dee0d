package com.evtevio.core.api.models;

import com.evtevio.core.models.QuestionStatisticModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class : PlaceStatisticModel
 * <p>
 * Description : The answers given to each question at one of the user's places
 * <p>
 * Read from the "statistics" object of v1/user_places/{id}/statistics:
 * {"questions": [{"question", "watchface", "inverse_colors", "answers": [{"answer", "count"}]}]}
 */
public class PlaceStatisticModel {

    public ArrayList<QuestionStatisticModel> questions;

    /*
     * Public methods
     */

    /**
     * Method that parses the statistics of a place. The "questions" array is required; each entry
     * is parsed by QuestionStatisticModel, in the order sent.
     *
     * @param json the "statistics" object
     * @return the model
     * @throws JSONException when "questions" or a key of a question is missing
     */
    public static PlaceStatisticModel parseJSON(JSONObject json) throws JSONException {
        PlaceStatisticModel model = new PlaceStatisticModel();
        model.questions = new ArrayList<>();

        JSONArray array = json.getJSONArray("questions");
        for (int i = 0; i < array.length(); i++) {
            model.questions.add(QuestionStatisticModel.parseJSON(array.getJSONObject(i)));
        }

        return model;
    }
}
