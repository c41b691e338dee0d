/*
 * Holds one finished team meeting parsed from JSON, with its duration worked out once at parse
 * time from the start and end dates.
 */
package com.evtevio.core.api.models;

import com.evtevio.core.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMeeting {
    public Integer id;
    public String teamName;
    public Date startedAt;
    public Date finishedAt;
    public Boolean isMaster;
    public Integer memberCount;
    /**
     * Derived only in parseJson; there is no setter.
     */
    private long meetingTime;

    public static TeamMeeting parseJson(JSONObject jsonObject) throws JSONException {
        TeamMeeting model = new TeamMeeting();

        model.id = jsonObject.getInt("id");
        model.teamName = jsonObject.getString("team_name");
        model.startedAt = DateUtils.dateFromTimestamp(jsonObject.getString("started_at"));
        model.finishedAt = DateUtils.dateFromTimestamp(jsonObject.getString("finished_at"));
        model.isMaster = jsonObject.getBoolean("is_master");
        model.memberCount = jsonObject.getInt("member_count");

        // For example, a start of 10:00:00 and an end of 10:30:00 give 1,800,000 ms. An end before
        // the start gives a negative value.
        model.meetingTime = model.finishedAt.getTime() - model.startedAt.getTime(); // in milliseconds

        return model;
    }

    public long getMeetingTime() {
        return meetingTime;
    }
}
