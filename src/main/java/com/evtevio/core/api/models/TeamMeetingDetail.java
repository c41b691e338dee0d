/*
 * Holds one member's speaking statistics within a meeting. setSpeechTime must run after parseJson,
 * because it reads speechCount, and getSpeechTime reads what setSpeechTime stored.
 */
package com.evtevio.core.api.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMeetingDetail {
    public String name;
    public String mail;
    public Integer speechCount;
    public Integer rating;
    public float percent;
    private long speechTime;

    public static TeamMeetingDetail parseJson(JSONObject jsonObject) throws JSONException {
        TeamMeetingDetail model = new TeamMeetingDetail();

        model.name = jsonObject.getString("name");
        model.mail = jsonObject.getString("mail");
        model.speechCount = jsonObject.getInt("speech_count");
        model.rating = jsonObject.getInt("rating");

        return model;
    }

    /**
     * percent comes from integer division, so fractions are dropped. For example, 1 of 3 speeches
     * gives 100 / 3 = 33, and a 600,000 ms meeting then gives 198,000 ms. A zero maximum is
     * treated as 1 to avoid dividing by zero.
     */
    public void setSpeechTime(long maxSpeechCount, long meetingTime) {
        maxSpeechCount = maxSpeechCount == 0 ? 1 : maxSpeechCount;
        percent = (speechCount * 100) / maxSpeechCount;
        speechTime = (long) (meetingTime * percent / 100F); // in milliseconds
    }

    /**
     * Formats the time as H:MM:SS with the hours unwrapped, so 198,000 ms becomes "0:03:18".
     */
    public String getSpeechTime() {
        long seconds = speechTime / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        return String.format("%d:%02d:%02d", hours, minutes - 60 * hours, seconds - 60 * minutes);
    }
}
