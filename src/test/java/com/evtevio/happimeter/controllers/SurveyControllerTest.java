/*
 * Gives a SurveyController a location, two questions with dayturn −1 and one activity. It answers
 * both questions, confirms the activity, loads the same lists again and steps back once. The last
 * handler message must be NO_QUESTION_BACK, and the current question index must be 0.
 */
package com.evtevio.happimeter.controllers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SurveyControllerTest extends AppTestCase {

    @Test
    public void staysAtTheFirstQuestionOfASurveyLoadedAgainAfterAnActivityWasConfirmed() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        List<Integer> told = new ArrayList<>();
        SurveyController controller = new SurveyController(app);
        // Records the what of every message the controller posts, in order, once the main looper
        // runs.
        controller.addHandler(new Handler(Looper.getMainLooper(), message -> told.add(message.what)));
        List<GenericQuestionModel> questions = new ArrayList<>();
        for (long id = 1; id <= 2; id++) {
            GenericQuestionModel question = new GenericQuestionModel();
            question.id = id;
            question.dayturn = -1;
            questions.add(question);
        }
        ActivityModel activity = new ActivityModel();
        activity.id = 3L;
        List<ActivityModel> activities = List.of(activity);

        // The location is given before the questions are set.
        controller.handleMessage(SurveyController.MESSAGE_LOCATION_FOUND, TestSupport.location(47.37, 8.54));
        controller.setQuestionsAndActivities(questions, activities);
        controller.handleMessage(SurveyController.MESSAGE_ANSWER_QUESTION, 1);
        controller.handleMessage(SurveyController.MESSAGE_ANSWER_QUESTION, 2);
        controller.handleMessage(SurveyController.MESSAGE_ACTIVITY_CONFIRMED, activity);
        // Loads the same question and activity lists again after the confirmation; the back step
        // that follows applies to this fresh load.
        controller.setQuestionsAndActivities(questions, activities);
        controller.handleMessage(SurveyController.MESSAGE_BACK_QUESTION);
        // The handler's messages wait on the main looper, so it is idled before told is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SurveyController.NO_QUESTION_BACK, (int) told.get(told.size() - 1));
        assertEquals(0, controller.getQuestionIn());
    }
}
