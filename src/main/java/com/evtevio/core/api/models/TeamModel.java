/*
 * Parses a team's summary from JSON. id and name are required. isAdmin defaults to false when its
 * key is absent. The optional "mood" object supplies activation and happiness, and -1 stands in
 * wherever the mood or one of its values is unavailable.
 */
package com.evtevio.core.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamModel {
    public Integer id;
    public String name;
    public Integer activation;
    public Integer happiness;
    public Boolean isAdmin;

    public static TeamModel parseJSON(JSONObject jsonObject) throws JSONException {
        TeamModel model = new TeamModel();

        model.id = jsonObject.getInt("id");
        model.name = jsonObject.getString("name");

        if (jsonObject.has("is_admin")) {
            model.isAdmin = jsonObject.getBoolean("is_admin");
        } else {
            model.isAdmin = false;
        }

        if (jsonObject.has("mood")) {
            JSONObject moodObject = jsonObject.getJSONObject("mood");

            // isNull is true both for a JSON null and for a missing key, so either case yields -1.
            if (!moodObject.isNull("activation")) {
                model.activation = moodObject.getInt("activation");
            } else {
                model.activation = -1;
            }

            if (!moodObject.isNull("happiness")) {
                model.happiness = moodObject.getInt("happiness");
            } else {
                model.happiness = -1;
            }
        } else {
            model.activation = -1;
            model.happiness = -1;
        }

        return model;
    }

}
