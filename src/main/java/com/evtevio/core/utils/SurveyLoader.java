/*
 * Supplies the survey's questions and activities to a caller through SurveyLoaderCallback. Online,
 * it asks the server with either the plain or the sync request. Offline, or after a server
 * failure, it reads the stored questions, substitutes three built-in questions when none are
 * stored, and then runs a second query for the stored activities before calling back once with
 * both. filterQuestions separately narrows a question list to the current day turn.
 */
package com.evtevio.core.utils;

import android.content.Context;

import br.ixtevan.reflectiondatabase.queries.Select;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import com.evtevio.core.api.callbacks.GenericQuestionCallback;
import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.api.services.GenericQuestionServices;

import java.util.ArrayList;
import java.util.List;

public class SurveyLoader {

    /**
     * Receives both lists in a single call, and the offline path never passes null for either of
     * them.
     */
    public interface SurveyLoaderCallback{
        void didLoadSurvey(List<GenericQuestionModel> questions, List<ActivityModel> activities);
    }

    /**
     * Makes the plain server request, with no user token.
     */
    public static void loadSurvey(Context context, SurveyLoaderCallback callback){
        loadSurvey(context, false, null, callback);
    }

    public static void loadSurveySync(Context context, SurveyLoaderCallback callback){
        loadSurveySync(context, null, callback);
    }

    /**
     * Both sync entry points end in the same private loader with sync set to true, and only this
     * one lets the caller supply a token.
     */
    public static void loadSurveySync(Context context, String userToken, SurveyLoaderCallback callback){
        loadSurvey(context, true, userToken, callback);
    }

    /**
     * Any server failure falls back to the offline load, so the callback is reached on every path.
     * userToken is only passed along on the sync request.
     */
    private static void loadSurvey(Context context, boolean sync, final String userToken, final SurveyLoaderCallback callback) {
        if (NetworkUtils.isOnline(context)) {
            // The sync flag only picks which service call is made. Both success paths hand the
            // server lists straight to the caller without storing them in this class.
            if (sync) {
                GenericQuestionServices.getGenericQuestionsSync(context, userToken, new GenericQuestionCallback() {
                    @Override
                    public void onSuccess(ArrayList<GenericQuestionModel> questions, ArrayList<ActivityModel> activities) {
                        callback.didLoadSurvey(questions, activities);
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        loadSurveyOffline(callback);
                    }
                });
            } else {
                GenericQuestionServices.getGenericQuestions(context, new GenericQuestionCallback() {
                    @Override
                    public void onSuccess(ArrayList<GenericQuestionModel> questions, ArrayList<ActivityModel> activities) {
                        callback.didLoadSurvey(questions, activities);
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        loadSurveyOffline(callback);
                    }
                });
            }
        } else {
            loadSurveyOffline(callback);
        }
    }

    public static void loadSurveyOffline(final SurveyLoaderCallback callback) {
        // All stored questions are read with no day-turn filter, and that filtering is left to
        // filterQuestions.
        Select.from(GenericQuestionModel.class).executeAsync(new AsyncQueryCallback<GenericQuestionModel>() {
            @Override
            public void onBack(List<GenericQuestionModel> genericQuestionModels) {
                // An empty table is treated like a missing result, so a first offline run still
                // yields a survey with three default questions.
                if(genericQuestionModels == null || genericQuestionModels.size() == 0){
                    genericQuestionModels = new ArrayList<>();

                    // The defaults have ids 1, 2 and 5, all with dayturn -1, which filterQuestions
                    // keeps whatever the current turn is.
                    GenericQuestionModel model1 = new GenericQuestionModel();
                    model1.id = Long.valueOf(1);
                    model1.question = "How active do you feel?";
                    model1.questionShort = "activity";
                    model1.watchface = "activation";
                    model1.dayturn = -1; //All day turns
                    genericQuestionModels.add(model1);

                    GenericQuestionModel model2 = new GenericQuestionModel();
                    model2.id = Long.valueOf(2);
                    model2.question = "How pleasent do you feel?";
                    model2.questionShort = "happiness";
                    model2.watchface = "pleasance";
                    model2.dayturn = -1; //All day turns
                    genericQuestionModels.add(model2);

                    GenericQuestionModel model5 = new GenericQuestionModel();
                    model5.id = Long.valueOf(5);
                    model5.question = "Are you stressed?";
                    model5.questionShort = "stress";
                    model5.watchface = "stress";
                    model5.dayturn = -1; //All day turns
                    genericQuestionModels.add(model5);
                }

                // Activities are loaded only after the questions arrive, so the callback fires
                // once with both lists.
                loadActivitiesOffline(callback, genericQuestionModels);
            }
        });
    }

    private static void loadActivitiesOffline(final SurveyLoaderCallback callback, final List<GenericQuestionModel> questions) {

        Select.from(ActivityModel.class).executeAsync(new AsyncQueryCallback<ActivityModel>() {
            @Override
            public void onBack(List<ActivityModel> activities) {
                // No defaults are added for activities, so an empty table passes on an empty list.
                if (activities == null) {
                    activities = new ArrayList<>();
                }

                callback.didLoadSurvey(questions, activities);
            }
        });
    }

    /**
     * Keeps the questions whose dayturn equals the target turn or is -1. With byDayTurn false, the
     * target is -1 itself, so only all-day questions survive. For example, turns {-1, 0, 2} with
     * current turn 2 give {-1, 2} when filtering by turn and {-1} otherwise.
     */
    public static ArrayList<GenericQuestionModel> filterQuestions(List<GenericQuestionModel> questions, boolean byDayTurn){

        ArrayList<GenericQuestionModel> filterQuestions = new ArrayList<>();

        int dayTurn = byDayTurn ? HMUtils.getCurrentDayTurn() : -1;

        for (int i = 0; i < questions.size(); i++) {
            if(questions.get(i).dayturn == dayTurn || questions.get(i).dayturn == -1){
                filterQuestions.add(questions.get(i));
            }
        }
        return filterQuestions;
    }
}
