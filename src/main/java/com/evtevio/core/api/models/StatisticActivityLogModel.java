/*
 * Activity log entry for statistics: parseJson reads id, name, icon and a date parsed with
 * dateFromTimestampLocal, and all four keys are required. getCalendar builds a Calendar from date
 * once and caches it, hour turns its time of day into fractional hours, and getBitmap resolves the
 * icon name through ActivityUtils.
 */
package com.evtevio.core.api.models;

import android.content.Context;
import android.graphics.Bitmap;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import com.evtevio.core.utils.ActivityUtils;
import com.evtevio.core.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticActivityLogModel extends DaoModel{
    public Long id;
    public String name;
    public Date date;
    public String icon;
    private Calendar calendar;

    public static StatisticActivityLogModel parseJson(JSONObject json) throws JSONException{
        StatisticActivityLogModel model = new StatisticActivityLogModel();
        model.id = json.getLong("id");
        model.name = json.getString("name");
        model.date = DateUtils.dateFromTimestampLocal(json.getString("date"));
        model.icon = json.getString("icon");

        return model;
    }

    /**
     * Cached after the first call, so assigning a new date afterwards does not change the returned
     * Calendar.
     */
    public Calendar getCalendar() {
        if(calendar == null){
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        }
        return calendar;
    }

    /**
     * For example 13:45 gives 13 + 45 / 60 = 13.75.
     */
    public float hour(){
        return (float)getCalendar().get(Calendar.HOUR_OF_DAY) + (float)getCalendar().get(Calendar.MINUTE) / 60.0F;
    }

    public Bitmap getBitmap(Context context){
        return ActivityUtils.getBitmap(context, icon);
    }
}
