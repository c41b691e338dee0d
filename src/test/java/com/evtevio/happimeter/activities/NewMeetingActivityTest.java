/*
 * Robolectric tests for the new meeting screen, which reads the accelerometer and the microphone
 * before opening a team's chat room. Before each test, a fake phone is set up whose microphone
 * returns loud and quiet buffers in turn, a user is signed up, and a team named Crew is created
 * and kept in team. The tests feed accelerometer values through TestSupport and step through
 * calibration. They then check the extras on the ChatActivity intent the screen starts, that
 * sensor listeners are released, and how the microphone permission is requested.
 */
package com.evtevio.happimeter.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewMeetingActivityTest extends AppTestCase {

    /** Amplitudes (sample / 32768) of the quiet and the loud buffers the microphone gives in turn. */
    private static final double QUIET = 1000 / 32768.0, LOUD = 8000 / 32768.0;

    /**
     * Created before each test; its id and name are the values expected in the chat intents.
     */
    private TeamModel team;

    @Before
    public void phoneAndTeam() {
        Context context = RuntimeEnvironment.getApplication();
        // Even read counts return 8000 and odd ones return 1000.
        TestSupport.phoneWithSensors(() -> TestSupport.microphoneReads.get() % 2 == 0 ? 8000 : 1000);
        TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        AtomicReference<TeamModel> created = new AtomicReference<>();
        TeamsServices.createTeam(context, "Crew", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel model) { created.set(model); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        // createTeam answers through its callback, so the test waits for the reference to be set;
        // a failure throws inside the callback instead.
        TestSupport.waitFor(() -> created.get() != null);
        team = created.get();
    }

    @Test
    public void calibratesAndOpensTheTeamRoom() {
        NewMeetingActivity activity = Robolectric.buildActivity(NewMeetingActivity.class).setup().get();
        TestSupport.accelerometer(activity, 0f, 9.8f, 0f);
        // While the phone reads as held upright, the confirm button stays invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.confirm_button).getVisibility());
        TestSupport.calibrate(activity);
        // Once calibration is done, no sensor listener remains registered with the SensorManager.
        assertTrue(shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
        RecyclerView list = activity.findViewById(R.id.team_list);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.team_card).performClick();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Crew", chat.getStringExtra("team"));
        assertEquals(team.id.intValue(), chat.getIntExtra("teamId", -1));
        double environment = chat.getDoubleExtra("environment", -1);
        double threshold = chat.getDoubleExtra("threshold", -1);
        // The measured environment level must lie strictly between the quiet and loud amplitudes,
        // and the threshold must lie above it but below LOUD.
        assertTrue(environment > QUIET && environment < LOUD);
        assertTrue(threshold > environment && threshold < LOUD);
    }

    @Test
    public void letsGoOfTheAccelerometerWhenClosedBeforeTheLayFlatStepEnds() {
        ActivityController<NewMeetingActivity> screen = Robolectric.buildActivity(NewMeetingActivity.class).setup();
        TestSupport.accelerometer(screen.get(), 0f, 9.8f, 0f);
        // Closing during the lay-flat step and then destroying the screen must leave no sensor
        // listener behind.
        screen.get().closePressed(null);
        screen.pause().stop().destroy();
        assertTrue(shadowOf((SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    @Test
    public void asksForTheMicrophoneBeforeMeasuring() throws Exception {
        // Without RECORD_AUDIO, pressing confirm must ask for it instead of reading the
        // microphone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        NewMeetingActivity activity = Robolectric.buildActivity(NewMeetingActivity.class).setup().get();
        // Gravity points mostly along z here, the lying-flat reading after which confirm is
        // pressed.
        TestSupport.accelerometer(activity, 0.2f, 0.4f, 9.8f);
        activity.findViewById(R.id.confirm_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The read count must stay the same for 100 ms while the permission is missing.
        int read = TestSupport.microphoneReads.get();
        Thread.sleep(100);
        assertEquals(read, TestSupport.microphoneReads.get());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer the request itself, so the grant is delivered by hand, and
        // the microphone reads then start.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> TestSupport.microphoneReads.get() > read);
        activity.saveButtonPressed(null);
    }

    @Test
    public void rejoinsTheLastRoom() {
        // Opening the room directly makes it store this team as the last chat room.
        Intent room = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("team", "Crew").putExtra("teamId", team.id.intValue());
        Robolectric.buildActivity(ChatActivity.class, room).setup();
        TestSupport.waitFor(() -> PreferenceData.lastChatRoom() == team.id);

        NewMeetingActivity activity = Robolectric.buildActivity(NewMeetingActivity.class).setup().get();
        // After calibration the screen goes straight back to that room, with no team list, and the
        // intent carries no environment extra.
        TestSupport.calibrate(activity);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(team.id.intValue(), chat.getIntExtra("teamId", -1));
        assertEquals("Crew", chat.getStringExtra("team"));
        assertFalse(chat.hasExtra("environment"));
    }
}
