package com.evtevio.happimeter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.evtevio.core.api.callbacks.MeCallback;
import com.evtevio.core.api.callbacks.MoodsCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.api.services.MoodServices;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.services.SendSurveyDataService;
import com.evtevio.happimeter.activities.MainActivity;
import com.evtevio.happimeter.activities.NewMeetingActivity;
import com.evtevio.happimeter.customViews.MenuItemView;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.PreferenceData;
import com.evtevio.happimeter.utils.SurveyUtils;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.WearableStandIn;
import com.google.android.wearable.intent.RemoteIntent;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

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

    /**
     * As waitFor, stepping the activity's view animations to the looper's clock at each turn, as
     * drawing its frames would (nothing draws here, and a view animation ends only as it is drawn).
     */
    public static void waitFor(Activity activity, BooleanSupplier condition) {
        waitFor(() -> {
            step(activity.getWindow().getDecorView());
            return condition.getAsBoolean();
        });
    }

    private static void step(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            if (!animation.isInitialized()) {
                animation.initialize(view.getWidth(), view.getHeight(), view.getWidth(), view.getHeight());
            }
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            step(((ViewGroup) view).getChildAt(i));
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

    /** Makes an earlier signed-up user the logged-in one again, storing its session as signUp does. */
    public static void logIn(String token, MeModel me) {
        PreferenceData.setUserCredentials(token);
        PreferenceData.setMe(me);
    }

    /** Sends the logged-in user's friend request to the user (accepting theirs, if any) through FriendsServices. */
    public static void addFriend(Context context, long userId) {
        AtomicReference<String> answer = new AtomicReference<>();
        FriendsServices.addFriend(context, userId, new StringCallback() {
            @Override public void onSuccess(String message) { answer.set(message); }
            @Override public void onFailure(int code, String message) { answer.set("failed: " + message); }
        });
        waitFor(() -> answer.get() != null);
        if (answer.get().startsWith("failed")) throw new AssertionError(answer.get());
    }

    /**
     * Records a mood as the survey does (SurveyModel.create, the answers, SurveyUtils.insertSurvey)
     * and runs the upload service it starts until the survey is published. Answers are
     * {questionId, value} pairs; the survey's id is made of the user id and the second, so the
     * clock is moved a second on first.
     */
    public static SurveyModel postMood(Context context, long userId, Location location, long activityId, int[]... answers) throws Exception {
        return postMood(context, userId, 0, location, activityId, answers);
    }

    /** As postMood, for a mood recorded the given number of days ago (as a watch hands over older moods). */
    public static SurveyModel postMood(Context context, long userId, int daysAgo, Location location, long activityId, int[]... answers) throws Exception {
        Thread.sleep(1000);
        SurveyModel model = SurveyModel.create(userId, location, null);
        model.timestamp = new Date(model.timestamp.getTime() - daysAgo * 86400000L);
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

    /** An empty Wear data layer, and the app's watch connection made afresh for this test's application. */
    public static void resetWear() {
        WearableStandIn.reset();
        RemoteIntent.startedIntents.clear();
        ConnectionUtils.getInstance().terminate();
        ConnectionUtils.initialize(RuntimeEnvironment.getApplication());
        settle();
    }

    /** Lets what the data layer posted run: its tasks answer their listeners only as time passes. */
    public static void settle() {
        try {
            idle(Duration.ofMillis(100));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a data item as a watch node does (the JSON as a string under "data") and lets it be delivered. */
    public static void putFromWatch(String nodeId, String path, JSONObject json) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putString("data", json.toString());
        WearableStandIn.putDataItemFrom(nodeId, request.asPutDataRequest());
        settle();
    }

    /** The JSON the phone wrote at the path for the watch to read, or null when there is none. */
    public static JSONObject phoneData(String path) {
        DataItem item = WearableStandIn.getDataItem(Uri.parse("wear://" + WearableStandIn.LOCAL_NODE_ID + path));
        try {
            return item == null ? null : new JSONObject(DataMapItem.fromDataItem(item).getDataMap().getString("data"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs, as Android would, each upload service the app has started since the last call. */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Opens a screen as a logged-in user does: MainActivity, then the drawer item with the given
     * title; shows the activity that item starts, which must be the given one.
     */
    public static <T extends Activity> T openFromDrawer(int title, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(title), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            while (view != null && !(view instanceof MenuItemView)) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            if (view != null) {
                view.findViewById(R.id.background).performClick();
                break;
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("the drawer did not open " + screen.getSimpleName());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The message of the dialog shown last (HMDialogBuilder's title), or null while none with a message shows. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.titulo);
        return title == null || title.getText().length() == 0 ? null : title.getText().toString();
    }

    /** How many buffers have been read from the microphone that phoneWithSensors gives. */
    public static final AtomicInteger microphoneReads = new AtomicInteger();

    /**
     * Gives the phone an accelerometer and a microphone (RECORD_AUDIO granted) through Robolectric's
     * sensor manager and audio record; each buffer, one every 10 ms, holds the sample level gives.
     */
    public static void phoneWithSensors(IntSupplier level) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                Arrays.fill(buffer, offset, offset + size, (short) level.getAsInt());
                microphoneReads.incrementAndGet();
                return size;
            }
        });
    }

    /** Gives the accelerometer's listeners, once one is registered, a reading (x, y, z). */
    public static void accelerometer(Context context, float... values) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        waitFor(() -> !shadowOf(manager).getListeners().isEmpty());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(values).build());
    }

    /** Calibrates as a user does on NewMeetingActivity: lays the phone flat, confirms, speaks, saves. */
    public static void calibrate(NewMeetingActivity activity) {
        accelerometer(activity, 0.2f, 0.4f, 9.8f);
        activity.findViewById(R.id.confirm_button).performClick();
        int read = microphoneReads.get();
        waitFor(() -> microphoneReads.get() > read + 20);
        activity.saveButtonPressed(null);
    }

    /** A callback that puts the answer, or "failed: " and the message, in the reference. */
    public static StringCallback strings(AtomicReference<Object> result) {
        return new StringCallback() {
            @Override public void onSuccess(String response) { result.set(response); }
            @Override public void onFailure(int code, String response) { result.set("failed: " + response); }
        };
    }

    /** Waits for the answer put in the reference, and takes it out. */
    public static Object await(AtomicReference<Object> result) {
        waitFor(() -> result.get() != null);
        return result.getAndSet(null);
    }

    /** The moods the backend holds today for the logged-in user, read through MoodServices. */
    public static ArrayList<MoodModel> todaysMoods(Context context) {
        AtomicReference<ArrayList<MoodModel>> moods = new AtomicReference<>();
        MoodServices.getMoodTimeFrame(context, Calendar.getInstance(), Calendar.getInstance(), new MoodsCallback() {
            @Override public void onSuccess(ArrayList<MoodModel> list) { moods.set(list); }
            @Override public void onFailure(int code, String reason) { throw new AssertionError(reason); }
        });
        waitFor(() -> moods.get() != null);
        return moods.get();
    }
}
