/*
 * Wraps the server's classifier endpoints. Each static method builds a relative URL, sends it
 * through HMConnection with an HMSimpleCallback, and turns the JSON reply into models for the
 * caller's callback. The generic prediction is parsed into one ClassifierPredictionModel, either
 * through connectWithMethod or through sendSync with an optional user token. The interval request
 * turns two calendars into whole-day bounds in epoch seconds. It then folds the returned entries
 * into SimpleClassifierPredictionModel objects, one per run of equal timestamps, and sorts them
 * before delivery. Parse errors are reported as code -1 with the exception message.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.ClassifierPredictionCallback;
import com.evtevio.core.api.callbacks.ClassifierPredictionListCallback;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.models.ClassifierPredictionModel;
import com.evtevio.core.api.models.SimpleClassifierPredictionModel;
import com.evtevio.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request methods, so no instance is needed to call them, and no state is kept
 * between requests.
 */
public class ClassifierServices {

    //region Constructor

    public ClassifierServices(){}

    //endregion Constructor

    //region Methods

    /**
     * Gets the generic prediction of the classifier
     *
     * @param context used as access to the network
     * @param callback what the calling method should do with the server's response
     */
    public static void getClassifierPrediction(Context context,
                                               final ClassifierPredictionCallback callback){
        String url = "v1/classifier/prediction_generic";

        // The body is null for this GET. A reply that arrives as a JSONArray reaches the empty
        // overload below, and the caller gets no callback for it.
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, url, null,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // parseJSON may throw JSONException; the catch below turns it into a
                            // failure with code -1 instead of a model.
                            ClassifierPredictionModel model = ClassifierPredictionModel.parseJSON(response);
                            // A null callback is allowed here: the request is still sent and the
                            // result is simply dropped.
                            if(callback != null){
                                callback.onSuccess(model);
                            }
                        }catch (JSONException ex){
                            ex.printStackTrace();
                            if(callback != null){
                                // -1 marks a local parse failure, while onFailure below forwards
                                // the status code and message from HMConnection unchanged.
                                callback.onFailure(-1, ex.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if(callback != null){
                            callback.onFailure(statusCode, errorMessage);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray response) {}
                });
    }

    /**
     * Passes a null token, so HMConnection.sendSync uses the default one.
     */
    public static void getClassifierPredictionSync(Context context,
                                                   final ClassifierPredictionCallback callback){
        getClassifierPredictionSync(context, null, callback);
    }

    /**
     * Uses the same parsing and null-callback handling as getClassifierPrediction, but the request
     * goes through sendSync, which receives userToken along with the URL and null body.
     */
    public static void getClassifierPredictionSync(Context context, String userToken,
                                                   final ClassifierPredictionCallback callback){
        String url = "v1/classifier/prediction_generic";
        JSONObject data = null;
        HMConnection.ConnectionMethod method = HMConnection.ConnectionMethod.GET;

        HMConnection.sendSync(context, method, url, data, userToken, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    ClassifierPredictionModel model = ClassifierPredictionModel.parseJSON(response);
                    if(callback != null){
                        callback.onSuccess(model);
                    }
                }catch (JSONException ex){
                    ex.printStackTrace();
                    if(callback != null){
                        callback.onFailure(-1, ex.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                if(callback != null){
                    callback.onFailure(statusCode, errorMessage);
                }
            }

            @Override
            public void onSuccess(JSONArray response) {}
        });
    }

    /**
     * callback must be non-null here, since every path calls it directly. startDate and endDate
     * may hold any time of day, because they are widened to whole days before the request.
     */
    public static void getClassifierPredictionByInterval(Context context,
                                                         Calendar startDate,
                                                         Calendar endDate,
                                                         final ClassifierPredictionListCallback callback){
        Calendar realStartDate = DateUtils.calendarForStartOfDay(startDate);
        Calendar realEndDate = DateUtils.calendarForEndOfDay(endDate);

        // Integer division truncates milliseconds to seconds, so a bound of 86,400,999 ms becomes
        // 86400 in the path. Locale.UK keeps the %d digits in ASCII whatever the device locale.
        String url = String.format(Locale.UK, "v1/classifier/predictionByInterval/%d/to/%d",
                realStartDate.getTimeInMillis() / 1000,
                realEndDate.getTimeInMillis() / 1000);

        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, url, null,
                new HMSimpleCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // A reply without a predictions key delivers null rather than a list.
                            // An empty predictions array instead delivers an empty list, since the
                            // loop never runs.
                            if(response.has("predictions")) {
                                JSONArray objs = response.getJSONArray("predictions");

                                ArrayList<SimpleClassifierPredictionModel> models = new ArrayList<>();

                                // Entries sharing a timestamp are merged into one model
                                SimpleClassifierPredictionModel model = null;
                                // Only adjacent entries merge. Timestamps A, A, B, A yield three
                                // models (A, B, A), and within a run a later entry's activation or
                                // pleasance overwrites an earlier one.
                                for (int i = 0; i < objs.length(); i++) {
                                    JSONObject jsonObject = objs.getJSONObject(i);

                                    if (model == null) {
                                        model = new SimpleClassifierPredictionModel();
                                        // -1 stays in activation and happiness when no entry of
                                        // the run carries that key.
                                        model.activation = -1;
                                        model.happiness = -1;
                                        model.timestamp = jsonObject.getString("timestamp");
                                    } else if (jsonObject.getString("timestamp").compareTo(model.timestamp) != 0) {
                                        // Stores the finished run before a new model is started
                                        // for the new timestamp.
                                        models.add(model);
                                        model = new SimpleClassifierPredictionModel();
                                        model.activation = -1;
                                        model.happiness = -1;
                                        model.timestamp = jsonObject.getString("timestamp");
                                    }

                                    if (jsonObject.has("activation")) {
                                        model.activation = jsonObject.getInt("activation");
                                    }

                                    if (jsonObject.has("pleasance")) {
                                        // The server's pleasance value is stored in the happiness
                                        // field.
                                        model.happiness = jsonObject.getInt("pleasance");
                                    }

                                    // The timestamp check never stores the last run, so it is
                                    // added here once the final entry's fields are applied.
                                    if (i == objs.length() - 1) {
                                        models.add(model);
                                    }
                                }

                                // Order comes from the model's own compareTo, so the server's
                                // order is not kept.
                                Collections.sort(models);
                                callback.onSuccess(models);
                            }else{
                                callback.onSuccess(null);
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                            callback.onFailure(-1, e.getMessage());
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

    //endregion Methods
}
