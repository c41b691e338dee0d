package com.evtevio.happimeter.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.TeamCallback;
import com.evtevio.core.api.models.TeamModel;
import com.evtevio.core.api.services.TeamsServices;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewMeetingActivityTest extends AppTestCase {

    /** Amplitudes (sample / 32768) of the quiet and the loud buffers the microphone gives in turn. */
    private static final double QUIET = 1000 / 32768.0, LOUD = 8000 / 32768.0;

    private final AtomicInteger reads = new AtomicInteger();
    private Sensor accelerometer;
    private TeamModel team;

    @Before
    public void phoneWithMicrophoneAndTeam() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                Arrays.fill(buffer, offset, offset + size, (short) (reads.incrementAndGet() % 2 == 0 ? 8000 : 1000));
                return size;
            }
        });

        TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        AtomicReference<TeamModel> created = new AtomicReference<>();
        TeamsServices.createTeam(context, "Crew", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel model) { created.set(model); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(() -> created.get() != null);
        team = created.get();
    }

    @Test
    public void calibratesAndOpensTheTeamRoom() {
        NewMeetingActivity activity = calibrate();
        RecyclerView list = activity.findViewById(R.id.team_list);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.team_card).performClick();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Crew", chat.getStringExtra("team"));
        assertEquals(team.id.intValue(), chat.getIntExtra("teamId", -1));
        double environment = chat.getDoubleExtra("environment", -1);
        double threshold = chat.getDoubleExtra("threshold", -1);
        assertTrue(environment > QUIET && environment < LOUD);
        assertTrue(threshold > environment && threshold < LOUD);
    }

    @Test
    public void rejoinsTheLastRoom() {
        Intent room = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("team", "Crew").putExtra("teamId", team.id.intValue());
        Robolectric.buildActivity(ChatActivity.class, room).setup();
        TestSupport.waitFor(() -> PreferenceData.lastChatRoom() == team.id);

        NewMeetingActivity activity = calibrate();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(team.id.intValue(), chat.getIntExtra("teamId", -1));
        assertEquals("Crew", chat.getStringExtra("team"));
        assertFalse(chat.hasExtra("environment"));
    }

    /** Lays the phone flat, lets the microphone give speech and saves the calibration. */
    private NewMeetingActivity calibrate() {
        NewMeetingActivity activity = Robolectric.buildActivity(NewMeetingActivity.class).setup().get();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        TestSupport.waitFor(() -> !sensors.getListeners().isEmpty());
        View confirm = activity.findViewById(R.id.confirm_button);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0f, 9.8f, 0f}).build());
        assertEquals(View.INVISIBLE, confirm.getVisibility());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0.2f, 0.4f, 9.8f}).build());
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertTrue(sensors.getListeners().isEmpty());

        confirm.performClick();
        reads.set(0);
        TestSupport.waitFor(() -> reads.get() > 20);
        activity.saveButtonPressed(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_layout).getVisibility());
        return activity;
    }
}
