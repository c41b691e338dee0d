/*
 * Tests SurveyActivity from opening to upload. Every test starts signed up with fine location
 * granted. open starts the survey, feeds it a location and waits for the first question; answer
 * sets the seek bar and confirms; chooseActivity picks an activity icon and confirms it. The tests
 * check that a finished survey reaches the backend with its answers, location and activity, that
 * an answer changed after going back is the one uploaded, that an offline survey uses the stored
 * questions and activities and uploads when the network returns, that a missing answer or closing
 * shows a dialog, and that the looping loading animation draws a frame on every invalidate.
 */
package com.evtevio.happimeter.activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtevio.core.api.callbacks.StatisticActivityLogCallback;
import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.models.StatisticActivityLogModel;
import com.evtevio.core.api.services.ActivitiesServices;
import com.evtevio.core.api.services.StatisticsServices;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.AnimatedImageView;
import com.evtevio.happimeter.utils.ConnectionStateMonitor;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SurveyActivityTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logInWithLocation() {
        // Each test starts with a fresh signed-up user and fine location granted, so the survey
        // can read the simulated position.
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void recordsAMoodFromMainToTheBackend() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.survey_button).performClick();
        // Opens the intent MainActivity started, so the survey runs as launched from the main
        // screen.
        SurveyActivity survey = open(shadowOf(main).getNextStartedActivity());
        // Shows the coordinates that open simulates, latitude first.
        assertEquals("47.3769, 8.5417", ((TextView) survey.findViewById(R.id.location_text)).getText().toString());
        // the questions loaded are kept for offline use
        TestSupport.waitFor(() -> DaoModel.rowCount(GenericQuestionModel.class) == 3);

        // the lowest place of the seek bar, which shows the lowest face
        answer(survey, 2);
        answer(survey, 40);
        answer(survey, 90);
        String activity = chooseActivity(survey, 2);
        TestSupport.runStartedServices();
        // Zero unpublished surveys means the services started by the survey have finished the
        // upload.
        TestSupport.waitFor(() -> unpublished() == 0);

        MoodModel mood = backendMood();
        // The answers go, in order of asking, to questions 1, 2 and 5: seek bar places 2, 40 and
        // 90 are stored as 0, 1 and 2.
        assertEquals(0, mood.getAnswerForQuestionId(1));
        assertEquals(1, mood.getAnswerForQuestionId(2));
        assertEquals(2, mood.getAnswerForQuestionId(5));
        assertEquals(47.3769, mood.latitude, 1e-6);
        // The chosen activity is the first entry of this week's activity log.
        assertEquals(activity, activityLog().get(0).name);

        MainActivity after = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A newly built main screen must show one child in bar_layout once its data loads.
        TestSupport.waitFor(() -> ((ViewGroup) after.findViewById(R.id.bar_layout)).getChildCount() == 1);
    }

    @Test
    public void uploadsAnAnswerChangedAfterGoingBack() throws Exception {
        SurveyActivity survey = open(null);
        answer(survey, 10);
        answer(survey, 90);
        TextView question = survey.findViewById(R.id.question);
        // Back returns from the third question to the second; answering it with 10 replaces the
        // earlier 90, so question 2 uploads as 0.
        survey.findViewById(R.id.back_button).performClick();
        TestSupport.waitFor(survey, () -> question.getText().toString().equals("How pleasent do you feel?"));
        answer(survey, 10);
        answer(survey, 40);
        chooseActivity(survey, 0);
        TestSupport.runStartedServices();
        TestSupport.waitFor(() -> unpublished() == 0);

        assertEquals(0, backendMood().getAnswerForQuestionId(2));
    }

    @Test
    public void offlineUsesTheQuestionsAndActivitiesOfTheLastOnlineSurveyAndUploadsWhenTheNetworkReturns() throws Exception {
        AtomicReference<Object> created = new AtomicReference<>();
        // Chess exists only after this call, so finding it offline shows the activity list came
        // from local storage.
        ActivitiesServices.createActivity(app, "Chess", "act_card", TestSupport.strings(created));
        TestSupport.await(created);
        SurveyActivity online = open(null);
        // The online survey must have stored three questions and some activities before the
        // network is taken away.
        TestSupport.waitFor(() -> DaoModel.rowCount(GenericQuestionModel.class) == 3 && DaoModel.rowCount(ActivityModel.class) > 0);
        online.finish();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The network and its info are kept so the same ones can be added back later;
        // clearAllNetworks then leaves the device offline.
        Network network = manager.getActiveNetwork();
        NetworkInfo info = manager.getActiveNetworkInfo();
        connectivity.clearAllNetworks();
        // the network monitor as this process's start enables it
        Field instance = ConnectionStateMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the private static field lets enable run as though no monitor had been created
        // yet.
        instance.set(null, null);
        ConnectionStateMonitor.enable(app);

        SurveyActivity survey = open(null);
        answer(survey, 10);
        answer(survey, 90);
        answer(survey, 40);
        ViewGroup icons = survey.findViewById(R.id.activities_icons);
        int chess = 0;
        while (!((ActivityModel) icons.getChildAt(chess).getTag()).name.equals("Chess")) chess++;
        chooseActivity(survey, chess);
        // Offline the survey shows not_internet_view, keeps its one survey unpublished and starts
        // no service.
        TestSupport.waitFor(survey, () -> survey.findViewById(R.id.not_internet_view).getVisibility() == View.VISIBLE);
        assertEquals(1, unpublished());
        assertNull(shadowOf(app).getNextStartedService());

        // Adding the network back and calling onAvailable on each registered callback replays the
        // network's return; the services then started upload the survey.
        connectivity.addNetwork(network, info);
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        TestSupport.runStartedServices();
        TestSupport.waitFor(() -> unpublished() == 0);
        // The second answer, 90, arrives as 2 for question 2.
        assertEquals(2, backendMood().getAnswerForQuestionId(2));
        assertEquals("Chess", activityLog().get(0).name);
    }

    @Test
    public void wantsAnAnswerAndAsksBeforeQuitting() {
        SurveyActivity survey = open(null);
        // the seek bar starts at its middle: untouched, it selects no face
        survey.findViewById(R.id.confirmButton).performClick();
        assertEquals(survey.getString(R.string.DIALOG_SURVEY_NO_ANSWER), TestSupport.dialogMessage());

        // Closing asks first; confirming finishes the activity and leaves no survey row stored.
        survey.closePressed(null);
        assertEquals(survey.getString(R.string.DIALOG_QUIT_SURVEY), TestSupport.dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();
        assertTrue(survey.isFinishing());
        assertEquals(0, DaoModel.rowCount(SurveyModel.class));
    }

    @Test
    public void loadingAnimationShowsAFrameAtEveryStepOfItsLoop() {
        // the survey's loading picture has four frames, fewer than the view buffers
        List<Boolean> frames = Collections.synchronizedList(new ArrayList<>());
        AnimatedImageView loading = new AnimatedImageView(app) {
            // Each invalidate is turned into an immediate onDraw on a Canvas that only notes
            // whether a bitmap was drawn, so every animation step records true or false.
            @Override public void postInvalidate() {
                boolean[] drawn = {false};
                onDraw(new Canvas() {
                    @Override public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) { drawn[0] = true; }
                });
                frames.add(drawn[0]);
            }
        };
        loading.setDrawableResource(R.array.world);
        loading.setLooping(true);
        loading.startAnimation();
        // At least ten steps over four frames go round the loop more than twice, covering the wrap
        // back to the first frame.
        TestSupport.waitFor(() -> frames.size() >= 10);
        loading.stopAnimation();
        // A single false means some step had no frame ready to draw.
        assertFalse(frames.contains(false));
    }

    /** Opens the survey with the intent given, the device's location coming in, until the first question shows. */
    private SurveyActivity open(Intent intent) {
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(TestSupport.location(47.3769, 8.5417));
        TestSupport.waitFor(survey, () -> survey.findViewById(R.id.survey_layout).getVisibility() == View.VISIBLE);
        return survey;
    }

    /** Puts the seek bar at the given place, confirms, and waits for the next question or the activities. */
    private static void answer(SurveyActivity survey, int progress) {
        TextView question = survey.findViewById(R.id.question);
        String asked = question.getText().toString();
        ((SeekBar) survey.findViewById(R.id.answer_seekbar)).setProgress(progress);
        survey.findViewById(R.id.confirmButton).performClick();
        // The wait ends on a new question text, or on the activities or finish layout after the
        // last question, where the text may not change.
        TestSupport.waitFor(survey, () -> !question.getText().toString().equals(asked)
                || survey.findViewById(R.id.activities_layout).getVisibility() == View.VISIBLE
                || survey.findViewById(R.id.finish_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Selects the icon at index, confirms the choice and returns the name from the icon's
     * ActivityModel tag so callers can check what was uploaded.
     */
    private static String chooseActivity(SurveyActivity survey, int index) {
        View icon = ((ViewGroup) survey.findViewById(R.id.activities_icons)).getChildAt(index);
        icon.performClick();
        survey.confirmActivityPressed(null);
        return ((ActivityModel) icon.getTag()).name;
    }

    private static int unpublished() {
        try {
            // Counts surveys stored with published 0; query errors fail the test as
            // AssertionError.
            return Select.from(SurveyModel.class).where("published", "0", WHERE_COMPARATION.EQUAL).execute().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** This week's activity log of the user, as the backend gives it. */
    private List<StatisticActivityLogModel> activityLog() {
        AtomicReference<List<StatisticActivityLogModel>> log = new AtomicReference<>();
        // Today's date selects the current week; a failure ends the test.
        StatisticsServices.getActivityLog(app, new Date(), new StatisticActivityLogCallback() {
            @Override public void onSuccess(List<StatisticActivityLogModel> response) { log.set(response); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(() -> log.get() != null);
        return log.get();
    }

    /** The one mood the backend holds for the user today. */
    private MoodModel backendMood() {
        ArrayList<MoodModel> moods = TestSupport.todaysMoods(app);
        // Exactly one mood must exist, so a second upload of the same survey fails here.
        assertEquals(1, moods.size());
        return moods.get(0);
    }
}
