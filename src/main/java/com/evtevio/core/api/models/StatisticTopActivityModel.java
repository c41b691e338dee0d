/*
 * Top-activity statistic row holding id, name, average value and icon, parsed by parseJson; all
 * four keys are required, and a missing or unparseable one throws JSONException.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticTopActivityModel extends DaoModel{
    public Long id;
    public String name;
    public Double avg;
    public String icon;

    public static StatisticTopActivityModel parseJson(JSONObject json) throws JSONException{
        StatisticTopActivityModel model = new StatisticTopActivityModel();
        model.id = json.getLong("id");
        model.name = json.getString("name");
        model.avg = json.getDouble("avg");
        model.icon = json.getString("icon");

        return model;
    }
}
