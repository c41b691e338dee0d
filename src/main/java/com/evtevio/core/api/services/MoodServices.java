/*
 * Fetches the moods recorded between two days. The calendars are widened to whole days and
 * converted to epoch seconds in the path v1/moods/from/{start}/to/{end}. Each entry of the reply's
 * moods array is then parsed into a MoodModel for the callback. A missing moods key or a malformed
 * entry becomes failure -1, and server failures pass through unchanged.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.MoodsCallback;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoodServices {
    public static void getMoodTimeFrame(Context context, Calendar startDate, Calendar endDate,
                                        final MoodsCallback callback){
        // Uses the start of startDate's day and the end of endDate's day, so passing the same
        // calendar twice covers one whole day.
        Calendar realStartDate = DateUtils.calendarForStartOfDay(startDate);
        Calendar realEndDate = DateUtils.calendarForEndOfDay(endDate);

        // Integer division truncates milliseconds to seconds; Locale.UK keeps the %d digits in
        // ASCII on any device locale.
        String url = String.format(Locale.UK, "v1/moods/from/%d/to/%d",
                realStartDate.getTimeInMillis() / 1000,
                realEndDate.getTimeInMillis() / 1000);

        HMConnection.connectWithMethod(
                context,
                HMConnection.ConnectionMethod.GET,
                url,
                null,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try{
                            JSONArray moods = response.getJSONArray("moods");

                            ArrayList<MoodModel> models = new ArrayList<>();
                            // The list keeps the reply's order; unlike the classifier interval
                            // call, entries are neither merged nor sorted.
                            for(int i = 0; i < moods.length(); ++i){
                                JSONObject jsonMood = moods.getJSONObject(i);
                                MoodModel model = MoodModel.parseJSON(jsonMood);
                                models.add(model);
                            }

                            callback.onSuccess(models);
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            callback.onFailure(-1, ex.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        callback.onFailure(statusCode, errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONArray response) {}
                });
    }
}
