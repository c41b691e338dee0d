/*
 * Holds one mood entry parsed from JSON: its answers, weather, optional position and prediction
 * flag, plus helpers that read the answers and the time of day. parseJSON builds the whole tree
 * and copies moodId into each answer's and the weather's idMood, the field the dependency
 * annotations name, so every child carries its parent's id. Instances order by timestamp through
 * compareTo.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;
import br.ixtevan.reflectiondatabase.model.TableDepedency;

import com.google.android.gms.maps.model.LatLng;
import com.evtevio.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoodModel extends DaoModel implements Comparable<MoodModel>{
    @PrimaryKey
    public Integer moodId ;
    public Integer userId;
    public Date timestamp;

    /**
     * Filled by parseJSON in the order of the mood_answers array; firstWatchFace and firstAnswer
     * read index 0.
     */
    @TableDepedency(value = "idMood")
    public List<MoodAnswersModel> moodAnswers;

    public Boolean prediction;
    public Double latitude;
    public Double longitude;

    @TableDepedency(value = "idMood")
    public MoodWeatherModel weather;

    /**
     * A missing id, timestamp, mood_answers, weather, position or is_prediction key throws
     * JSONException; only latitude and longitude inside position are optional.
     */
    public static MoodModel parseJSON(JSONObject object) throws JSONException{
        MoodModel mood = new MoodModel();
        mood.moodId = object.getInt("id");
        mood.timestamp = DateUtils.dateFromTimestamp(object.getString("timestamp"));
        mood.moodAnswers = new ArrayList<MoodAnswersModel>();
        JSONArray jsonArray = object.getJSONArray("mood_answers");
        for(int i = 0; i < jsonArray.length(); i++){
            MoodAnswersModel answer = MoodAnswersModel.parseJSON(jsonArray.getJSONObject(i));
            answer.idMood = mood.moodId;
            mood.moodAnswers.add(answer);
        }
        MoodWeatherModel weatherModel = MoodWeatherModel.parseJSON(object.getJSONObject("weather"));
        weatherModel.idMood = mood.moodId;
        mood.weather = weatherModel;
        JSONObject position = object.getJSONObject("position");
        // If latitude parses but longitude fails, latitude stays set and longitude stays null, and
        // getLatLng then returns null because it needs both.
        try {
            mood.latitude = position.getDouble("latitude");
            mood.longitude = position.getDouble("longitude");
        }catch (Exception e){}
        // Any value other than 1, including 0 or 2, gives false.
        mood.prediction = object.getInt("is_prediction") == 1;

        return mood;
    }

    @Override
    public int compareTo(MoodModel storeModel) {
        return timestamp.compareTo(storeModel.timestamp);
    }

    /**
     * Returns the answer of the first entry whose question equals questionId, scanning in list
     * order, or -1 when none matches.
     */
    public int getAnswerForQuestionId(int questionId){
        for(int i = 0; i < moodAnswers.size(); i++){
            if(moodAnswers.get(i).question.intValue() == questionId){
                return moodAnswers.get(i).answer;
            }
        }
        return -1;
    }

    /**
     * Built on the first call that finds both coordinates and cached after that, so later changes
     * to latitude or longitude are not reflected.
     */
    private LatLng latLng;
    public LatLng getLatLng(){
        if(latLng == null && latitude != null && longitude != null){
            latLng = new LatLng(latitude, longitude);
        }
        return latLng;
    }

    /**
     * Uses the default Calendar time zone; for example 14:35 gives 14 * 60 + 35 = 875.
     */
    public int getMinutesOfDay(){
        Calendar c = Calendar.getInstance();
        c.setTime(timestamp);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);
        return hours * 60 + minutes;
    }

    public String firstWatchFace() {
        if(moodAnswers.size() > 0){
            return moodAnswers.get(0).watchface;
        }else{
            return null;
        }
    }

    /**
     * Returns 0, not -1, when the answer list is empty.
     */
    public int firstAnswer() {
        if(moodAnswers.size() > 0){
            return moodAnswers.get(0).answer;
        }else{
            return 0;
        }
    }
}
