/*
 * Holds one activity's statistics parsed from JSON and orders instances by count from highest to
 * lowest, so a sorted list puts the most frequent activity first.
 */
package com.evtevio.core.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStatisticModel implements Comparable<ActivityStatisticModel> {

    public int id;
    public String name;
    public int count;
    public String icon;

    public static ActivityStatisticModel parseJSON(JSONObject json) throws JSONException {
        ActivityStatisticModel model = new ActivityStatisticModel();
        model.id = json.getInt("id");
        model.name = json.getString("name");
        model.count = json.getInt("count");
        model.icon = json.getString("icon");
        return model;
    }

    @Override
    public int compareTo(ActivityStatisticModel o) {
        // The comparison is reversed: a larger count on the other item returns 1, so counts 3 and
        // 7 sort as 7, 3.
        if (o.count > count) {
            return 1;
        } else if (o.count == count) {
            return 0;
        }
        return -1;
    }

}
