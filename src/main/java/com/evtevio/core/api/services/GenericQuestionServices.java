/*
 * Fetches the generic mood questions together with their activities, fetches the workshop
 * question, and posts survey answers, all through HMConnection. Fetch replies have named arrays or
 * objects parsed into models for the callback, and parse errors become code -1. Survey posting has
 * an asynchronous form that reports through ConfirmCallback. It also has synchronous forms that
 * return the boolean from connectSync and accept an optional user token. Each method builds its
 * own request, and nothing is shared between calls.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.ConfirmCallback;
import com.evtevio.core.api.callbacks.GenericQuestionCallback;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.WorkshopQuestionCallback;
import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.api.models.WorkshopQuestionModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks are invoked without null checks, so each method needs a non-null callback.
 */
public class GenericQuestionServices {

    //region Constructor

    public GenericQuestionServices(){}

    //endregion Constructor

    //region Methods

    public static void getGenericQuestions(Context context, final GenericQuestionCallback callback){
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/moods/genericquestions", null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // Both questions and activities are required. If either key is missing, the
                    // whole call fails with -1 and neither list is delivered.
                    JSONArray jsonQuestions = response.getJSONArray("questions");
                    ArrayList<GenericQuestionModel> questions = new ArrayList<>();
                    for(int i = 0; i < jsonQuestions.length(); ++i){
                        GenericQuestionModel question = GenericQuestionModel.parseJSON(jsonQuestions.getJSONObject(i));
                        questions.add(question);
                    }

                    JSONArray jsonActivities = response.getJSONArray("activities");
                    ArrayList<ActivityModel> activities = new ArrayList<>();
                    for(int i = 0; i < jsonActivities.length(); ++i){
                        ActivityModel activity = ActivityModel.parseJSON(jsonActivities.getJSONObject(i));
                        activities.add(activity);
                    }

                    // Both lists are delivered together, each in the order of its array in the
                    // reply.
                    callback.onSuccess(questions, activities);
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

    /**
     * Same parsing as getGenericQuestions, sent through sendSync with the given token.
     */
    public static void getGenericQuestionsSync(Context context, String userToken, final GenericQuestionCallback callback){
        // The request goes to the same GET endpoint as getGenericQuestions, with a null body plus
        // userToken.
        HMConnection.sendSync(context, HMConnection.ConnectionMethod.GET, "v1/moods/genericquestions", null, userToken, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    JSONArray jsonQuestions = response.getJSONArray("questions");
                    ArrayList<GenericQuestionModel> questions = new ArrayList<>();
                    for(int i = 0; i < jsonQuestions.length(); ++i){
                        GenericQuestionModel question = GenericQuestionModel.parseJSON(jsonQuestions.getJSONObject(i));
                        questions.add(question);
                    }

                    JSONArray jsonActivities = response.getJSONArray("activities");
                    ArrayList<ActivityModel> activities = new ArrayList<>();
                    for(int i = 0; i < jsonActivities.length(); ++i){
                        ActivityModel activity = ActivityModel.parseJSON(jsonActivities.getJSONObject(i));
                        activities.add(activity);
                    }

                    callback.onSuccess(questions, activities);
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

    /**
     * model.getJson builds the body. Any exception thrown there stops the method before a request
     * is made.
     */
    public static void postSurvey(Context context, SurveyModel model, final ConfirmCallback callback){
        JSONObject data = new JSONObject();
        try{
            data = model.getJson();
        }catch (Exception ex){
            ex.printStackTrace();
            // Reports status 1 here, while the parse failures in this class use -1.
            callback.onFailure(1, ex.getMessage());
            return;
        }

        // The reply content is never read; a JSONObject or a JSONArray reply both count as
        // success.
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/moods-generic", data, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess();
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                callback.onFailure(statusCode, errorMessage);
            }
        });
    }

    public static boolean postSurveySync(Context context, SurveyModel model){
        // Passes a null token, so HMConnection.connectSync uses the default one.
        return postSurveySync(context, null, model);
    }

    /**
     * Logs, builds the body from the model, and returns the result of connectSync directly; no
     * callback is involved.
     */
    public static boolean postSurveySync(Context context, String userToken, SurveyModel model){
        LogUtils.log("GenericQuestionServices", "postSurveySync()");
        JSONObject data = model.getJson();

        return HMConnection.connectSync(context, HMConnection.ConnectionMethod.POST, "v1/moods-generic", data, userToken);
    }

    /**
     * Fetches one workshop question and hands it to the callback as a WorkshopQuestionModel.
     */
    public static void getWorkshopQuestion(Context context, final WorkshopQuestionCallback callback){
        HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/moods/workshopquestion", null, new HMSimpleCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try{
                    // The reply holds a single question object, not an array; a missing key fails
                    // with -1.
                    JSONObject jsonQuestion = response.getJSONObject("question");
                    WorkshopQuestionModel question = WorkshopQuestionModel.parseJSON(jsonQuestion);
                    callback.onSuccess(question);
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

    //endregion Methods
}
