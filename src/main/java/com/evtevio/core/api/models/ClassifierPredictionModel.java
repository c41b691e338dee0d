/*
 * Holds one prediction per question id, read from a JSON object's "predictions" array. parseJSON
 * turns each array entry into a PedictionModel and stores it under its question_id, and
 * predictionForQuestion looks one up by id. toJson rebuilds the array by putting each map key back
 * into its entry as question_id. The private constructor means that only parseJSON creates
 * instances.
 */
package com.evtevio.core.api.models;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifierPredictionModel {
    /**
     * Maps a question id to its prediction. If the input holds duplicate question_id values, the
     * entry parsed last replaces the earlier ones.
     */
    private HashMap<Integer, PedictionModel> predictions;

    private ClassifierPredictionModel() {
        predictions = new HashMap<>();
    }

    public static ClassifierPredictionModel parseJSON(JSONObject response) throws JSONException {
        ClassifierPredictionModel classifierPredictionModel = new ClassifierPredictionModel();

        JSONArray predictions = response.getJSONArray("predictions");

        for (int i = 0; i < predictions.length(); i++) {
            JSONObject tmpJSON = predictions.getJSONObject(i);
            int id = tmpJSON.getInt("question_id");
            classifierPredictionModel.predictions.put(id, new PedictionModel(tmpJSON));
        }
        return classifierPredictionModel;
    }

    /**
     * Returns null when no prediction was parsed for that question id.
     */
    public PedictionModel predictionForQuestion(int question) {
        return predictions.get(question);
    }

    public JSONObject toJson() {
        JSONObject response = new JSONObject();
        try {
            JSONArray predictions = new JSONArray();
            // HashMap iteration order is unspecified, so the rebuilt array can list questions in a
            // different order than the input did.
            for (Integer q :
                    this.predictions.keySet()) {
                predictions.put(this.predictions.get(q).toJson(q));
            }
            response.put("predictions", predictions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Holds the name and integer prediction for one question. The question id is not stored here;
     * it lives only as the outer map key and is passed back into toJson.
     */
    public static class PedictionModel {
        private String name;
        private int prediction;

        public PedictionModel(JSONObject tmpJSON) throws JSONException {
            this.name = tmpJSON.getString("name");
            this.prediction = tmpJSON.getInt("prediction");
        }

        public String getName() {
            return name;
        }

        public int getPrediction() {
            return prediction;
        }

        /**
         * q supplies the question_id that was dropped when the entry became a map value, so the
         * output has the same shape as parseJSON's input.
         */
        public JSONObject toJson(int q) throws JSONException {
            JSONObject response = new JSONObject();
            response.put("question_id", q);
            response.put("prediction", this.prediction);
            response.put("name", this.name);
            return response;
        }
    }
}
