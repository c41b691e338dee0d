/*
 * Three tests of GenericQuestionServices.postSurvey against the backend. The first posts a survey
 * with one pleasance answer, reads it back through todaysMoods, and then fetches the workshop
 * question. The second checks that a null survey is answered only by onFailure and that a valid
 * survey posted after it is stored exactly once. The third checks that a post made after the
 * credentials are cleared fails with 401.
 */
package com.evtevio.core.api.services;

import android.app.Application;

import com.evtevio.core.api.callbacks.ConfirmCallback;
import com.evtevio.core.api.callbacks.WorkshopQuestionCallback;
import com.evtevio.core.api.models.WorkshopQuestionModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class GenericQuestionServicesTest extends AppTestCase {

    @Test
    public void postsASurveyAndReadsTheWorkshopQuestion() {
        Application app = RuntimeEnvironment.getApplication();
        SurveyModel survey = SurveyModel.create(TestSupport.signUp(app, TestSupport.newMail(), "secret1").id, null, null);
        // The answer is added as the arguments (question id, value 80, -1).
        survey.addAnswer(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), 80, -1);
        AtomicBoolean posted = new AtomicBoolean();
        GenericQuestionServices.postSurvey(app, survey, new ConfirmCallback() {
            @Override public void onSuccess() { posted.set(true); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(posted::get);

        // The answer comes back as 2, not the 80 added: the backend returns an answer index rather
        // than the raw value.
        assertEquals(2, TestSupport.todaysMoods(app).get(0).getAnswerForQuestionId(2));

        AtomicReference<WorkshopQuestionModel> question = new AtomicReference<>();
        GenericQuestionServices.getWorkshopQuestion(app, new WorkshopQuestionCallback() {
            @Override public void onSuccess(WorkshopQuestionModel model) { question.set(model); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(() -> question.get() != null);
        // Long.valueOf boxes the expected id so it compares equal to the model's Long id.
        assertEquals(Long.valueOf(MoodAnswersUtils.MOOD_QUESTION.WORKSHOP.getId()), question.get().id);
    }

    @Test
    public void reportsASurveyItCannotSendOnlyAsAFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long userId = TestSupport.signUp(app, TestSupport.newMail(), "secret1").id;
        // The list keeps the callbacks in the order they arrive, and the assertion below checks
        // that order.
        List<String> answers = new CopyOnWriteArrayList<>();
        ConfirmCallback callback = new ConfirmCallback() {
            @Override public void onSuccess() { answers.add("posted"); }
            @Override public void onFailure(int code, String response) { answers.add("failed"); }
        };
        // no survey: its JSON cannot be made
        GenericQuestionServices.postSurvey(app, null, callback);
        // A valid survey is posted right after the failing one, with the same callback.
        SurveyModel survey = SurveyModel.create(userId, null, null);
        survey.addAnswer(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), 80, -1);
        GenericQuestionServices.postSurvey(app, survey, callback);
        // Waits only for the valid post's success; the failure for the null survey is expected to
        // be in the list already.
        TestSupport.waitFor(() -> answers.contains("posted"));
        // Runs the looper one more second, so that a late or duplicate callback would still show
        // up in the equality below.
        TestSupport.idle(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("failed", "posted"), answers);
        // Only the valid survey reaches the backend; the null one stores no mood.
        assertEquals(1, TestSupport.todaysMoods(app).size());
    }

    @Test
    public void reportsASurveyRefusedAfterLogout() {
        Application app = RuntimeEnvironment.getApplication();
        SurveyModel survey = SurveyModel.create(TestSupport.signUp(app, TestSupport.newMail(), "secret1").id, null, null);
        survey.addAnswer(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), 80, -1);
        // Clearing the stored credentials acts as a logout. The survey was already built with the
        // user's id.
        PreferenceData.setUserCredentials(null);

        AtomicReference<Object> result = new AtomicReference<>();
        GenericQuestionServices.postSurvey(app, survey, new ConfirmCallback() {
            @Override public void onSuccess() { result.set("posted"); }
            @Override public void onFailure(int code, String response) { result.set(code); }
        });
        // The refusal must reach onFailure with status 401 rather than be reported as posted.
        assertEquals(401, TestSupport.await(result));
    }
}
