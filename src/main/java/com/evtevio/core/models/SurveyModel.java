/*
 * Represents one mood survey record that is stored through DaoModel and exchanged as JSON.
 * create() starts a new record with a time-based id and an empty answer list. addAnswer and
 * removeAnswer edit that list by question id, and getJson serialises the record with times in
 * seconds. parseJson rebuilds a record from that shape and turns seconds back into a Date. Fields
 * whose keys are absent stay null and do not get the defaults that create() sets.
 */
package com.evtevio.core.models;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;
import br.ixtevan.reflectiondatabase.model.TableDepedency;

import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.core.utils.MoodModelUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyModel extends DaoModel {

    @PrimaryKey
    public Long surveyModelId;

    public Long UserId;

    /**
     * Answers in this survey; the annotation names SurveyAnswerModel's idSurvey field.
     */
    @TableDepedency("idSurvey")
    public List<SurveyAnswerModel> answers;
    public Long activityId;

    public String nodeId;

    public Date timestamp;

    public String phoneVersion;
    public String watchVersion;
    public Boolean hasPosition;
    public Double latitude;
    public Double longitude;
    public Boolean fromWatch;
    public Boolean published;

    public Integer watchBatteryPercentage;

    /**
     * Location is optional; without it hasPosition is false and latitude and longitude stay null.
     * Battery and activity start at -1. For the id, userId 42 at 1000500 ms gives 421000.
     */
    public static SurveyModel create(long userId, Location location, String nodeId) {
        SurveyModel model = new SurveyModel();
        model.UserId = userId;
        model.answers = new ArrayList<SurveyAnswerModel>();
        model.timestamp = new Date();

        if (location != null) {
            model.hasPosition = true;
            model.latitude = location.getLatitude();
            model.longitude = location.getLongitude();
        } else {
            model.hasPosition = false;
        }

        model.fromWatch = false;
        model.nodeId = nodeId;
        model.watchBatteryPercentage = -1;
        // id is the user id followed by the creation time in seconds
        model.surveyModelId = Long.valueOf("" + userId + System.currentTimeMillis() / 1000);
        model.published = false;
        model.activityId = -1L;

        return model;
    }

    /**
     * A second answer for a question already present is ignored, so the first value stays; to
     * replace it, call removeAnswer first.
     */
    public void addAnswer(long questionId, int value, int prediction) {
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).questionId == questionId) return;
        }

        SurveyAnswerModel answerModel = new SurveyAnswerModel();
        answerModel.questionId = questionId;
        answerModel.answer = value;
        answerModel.prediction = prediction;
        answers.add(answerModel);
    }

    /**
     * Removes only the first matching answer, because setting i to the size ends the loop right
     * after the removal; an unknown id leaves the list unchanged.
     */
    public void removeAnswer(long questionId) {
        for (int i = 0; i < answers.size(); i++) {
            if (answers.get(i).questionId == questionId) {
                answers.remove(i);
                i = answers.size();
            }
        }
    }

    public void updateTimestamp() {
        this.timestamp = new Date();
    }

    @Override
    protected int insertConflictAlgorithm() {
        return SQLiteDatabase.CONFLICT_IGNORE;
    }

    /**
     * Epoch milliseconds; a null timestamp throws NullPointerException here.
     */
    public long getTimestamp() {
        return this.timestamp.getTime();
    }

    public long getLocalTimestamp() {
        return DateUtils.utcToLocal(this.getTimestamp()).getTime();
    }

    /**
     * Id and UserId are optional, but timestamp (in seconds, multiplied by 1000 here) and
     * mood_answers are required, and a missing one throws JSONException.
     */
    public static SurveyModel parseJson(JSONObject object) throws JSONException {
        SurveyModel model = new SurveyModel();

        if (object.has("Id")) {
            model.surveyModelId = object.getLong("Id");
        }

        if (object.has("UserId")) {
            model.UserId = object.getLong("UserId");
        }

        model.timestamp = DateUtils.timeInMilisToDate(object.getLong("timestamp") * 1000);

        if (object.has("position")) {
            JSONObject position = object.getJSONObject("position");
            model.hasPosition = true;
            model.latitude = position.getDouble("lat");
            model.longitude = position.getDouble("lon");
        } else {
            model.hasPosition = false;
        }

        JSONObject answers = object.getJSONObject("mood_answers");

        Iterator<String> keys = answers.keys();

        model.answers = new ArrayList<>();
        // Each key is a question id as text, e.g. "7" gives questionId 7; a non-numeric key throws
        // NumberFormatException.
        while (keys.hasNext()) {
            String keyID = keys.next();
            JSONObject answer = answers.getJSONObject(keyID);
            model.answers.add(SurveyAnswerModel.parseJson(Long.valueOf(keyID), answer));
        }

        if (object.has("phone_app_version")) {
            model.phoneVersion = object.getString("phone_app_version");
        }

        if (object.has("watch_app_version")) {
            model.watchVersion = object.getString("watch_app_version");
        }

        if (object.has("nodeId")) {
            model.nodeId = object.getString("nodeId");
        }

        if (object.has("watch_battery_percentage")) {
            model.watchBatteryPercentage = object.getInt("watch_battery_percentage");
        }

        if (object.has("published")) {
            model.published = object.getBoolean("published");
        }

        if (object.has("activity")) {
            model.activityId = object.getLong("activity");
        }

        return model;
    }

    /**
     * Any exception while filling is printed and the object built so far is returned, so callers
     * never receive a JSONException.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", surveyModelId);
            json.put("UserId", UserId);
            // Times are sent in seconds, so 1000500 ms becomes 1000; local_timestamp goes through
            // DateUtils.utcToLocal first.
            json.put("timestamp", this.getTimestamp() / 1000);
            json.put("local_timestamp", this.getLocalTimestamp() / 1000);

            json.put("has_new_format", true);

            JSONObject answers = new JSONObject();

            // Besides the full mood_answers map, answers to the activation and pleasance questions
            // are also written as top-level normalized fields.
            for (int i = 0; i < this.answers.size(); i++) {
                if (this.answers.get(i).questionId.longValue() == MoodAnswersUtils.MOOD_QUESTION.ACTIVATION.getId()) {
                    json.put("activation", MoodModelUtils.normalizeMetric(this.answers.get(i).answer.intValue()));
                } else if (this.answers.get(i).questionId.longValue() == MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId()) {
                    json.put("pleasance", MoodModelUtils.normalizeMetric(this.answers.get(i).answer.intValue()));
                }
                answers.put(this.answers.get(i).questionId.toString(), this.answers.get(i).getAnswerJSONObject());
            }
            json.put("mood_answers", answers);

            // Unboxed directly, so it needs a value; create() and parseJson both always set it.
            if (this.hasPosition) {
                JSONObject position = new JSONObject();
                position.put("lat", this.latitude);
                position.put("lon", this.longitude);
                json.put("position", position);
            }

            json.put("device_id", "");

            if (this.phoneVersion != null) {
                json.put("phone_app_version", this.phoneVersion);
            }

            if (this.watchVersion != null) {
                json.put("watch_app_version", this.watchVersion);
            }

            if (this.nodeId != null) {
                json.put("nodeId", this.nodeId);
            }

            json.put("watch_battery_percentage", this.watchBatteryPercentage);
            json.put("published", this.published);
            json.put("activity", this.activityId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }
}
