/*
 * Weather attached to a mood: parseJSON reads name and temperature as strings and leaves idMood
 * null, which MoodModel.parseJSON then sets to the owning mood's id.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import org.json.JSONException;
import org.json.JSONObject;

public class MoodWeatherModel extends DaoModel {
    public Integer idMood;

    public String name;
    public String temperature;

    public static MoodWeatherModel parseJSON(JSONObject object) throws JSONException{
        MoodWeatherModel weather = new MoodWeatherModel();
        weather.name = object.getString("name");
        weather.temperature = object.getString("temperature");
        return weather;
    }
}
