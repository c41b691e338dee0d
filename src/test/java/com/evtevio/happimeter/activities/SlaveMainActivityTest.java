/*
 * Exercises SlaveMainActivity, which lists the connected watches and lets a separate user be bound
 * to each. Before every test the slave's binding and the phone login are cleared and two watches
 * are connected: Plain watch without the watch-app capability and Slave watch with it. The first
 * test walks Slave watch's row through sign-up, profile editing with validation, disconnect, login
 * again and workshop mode, after a download from Plain watch's row. The second seeds surveys and
 * sensor data, checks that only the slave user's rows are uploaded, and that each watch's
 * /user_info request is answered for its own user. row finds a watch's row by name and logIn
 * drives the connect dialog.
 */
package com.evtevio.happimeter.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.SensorItemMeasurementModel;
import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.models.ConnectionUserModel;
import com.evtevio.happimeter.services.LoginUserService;
import com.evtevio.happimeter.services.UserInfoService;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.PreferenceData;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableStandIn;
import com.google.android.wearable.intent.RemoteIntent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import java.util.concurrent.atomic.AtomicBoolean;

import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import static com.evtevio.happimeter.TestSupport.phoneData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The slave screen, started directly: HMAplication.IS_SLAVE() stays false.
 */
public class SlaveMainActivityTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned by each test before row is called, since row reads this activity's recycler.
     */
    private SlaveMainActivity activity;

    @Before
    public void twoWatches() {
        // Preferences outlive a test, so the slave's binding and the phone login are cleared
        // before the watches are connected again.
        PreferenceData.disconnectDevice("slave");
        PreferenceData.logout();
        TestSupport.resetWear();
        WearableStandIn.connectNode("plain", "Plain watch", true);
        // Only this node advertises CAPABILITY_WATCH_APP; the tests find download_button on Plain
        // watch's row and the connect, profile, disconnect and workshop controls on this one.
        WearableStandIn.connectNode("slave", "Slave watch", true, ConnectionUtils.CAPABILITY_WATCH_APP);
        // Initialized after both nodes are connected, then settled, so the activity built in each
        // test starts with both watches known.
        ConnectionUtils.initialize(app);
        TestSupport.settle();
    }

    @Test
    public void connectsAUserToAWatchEditsAndDisconnects() throws Exception {
        activity = Robolectric.buildActivity(SlaveMainActivity.class).setup().get();
        row("Plain watch").findViewById(R.id.download_button).performClick();
        // The watch without the app receives the remote intent, aimed at its own node id.
        assertEquals("plain", RemoteIntent.startedIntents.get(0).nodeId);

        String mail = TestSupport.newMail();
        // cancelaBtn signs the new mail up; later the same mail is logged in again with
        // confirmaBtn.
        logIn(mail, R.id.cancelaBtn);
        // Binding a user publishes /user_info for the phone, tagged with the slave node's id.
        assertEquals("slave", phoneData("/user_info").getString("device"));
        row("Slave watch").findViewById(R.id.profile_button).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        ((HMForm) profile.findViewById(R.id.name_form)).setText("Ann Smith");
        ((HMForm) profile.findViewById(R.id.age_form)).setText("30");
        ((HMForm) profile.findViewById(R.id.weight_form)).setText("60");
        ((HMForm) profile.findViewById(R.id.height_form)).setText("");
        profile.findViewById(R.id.confirmaBtn).performClick();
        assertTrue(profile.isShowing());
        assertEquals("Enter your height", ((EditText) profile.findViewById(R.id.height_form).findViewById(R.id.text)).getError().toString());
        ((HMForm) profile.findViewById(R.id.height_form)).setText("170");
        profile.findViewById(R.id.confirmaBtn).performClick();
        // The profile is saved asynchronously, so the test waits until the stored binding for the
        // slave carries the new real name.
        TestSupport.waitFor(() -> "Ann Smith".equals(PreferenceData.getUserConnectedForDevice("slave").meModel.realName()));

        // Disconnecting asks for confirmation; afterwards no user is bound to the slave and the
        // published /user_info carries logout true.
        row("Slave watch").findViewById(R.id.disconnect_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();
        assertNull(PreferenceData.getUserConnectedForDevice("slave"));
        assertTrue(phoneData("/user_info").getBoolean("logout"));

        // Logging the same account back in must bring back the real name saved before the
        // disconnect.
        logIn(mail, R.id.confirmaBtn);
        assertEquals("Ann Smith", PreferenceData.getUserConnectedForDevice("slave").meModel.realName());
        // Tapping the workshop layout sends a message to the slave node, the first entry of
        // sentMessages.
        row("Slave watch").findViewById(R.id.workshop_layout).performClick();
        assertEquals("slave", WearableStandIn.sentMessages.get(0).nodeId);
        // The switch is checked once the watch reports workshop mode true back, with from set to
        // the slave.
        TestSupport.putFromWatch("slave", "/workshopmode", new JSONObject().put("workshopmode", true).put("from", "slave"));
        assertTrue(((Switch) row("Slave watch").findViewById(R.id.workshop_switch)).isChecked());
    }

    @Test
    public void uploadsAndAnswersEachWatchWithItsOwnUser() throws Exception {
        MeModel user = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // The user is bound to the slave watch and then the phone logs out, leaving the binding's
        // credentials as the only ones stored for this user.
        PreferenceData.connectUserToDevice("slave", new ConnectionUserModel(PreferenceData.getUserCredentials(), user));
        PreferenceData.logout();
        AtomicBoolean cleared = new AtomicBoolean();
        // The test waits for an asynchronous query on SurveyModel to return before inserting its
        // own rows.
        Select.from(SurveyModel.class).executeAsync(rows -> cleared.set(true));
        TestSupport.waitFor(cleared::get);
        // One survey belongs to the bound user on device slave; the other has a user id 1000
        // higher and device stranger, so it belongs to nobody bound here.
        SurveyModel survey = SurveyModel.create(user.id, null, "slave");
        survey.addAnswer(2, 3, -1);
        survey.insert();
        SurveyModel stranger = SurveyModel.create(user.id + 1000, null, "stranger");
        stranger.addAnswer(2, 3, -1);
        stranger.insert();
        SensorMeasurementModel sensor = SensorMeasurementModel.build(user.id, "slave");
        sensor.add(SensorItemMeasurementModel.build("HeartRate", 3, 70.0, 1.0, 70.0, 69.0, 70.0, 71.0, 68.0, 72.0));
        sensor.insert();

        activity = Robolectric.buildActivity(SlaveMainActivity.class).setup().get();
        // After the started services run, the table must hold exactly one survey and it must be
        // published, and the one sensor measurement must be published too; the stranger's survey
        // is no longer there.
        TestSupport.runStartedServices();
        TestSupport.waitFor(() -> {
            try {
                return Select.from(SurveyModel.class).execute().size() == 1
                        && Select.from(SurveyModel.class).where("published", "1", WHERE_COMPARATION.EQUAL).execute().size() == 1
                        && Select.from(SensorMeasurementModel.class).where("published", "1", WHERE_COMPARATION.EQUAL).execute().size() == 1;
            } catch (Exception e) {
                // Query exceptions are rethrown unchecked so they fail the test from inside the
                // condition.
                throw new AssertionError(e);
            }
        });

        // As a slave build's manifest would have it: LoginUserService answers "/user_info", UserInfoService does not.
        PackageManager packages = app.getPackageManager();
        packages.setComponentEnabledSetting(new ComponentName(app, LoginUserService.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        packages.setComponentEnabledSetting(new ComponentName(app, UserInfoService.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Removing the current /user_info item means each assertion below can only pass on an
        // answer written after the request.
        Wearable.getDataClient(app).deleteDataItems(Uri.parse("wear://phone/user_info"));
        // A request from the slave is answered with the id of the user bound to it.
        WearableStandIn.sendMessageFrom("slave", "/user_info", "requestAsset".getBytes());
        TestSupport.settle();
        assertEquals(user.id, phoneData("/user_info").getInt("userId"));
        // The plain watch has no bound user and the phone is logged out, so its answer carries
        // logout true.
        WearableStandIn.sendMessageFrom("plain", "/user_info", "requestAsset".getBytes());
        TestSupport.settle();
        assertTrue(phoneData("/user_info").getBoolean("logout"));
    }

    /** Logs a user in (confirmaBtn) or signs one up (cancelaBtn) for the slave watch through its row's dialog. */
    private void logIn(String mail, int button) {
        row("Slave watch").findViewById(R.id.connect_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((HMForm) login.findViewById(R.id.email)).setText(mail);
        ((HMForm) login.findViewById(R.id.password)).setText("secret1");
        // button chooses the action: confirmaBtn logs in, cancelaBtn signs up.
        login.findViewById(button).performClick();
        TestSupport.waitFor(() -> PreferenceData.getUserConnectedForDevice("slave") != null);
    }

    /** The row of the watch with that name, once the list is laid out. */
    private View row(String name) {
        TestSupport.settle();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = recycler.getChildAt(i).findViewById(R.id.watch_name);
            // Rows without a watch_name view are skipped rather than failing.
            if (title != null && name.equals(title.getText().toString())) {
                return recycler.getChildAt(i);
            }
        }
        // A missing row fails here with the watch's name instead of as a null view in the caller.
        throw new AssertionError("No row for " + name);
    }
}
