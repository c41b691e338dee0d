/*
 * Pairs a user token with its MeModel and converts both to and from JSON under the keys token and
 * meModel, so the output of toJson can be read back by the JSON constructor.
 */
package com.evtevio.happimeter.models;

import com.evtevio.core.api.models.MeModel;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUserModel {
    public String userToken;
    public MeModel meModel;

    public ConnectionUserModel(String userToken, MeModel meModel) {
        this.userToken = userToken;
        this.meModel = meModel;
    }

    public ConnectionUserModel( JSONObject jsonObject ) throws JSONException {
        userToken = jsonObject.getString("token");
        meModel = MeModel.parseJSON(jsonObject.getJSONObject("meModel"));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("token", userToken);
            json.put("meModel", meModel.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
