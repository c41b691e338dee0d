/*
 * Daily average pleasantness parsed from JSON, with the primary key derived from the date's epoch
 * milliseconds.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;

import com.evtevio.core.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticPleasanceByDayModel extends DaoModel{
    @PrimaryKey
    public Long dateID;

    public Double average;
    public Date date;

    public static StatisticPleasanceByDayModel parseJson(JSONObject json) throws JSONException{
        StatisticPleasanceByDayModel model = new StatisticPleasanceByDayModel();
        model.average = json.getDouble("avg");
        model.date = DateUtils.dateFromTimestamp(json.getString("date"));
        // Since dateID comes from the parsed date, two entries for the same instant share a
        // primary key.
        model.dateID = model.date.getTime();

        return model;
    }

    public String formatDate(){
        return DateUtils.monthDayString(date);
    }

    /**
     * Returns a Calendar day constant, 1 for Sunday through 7 for Saturday.
     */
    public int dayOfWeek(){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_WEEK);
    }
}
