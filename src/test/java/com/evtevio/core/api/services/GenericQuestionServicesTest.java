package com.evtevio.core.api.services;

import android.app.Application;

import com.evtevio.core.api.callbacks.ConfirmCallback;
import com.evtevio.core.api.callbacks.WorkshopQuestionCallback;
import com.evtevio.core.api.models.WorkshopQuestionModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class GenericQuestionServicesTest extends AppTestCase {

    @Test
    public void postsASurveyAndReadsTheWorkshopQuestion() {
        Application app = RuntimeEnvironment.getApplication();
        SurveyModel survey = SurveyModel.create(TestSupport.signUp(app, TestSupport.newMail(), "secret1").id, null, null);
        survey.addAnswer(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), 80, -1);
        AtomicBoolean posted = new AtomicBoolean();
        GenericQuestionServices.postSurvey(app, survey, new ConfirmCallback() {
            @Override public void onSuccess() { posted.set(true); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(posted::get);

        assertEquals(2, TestSupport.todaysMoods(app).get(0).getAnswerForQuestionId(2));

        AtomicReference<WorkshopQuestionModel> question = new AtomicReference<>();
        GenericQuestionServices.getWorkshopQuestion(app, new WorkshopQuestionCallback() {
            @Override public void onSuccess(WorkshopQuestionModel model) { question.set(model); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(() -> question.get() != null);
        assertEquals(Long.valueOf(MoodAnswersUtils.MOOD_QUESTION.WORKSHOP.getId()), question.get().id);
    }
}
