package com.evtevio.happimeter;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.evtevio.core.api.callbacks.MeCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.services.SendSurveyDataService;
import com.evtevio.happimeter.utils.PreferenceData;
import com.evtevio.happimeter.utils.SurveyUtils;

import org.robolectric.Robolectric;

import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the main looper run while answers come back from other threads (the backend replacement,
 * started by BackendListener, answers on its own).
 */
public final class TestSupport {

    private TestSupport() {}

    /** Runs the main looper, its clock moving as time passes, until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Runs the main looper, with its clock moved on by the given time, while other threads answer. */
    public static void idle(Duration duration) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(duration.dividedBy(20));
            Thread.sleep(25);
        }
    }

    /** A new mail address: the backend keeps its users for the whole test run. */
    public static String newMail() {
        return "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs a new user up through the app's AuthServices and stores the session as LoginActivity does. */
    public static MeModel signUp(Context context, String mail, String password) {
        AtomicReference<Object> token = new AtomicReference<>();
        AuthServices.signup(context, mail, password, new StringCallback() {
            @Override public void onSuccess(String result) { token.set(result); }
            @Override public void onFailure(int code, String message) { token.set(new AssertionError(message)); }
        });
        waitFor(() -> token.get() != null);
        if (token.get() instanceof AssertionError) throw (AssertionError) token.get();
        PreferenceData.setUserCredentials((String) token.get());

        AtomicReference<MeModel> me = new AtomicReference<>();
        AuthServices.getMe(context, new MeCallback() {
            @Override public void onSuccess(MeModel model) { me.set(model); }
            @Override public void onFailure(int code, String message) { throw new AssertionError(message); }
        });
        waitFor(() -> me.get() != null);
        PreferenceData.setMe(me.get());
        return me.get();
    }

    /**
     * Records a mood as the survey does (SurveyModel.create, the answers, SurveyUtils.insertSurvey)
     * and runs the upload service it starts until the survey is published. Answers are
     * {questionId, value} pairs; the survey's id is made of the user id and the second, so the
     * clock is moved a second on first.
     */
    public static SurveyModel postMood(Context context, long userId, Location location, long activityId, int[]... answers) throws Exception {
        Thread.sleep(1000);
        SurveyModel model = SurveyModel.create(userId, location, null);
        for (int[] answer : answers) {
            model.addAnswer(answer[0], answer[1], -1);
        }
        model.activityId = activityId;
        SurveyUtils.insertSurvey(context, model);
        Robolectric.buildIntentService(SendSurveyDataService.class).create().startCommand(0, 1);
        waitFor(() -> {
            try {
                return Select.from(SurveyModel.class).where("published", "0", WHERE_COMPARATION.EQUAL).execute().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return model;
    }

    /** A location as the location manager gives it. */
    public static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
