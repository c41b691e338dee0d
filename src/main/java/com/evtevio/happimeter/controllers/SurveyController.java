/*
 * Runs a survey session: it loads questions and activities, walks the user through the questions
 * one at a time, then through an optional activity choice, and finally saves the filled survey.
 * Loading fetches the lists through SurveyLoader, replaces the locally stored copies and then
 * calls setQuestionsAndActivities. Separately, a location message creates the SurveyModel that
 * collects the answers. The shared index questionIn and the inActivity flag track the current
 * step, and answer and back messages move them forward and backward. Results reach the UI only as
 * events sent through notifyHandlers.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;

import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.queries.Delete;
import br.ixtevan.reflectiondatabase.queries.InsertMany;

import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.core.utils.SurveyLoader;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.PreferenceData;
import com.evtevio.happimeter.utils.SurveyUtils;

import java.util.ArrayList;
import java.util.List;

public class SurveyController extends Controller {

    // Listen messages
    public static final int MESSAGE_LOAD_SURVEY = 1;
    public static final int MESSAGE_ANSWER_QUESTION = 5;
    public static final int MESSAGE_BACK_QUESTION = 8;
    public static final int MESSAGE_LOCATION_FOUND = 11;
    public static final int MESSAGE_ACTIVITY_CONFIRMED = 14;

    // Events
    public static final int LOAD_SURVEY_START = 2;
    public static final int LOAD_SURVEY_END_SUCCESS = 3;
    public static final int LOAD_SURVEY_END_EMPTY = 4;
    public static final int NEW_QUESTION_ON = 6;
    public static final int SURVEY_ENDED = 7;
    public static final int QUESTION_BACKED = 9;
    public static final int NO_QUESTION_BACK = 10;
    public static final int LOAD_ACTIVITIES_END_SUCCESS = 12;
    public static final int MOVE_TO_ACTIVITIES = 13;
    public static final int ACTIVITIES_BACKED = 15;

    // Data
    private ArrayList<GenericQuestionModel> questions;
    private ArrayList<ActivityModel> activities;
    private SurveyModel currentSurvey;
    /**
     * Index of the question being shown. It equals questions.size() once the activity step is
     * reached.
     */
    private int questionIn;
    private boolean inActivity = false;

    public SurveyController(Context context) {
        super(context);
    }

    public void setQuestionsAndActivities(List<GenericQuestionModel> questionsList,
                                          List<ActivityModel> activitiesList) {
        questions = new ArrayList<GenericQuestionModel>();
        if (questionsList != null) {
        	// Only the filtered questions are kept for the session, while the loader callback
        	// stores the unfiltered list in the database.
        	questions.addAll(SurveyLoader.filterQuestions(questionsList,false));
        }
        activities = new ArrayList<ActivityModel>();
        if (activitiesList != null) {
            activities.addAll(activitiesList);
        }
        // Activities are announced even when the question list comes out empty.
        notifyHandlers(LOAD_ACTIVITIES_END_SUCCESS, activities);

        questionIn = 0;
        inActivity = false;

        // The success event needs both the questions and a survey from MESSAGE_LOCATION_FOUND, and
        // whichever arrives second sends it. If questions exist but no survey has been created
        // yet, nothing is sent here, and the location handler sends the event later.
        if (questions.size() > 0 && currentSurvey != null) {
            notifyHandlers(LOAD_SURVEY_END_SUCCESS, questions);
        } else if (questions.size() == 0) {
            notifyHandlers(LOAD_SURVEY_END_EMPTY, null);
        }
    }

    private void loadSuvey() {
        notifyHandlers(LOAD_SURVEY_START, null);

        if (NetworkUtils.isOnline(mContext)) {
            notifyHandlers(R.id.OK_NETWORK, null);
        } else {
            notifyHandlers(R.id.NO_NETWORK, null);
        }

        SurveyLoader.loadSurvey(mContext, new SurveyLoader.SurveyLoaderCallback() {
            @Override
            public void didLoadSurvey(List<GenericQuestionModel> questionsList,
                                      List<ActivityModel> activitiesList) {
                // clear the database and save the new list
                GenericQuestionModel[] questionsArray = questionsList.toArray(new GenericQuestionModel[questionsList.size()]);
                try {
                    Delete.from(GenericQuestionModel.class).executeAsync(null);

                    InsertMany.into(GenericQuestionModel.class).addModel(questionsArray).executeAsync(null);

                    Delete.from(ActivityModel.class).executeAsync(null);
                    InsertMany.into(ActivityModel.class).addModel(activitiesList.toArray(new ActivityModel[activitiesList.size()])).executeAsync(null);
                } catch (ColumnNotFoundException e) {
                    e.printStackTrace();
                }
                SurveyController.this.setQuestionsAndActivities(questionsList, activitiesList);
            }
        });
    }

    private void answerQuestion(int answer) {
        if (currentSurvey != null) {
            // An answer of -1 records nothing but still advances the index, so the question is
            // skipped.
            if (answer != -1) {
                currentSurvey.addAnswer(questions.get(questionIn).id, answer, -1);
            }

            questionIn++;

            // Example with three questions: answering at questionIn 2 makes it 3, which is not
            // below 3. The survey then moves to activities if there are any, or else ends and is
            // saved.
            if (questionIn < questions.size()) {
                notifyHandlers(NEW_QUESTION_ON, questions.get(questionIn));
            } else {
                // go to activities
                if (activities.size() > 0) {
                    inActivity = true;
                    notifyHandlers(MOVE_TO_ACTIVITIES, null);
                } else {
                    // end survey
                    notifyHandlers(SURVEY_ENDED, null);
                    SurveyUtils.insertSurvey(mContext, currentSurvey);
                }
            }
        }
    }

    private void backQuestion() {
        if (currentSurvey != null) {
            if (inActivity) {
                inActivity = false;

                // From the activity step questionIn equals questions.size(), so it must drop
                // first, to the last question, whose answer is then removed.
                questionIn--;
                currentSurvey.removeAnswer(questions.get(questionIn).id);
                notifyHandlers(ACTIVITIES_BACKED, questions.get(questionIn));
            } else {
                // At index 0 there is nowhere to go back, so handlers are told and nothing
                // changes.
                if (questionIn > 0) {
                    // Steps back first, then removes the answer of the question returned to, so
                    // that a new answer to it is kept (addAnswer keeps the first one).
                    questionIn--;
                    currentSurvey.removeAnswer(questions.get(questionIn).id);
                    notifyHandlers(QUESTION_BACKED, questions.get(questionIn));
                } else {
                    notifyHandlers(NO_QUESTION_BACK, null);
                }
            }
        }
    }

    public int getQuestionIn() {
        return this.questionIn;
    }


    public void activityConfirmed(ActivityModel activity) {
        // The chosen activity's id is set before the survey is saved, so it becomes part of the
        // stored record.
        currentSurvey.activityId = activity.id;

        // end survey
        notifyHandlers(SURVEY_ENDED, null);
        SurveyUtils.insertSurvey(mContext, currentSurvey);
    }


    @Override
    public boolean handleMessage(int message, Object data) {
        switch (message) {
            case MESSAGE_LOAD_SURVEY: {
                loadSuvey();
            }
            return true;
            case MESSAGE_ANSWER_QUESTION: {
                // The data must be an Integer, because unboxing null throws NullPointerException.
                int selectedAns = ((Integer) data).intValue();
                answerQuestion(selectedAns);
            }
            return true;
            case MESSAGE_BACK_QUESTION: {
                backQuestion();
            }
            return true;
            case MESSAGE_LOCATION_FOUND: {
                // Each location message builds a new SurveyModel, which replaces any earlier one
                // together with its answers.
                currentSurvey = SurveyModel.create(PreferenceData.getMe().id, (Location) data, ConnectionUtils.getInstance().getLocalNodeId());
                // A failed lookup of the app version only leaves phoneVersion unset, and the
                // survey is still used.
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    currentSurvey.phoneVersion = pInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This is the other half of the hand-off in setQuestionsAndActivities: when
                // questions were loaded first, their success event is sent here.
                if (questions != null && questions.size() > 0 && currentSurvey != null) {
                    notifyHandlers(LOAD_SURVEY_END_SUCCESS, questions);
                }
            }
            return true;
            case MESSAGE_ACTIVITY_CONFIRMED: {
                activityConfirmed((ActivityModel) data);
            }
            return true;
        }

        return false;
    }
}
