/*
 * Runs the login screen against the backend reached through TestSupport: a login, a sign-up
 * through the terms dialog, a rejected password, and the local form checks. Each test begins
 * logged out so PreferenceData holds no user before the screen is built. The successful paths wait
 * for the activity to finish, then inspect the MainActivity intent it started and the user that
 * was stored.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void logsInAndOpensMain() {
        String mail = TestSupport.newMail();
        TestSupport.signUp(RuntimeEnvironment.getApplication(), mail, "secret1");
        // signUp leaves the new user logged in, so logging out here is what makes the screen
        // perform a fresh login.
        PreferenceData.logout();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((HMForm) activity.findViewById(R.id.email)).setText(mail);
        ((HMForm) activity.findViewById(R.id.password)).setText("secret1");
        activity.loginPressed(null);

        // The login answer arrives asynchronously, so the test polls until the activity finishes
        // instead of asserting as soon as the handler returns.
        TestSupport.waitFor(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // With both flags, the main screen starts a new task and the login screen is cleared from
        // the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertTrue(PreferenceData.isUserLogged());
        assertEquals(mail, PreferenceData.getMe().mail);
    }

    @Test
    public void signsUpAfterAcceptingTheTerms() {
        PreferenceData.logout();
        String mail = TestSupport.newMail();
        LoginActivity activity = form(mail, "secret1");
        activity.signUpPressed(null);

        // Sign-up first shows the terms dialog, and only its confirm button leads on to the main
        // screen.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.confirmaBtn).performClick();

        TestSupport.waitFor(activity::isFinishing);
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The afterSignup extra is what makes MainActivity show its first-run banners.
        assertTrue(main.getBooleanExtra("afterSignup", false));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals(mail, PreferenceData.getMe().mail);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        String mail = TestSupport.newMail();
        TestSupport.signUp(RuntimeEnvironment.getApplication(), mail, "secret1");
        PreferenceData.logout();

        LoginActivity activity = form(mail, "secret2");
        activity.loginPressed(null);

        // The server's rejection appears as a dialog some time later, so the test waits for a
        // message before comparing the text.
        TestSupport.waitFor(() -> TestSupport.dialogMessage() != null);
        assertEquals("Wrong mail or password", TestSupport.dialogMessage());
        assertFalse(activity.isFinishing());
        // After the earlier logout, a failed login must store no credentials.
        assertNull(PreferenceData.getUserCredentials());
    }

    @Test
    public void checksMailAndSignUpPasswordBeforeSending() {
        PreferenceData.logout();
        LoginActivity activity = form("", "secret1");
        activity.loginPressed(null);
        // An empty mail fails the local check, and the error lands on the email form.
        assertEquals(activity.getString(R.string.ERROR_EMAIL), error(activity, R.id.email));

        // A short password padded with spaces is expected to fail the sign-up rule.
        activity = form(TestSupport.newMail(), " abcd ");
        activity.signUpPressed(null);
        assertEquals(activity.getString(R.string.ERROR_PASSWORD_SIGNUP), error(activity, R.id.password));
        // No dialog at all means the invalid input stopped before the terms dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Each call builds a new activity, so errors from an earlier form never carry over.
     */
    private static LoginActivity form(String mail, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((HMForm) activity.findViewById(R.id.email)).setText(mail);
        ((HMForm) activity.findViewById(R.id.password)).setText(password);
        return activity;
    }

    private static String error(LoginActivity activity, int form) {
        // The error is set on the EditText with id text inside the HMForm, so the lookup goes one
        // level below the form's own id.
        CharSequence error = ((EditText) activity.findViewById(form).findViewById(R.id.text)).getError();
        return error == null ? null : error.toString();
    }
}
