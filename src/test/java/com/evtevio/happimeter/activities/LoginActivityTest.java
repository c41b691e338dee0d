package com.evtevio.happimeter.activities;

import android.content.Intent;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void logsInAndOpensMain() {
        String mail = TestSupport.newMail();
        TestSupport.signUp(RuntimeEnvironment.getApplication(), mail, "secret1");
        PreferenceData.logout();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((HMForm) activity.findViewById(R.id.email)).setText(mail);
        ((HMForm) activity.findViewById(R.id.password)).setText("secret1");
        activity.loginPressed(null);

        TestSupport.waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceData.isUserLogged());
        assertEquals(mail, PreferenceData.getMe().mail);
    }
}
