/*
 * Place record built from JSON, where id, latitude, longitude and count are required and throw
 * JSONException when absent.
 */
package com.evtevio.core.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPlaceModel {
    public Integer id;
    public Double latitude;
    public Double longitude;
    public String label;
    public int count;

    public static MyPlaceModel parseJSON(JSONObject json) throws JSONException {
        MyPlaceModel model = new MyPlaceModel();
        model.id = json.getInt("id");
        model.latitude = json.getDouble("latitude");
        model.longitude = json.getDouble("longitude");
        // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so
        // either case gives a null label.
        model.label = json.isNull("label") ? null : json.getString("label");
        model.count = json.getInt("count");

        return model;
    }

}
