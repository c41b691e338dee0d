/*
 * Prediction of activation and happiness at a timestamp string, read from and written to JSON. A
 * missing score is stored as -1, and a missing timestamp is replaced by the current full timestamp
 * at parse time. compareTo and getMinutesOfDay both parse timestamp again through DateUtils on
 * every call.
 */
package com.evtevio.core.api.models;

import com.evtevio.core.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleClassifierPredictionModel implements Comparable<SimpleClassifierPredictionModel>{
	
	public int activation;
	public int happiness;
	public String timestamp;

	public static SimpleClassifierPredictionModel parseJSON(JSONObject json) throws JSONException{
		SimpleClassifierPredictionModel model = new SimpleClassifierPredictionModel();

		if(json.has("activation")){
			model.activation = json.getInt("activation");
		}else{
			model.activation = -1;
		}

		if(json.has("happiness")){
			model.happiness = json.getInt("happiness");
		}else{
			model.happiness = -1;
		}

		if(json.has("timestamp")){
			model.timestamp = json.getString("timestamp");
		}else{
			model.timestamp = DateUtils.fullTimestamp();
		}
		
		return model;
	}
	
	/**
	 * Leaves out any score equal to -1, so a score missing at parse time is also missing here; a
	 * null timestamp is left out as well.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		
		try {
			if(activation != -1){
				json.put("activation", activation);
			}
			if(happiness != -1){
				json.put("happiness", happiness);
			}
			if(timestamp != null){
				json.put("timestamp", timestamp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}

	/**
	 * Uses the default Calendar time zone; for example a timestamp at 08:05 gives 8 * 60 + 5 =
	 * 485.
	 */
	public int getMinutesOfDay(){
		Calendar c = Calendar.getInstance();
		Date d = DateUtils.dateFromTimestamp(timestamp);
		c.setTime(d);
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int minutes = c.get(Calendar.MINUTE);
		return hours * 60 + minutes;
	}

	/**
	 * Orders ascending by the parsed instant, so sorting puts the earliest prediction first and
	 * equal instants compare as 0.
	 */
	@Override
	public int compareTo(SimpleClassifierPredictionModel model) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(DateUtils.dateFromTimestamp(timestamp));

		Calendar c2 = Calendar.getInstance();
		c2.setTime(DateUtils.dateFromTimestamp(model.timestamp));

		if( c1.getTimeInMillis() < c2.getTimeInMillis() ) {
			return -1;
		} else if( c1.getTimeInMillis() > c2.getTimeInMillis() ) {
			return 1;
		} else {
			return 0;
		}

	}
}
