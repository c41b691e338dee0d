/*
 * Robolectric tests for the profile screen. The first fills in the form, saves it, and reads the
 * profile back through AuthServices.getMe to compare each field. The second destroys the screen,
 * then drops every network and sends the app's connection broadcast to check that the destroyed
 * screen does not react.
 */
package com.evtevio.happimeter.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.api.callbacks.MeCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.customViews.HMSpinnerForm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTestCase {

    @Test
    public void savesTheProfileToTheBackend() {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.signUp(context, TestSupport.newMail(), "secret1");

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((HMForm) activity.findViewById(R.id.name_form)).setText("Ana Lima");
        ((HMForm) activity.findViewById(R.id.age_form)).setText("31");
        ((HMForm) activity.findViewById(R.id.weight_form)).setText("62");
        ((HMForm) activity.findViewById(R.id.height_form)).setText("170");
        HMSpinnerForm gender = activity.findViewById(R.id.gender_form);
        // The listener records the position the spinner reports, so the wait below confirms the
        // gender selection went through before saving.
        AtomicInteger picked = new AtomicInteger(-1);
        gender.setOnItemClickListener((parent, view, position, id) -> picked.set(position));
        gender.setSelection(1);
        TestSupport.waitFor(() -> picked.get() == 1);
        ((HMSpinnerForm) activity.findViewById(R.id.sportiness_form)).setSelection(2);
        activity.findViewById(R.id.save_button).performClick();
        // The save is answered with a dialog message, and only then is the profile read back.
        TestSupport.waitFor(() -> TestSupport.dialogMessage() != null);

        AtomicReference<MeModel> me = new AtomicReference<>();
        AuthServices.getMe(context, new MeCallback() {
            @Override public void onSuccess(MeModel model) { me.set(model); }
            @Override public void onFailure(int code, String message) { throw new AssertionError(message); }
        });
        TestSupport.waitFor(() -> me.get() != null);
        // Each typed value comes back as entered, and gender and sportiness come back as the
        // selected positions 1 and 2.
        assertEquals("Ana Lima", me.get().realName());
        assertEquals(31, me.get().age);
        assertEquals(62, me.get().weight);
        assertEquals(170, me.get().height);
        assertEquals(1, me.get().gender);
        assertEquals(2, me.get().sportiness);
    }

    @Test
    public void aClosedProfileNoLongerFollowsTheNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class).setup();
        // The form view is kept so its state can be read after the screen is destroyed.
        HMForm name = screen.get().findViewById(R.id.name_form);
        screen.pause().stop().destroy();

        // Clears every network on the shadow ConnectivityManager and sends the app's connection
        // broadcast through LocalBroadcastManager.
        shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(context.getString(R.string.BROADCAST_INTENET_CONNECTION)));
        // Gives any receiver 100 ms to run.
        TestSupport.idle(Duration.ofMillis(100));
        // The text field is still enabled, so nothing on the destroyed screen acted on the lost
        // connection.
        assertTrue(name.findViewById(R.id.text).isEnabled());
    }
}
