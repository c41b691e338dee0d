/*
 * Acts as the watch on the Wearable data layer through WearableStandIn and TestSupport. Data-layer
 * state is reset before every test. batch wraps one model's JSON in a one-item array together with
 * a timestamp. count and published check the phone's local database through Select. Each test then
 * checks what the phone stored, marked as published, deleted or wrote back for the watch.
 */
package com.evtevio.happimeter.services;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.SensorItemMeasurementModel;
import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.services.SendSensorDataService;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.PreferenceData;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import static com.evtevio.happimeter.TestSupport.phoneData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The paired watch's data layer jobs, with the run acting as the watch node: batches the watch
 * writes, and the messages it sends and the data items the phone answers with.
 */
public class WatchServicesTest extends AppTestCase {

    /**
     * Taken from Robolectric when each test instance is built, so every test uses its own
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyDataLayer() {
        TestSupport.resetWear();
    }

    @Test
    public void storesAndUploadsTheWatchBatches() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        SensorMeasurementModel sensor = SensorMeasurementModel.build(me.id, "watch");
        sensor.add(SensorItemMeasurementModel.build("HeartRate", 3, 70.0, 1.0, 70.0, 69.0, 70.0, 71.0, 68.0, 72.0));
        SurveyModel survey = SurveyModel.create(me.id, null, "watch");
        survey.addAnswer(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), 3, -1);

        // Both batches carry the current full timestamp, and runStartedServices runs the services
        // their arrival started.
        TestSupport.putFromWatch("watch", "/sensorMeasurements", batch("measurements", sensor.getJson(), DateUtils.fullTimestamp()));
        TestSupport.putFromWatch("watch", "/surveyAnswers", batch("answers", survey.getJson(), DateUtils.fullTimestamp()));
        TestSupport.runStartedServices();

        // Waits until the local database holds exactly one row for each model and that row's
        // published field is true.
        TestSupport.waitFor(() -> published(SensorMeasurementModel.class, "sensorMeasurementId", sensor.sensorMeasurementId)
                && published(SurveyModel.class, "surveyModelId", survey.surveyModelId));
        // Once imported, both of the watch's data items must be gone, and exactly one mood must
        // count for today.
        assertNull(WearableStandIn.getDataItem(Uri.parse("wear://watch/sensorMeasurements")));
        assertNull(WearableStandIn.getDataItem(Uri.parse("wear://watch/surveyAnswers")));
        assertEquals(1, TestSupport.todaysMoods(app).size());
    }

    @Test
    public void skipsABatchOlderThanTheLastImport() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // A current batch is imported first, so a last import time exists.
        TestSupport.putFromWatch("watch", "/sensorMeasurements", batch("measurements", SensorMeasurementModel.build(me.id, "watch").getJson(), DateUtils.fullTimestamp()));
        SensorMeasurementModel old = SensorMeasurementModel.build(me.id, "watch");
        // The old measurement gets a negative id, so its row can be told apart from the first
        // batch's.
        old.sensorMeasurementId = (long) -me.id;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Stamped one hour (3,600,000 ms) earlier, in UTC. It must not be stored, yet its data
        // item must still be removed.
        TestSupport.putFromWatch("watch", "/sensorMeasurements", batch("measurements", old.getJson(), format.format(new Date(System.currentTimeMillis() - 3600000))));

        assertTrue(Select.from(SensorMeasurementModel.class).where("sensorMeasurementId", old.sensorMeasurementId, WHERE_COMPARATION.EQUAL).execute().isEmpty());
        assertNull(WearableStandIn.getDataItem(Uri.parse("wear://watch/sensorMeasurements")));
    }

    @Test
    public void importsASurveyBatchStampedBeforeThePhoneTimeOfTheLastImport() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // a phone that has imported no survey batch yet, from a watch whose clock is behind
        PreferenceData.setLastSurveyTimestamp(null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SurveyModel first = SurveyModel.create(me.id, null, "watch");
        first.addAnswer(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), 3, -1);
        TestSupport.putFromWatch("watch", "/surveyAnswers", batch("answers", first.getJson(), format.format(new Date(System.currentTimeMillis() - 3600000))));
        SurveyModel later = SurveyModel.create(me.id, null, "watch");
        later.surveyModelId = (long) -me.id;
        later.addAnswer(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), 1, -1);
        TestSupport.putFromWatch("watch", "/surveyAnswers", batch("answers", later.getJson(), format.format(new Date(System.currentTimeMillis() - 1800000))));

        // The later batch must still be stored, exactly once.
        assertEquals(1, Select.from(SurveyModel.class).where("surveyModelId", later.surveyModelId, WHERE_COMPARATION.EQUAL).execute().size());
    }

    @Test
    public void uploadsAtMostTwentyMeasurementsARun() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // Inserts 21 unpublished measurements with ids −1 to −21, one more than a single run
        // uploads.
        for (long i = 1; i <= 21; i++) {
            SensorMeasurementModel sensor = SensorMeasurementModel.build(me.id, "watch");
            sensor.sensorMeasurementId = -i;
            sensor.add(SensorItemMeasurementModel.build("HeartRate", 3, 70.0, 1.0, 70.0, 69.0, 70.0, 71.0, 68.0, 72.0));
            sensor.insert();
        }
        // Starts the upload service once, with flags 0 and start id 1.
        Robolectric.buildIntentService(SendSensorDataService.class).create().startCommand(0, 1);

        // Waits for 20 rows published as "1" and lets work settle; exactly one row must still be
        // "0".
        TestSupport.waitFor(() -> count("1") == 20);
        TestSupport.settle();
        assertEquals(1, count("0"));
    }

    @Test
    public void answersTheWatchMessages() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // Signing up writes /user_info with the user id. It is deleted here, so the final check
        // shows the watch's request wrote it again.
        assertEquals(me.id, phoneData("/user_info").getInt("userId"));
        Wearable.getDataClient(app).deleteDataItems(Uri.parse("wear://phone/user_info"));
        WearableStandIn.connectNode("watch", "Watch", true, "happimeter_watch_app");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission is granted and a last known passive location is set, which the
        // /location answer must return.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, TestSupport.location(47.5, 8.5));
        AtomicBoolean workshopBroadcast = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { workshopBroadcast.set(true); }
        }, new IntentFilter(app.getString(R.string.BROADCAST_WORKSHOP_UPDATED)));

        String[] paths = {"/gquestion", "/friends", "/prediction", "/location", "/user_info"};
        for (String path : paths) {
            // Each path gets a "requestAsset" message from the watch node.
            WearableStandIn.sendMessageFrom("watch", path, "requestAsset".getBytes());
        }
        // The part after "sensor=" must be stored as the last server sensor timestamp.
        WearableStandIn.sendMessageFrom("watch", "/dateMessage", "sensor=2026-01-02 03:04:05.000".getBytes());
        TestSupport.putFromWatch("watch", "/workshopmode", new JSONObject().put("workshopmode", true).put("from", "watch"));
        // Waits until the phone has written a data item for every requested path.
        TestSupport.waitFor(() -> {
            for (String path : paths) if (phoneData(path) == null) return false;
            return true;
        });

        assertTrue(phoneData("/gquestion").getJSONArray("questions").length() > 0);
        assertTrue(phoneData("/gquestion").has("activities"));
        // A new user has no friends, so the friends array is empty.
        assertEquals(0, phoneData("/friends").getJSONArray("friends").length());
        assertTrue(phoneData("/prediction").has("predictions"));
        assertEquals(47.5, phoneData("/location").getDouble("latitude"), 0.001);
        assertEquals(me.id, phoneData("/user_info").getInt("userId"));
        assertEquals("2026-01-02 03:04:05.000", PreferenceData.getLastServerSensorTimestamp());
        assertTrue(PreferenceData.getDeviceWorkshopMode("watch"));
        assertTrue(workshopBroadcast.get());

        // Logging out must remove the /user_info data item.
        PreferenceData.logout();
        assertNull(phoneData("/user_info"));
    }

    /**
     * For example, batch("answers", m, t) gives {"answers":[m],"timestamp":t}.
     */
    private static JSONObject batch(String key, JSONObject model, String timestamp) throws Exception {
        return new JSONObject().put(key, new JSONArray().put(model)).put("timestamp", timestamp);
    }

    /**
     * Counts rows whose published column equals the given string. Any query error is rethrown as
     * an AssertionError, so the method can be used inside waitFor lambdas.
     */
    private static int count(String published) {
        try {
            return Select.from(SensorMeasurementModel.class).where("published", published, WHERE_COMPARATION.EQUAL).execute().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True only when exactly one row has the id and its public published field is Boolean.TRUE. A
     * null or false value gives false, and reflection or query errors become AssertionErrors.
     */
    private static boolean published(Class type, String idColumn, Long id) {
        try {
            ArrayList<?> rows = Select.from(type).where(idColumn, id, WHERE_COMPARATION.EQUAL).execute();
            return rows.size() == 1 && Boolean.TRUE.equals(type.getField("published").get(rows.get(0)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
