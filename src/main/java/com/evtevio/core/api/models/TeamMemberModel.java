/*
 * Parses one team member from JSON. All five keys are required, and the two last-input dates are
 * read with DateUtils.dateFromTTimestamp, which is a different parser from the dateFromTimestamp
 * used by the meeting and tree models.
 */
package com.evtevio.core.api.models;

import com.evtevio.core.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMemberModel {

    public Integer id;
    public String name;
    public String mail;
    public Date lastMoodInput;
    public Date lastSensorInput;

    public static TeamMemberModel parseJSON(JSONObject jsonObject) throws JSONException {
        TeamMemberModel model = new TeamMemberModel();

        model.id = jsonObject.getInt("id");
        model.name = jsonObject.getString("name");
        model.mail = jsonObject.getString("mail");
        model.lastMoodInput = DateUtils.dateFromTTimestamp(jsonObject.getString("last_mood_input"));
        model.lastSensorInput = DateUtils.dateFromTTimestamp(jsonObject.getString("last_sensor_input"));

        return model;
    }
}
