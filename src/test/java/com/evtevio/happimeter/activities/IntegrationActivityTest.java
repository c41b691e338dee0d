/*
 * Drives the integration screen's calendar button under Robolectric and checks that it asks
 * Google's sign-in hub for a result, using request code 1 and the read-only calendar scope. It
 * then hands the activity a cancelled result and a successful one on that same request, and checks
 * each outcome only through the log lines the activity writes.
 */
package com.evtevio.happimeter.activities;

import android.app.Activity;
import android.content.Intent;

import com.evtevio.happimeter.AppTestCase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntegrationActivityTest extends AppTestCase {

    @Test
    public void startsGoogleSignInForTheCalendarAndHandlesItsResult() {
        IntegrationActivity activity = Robolectric.buildActivity(IntegrationActivity.class).setup().get();
        // A null view is passed because the handler is called directly rather than through a
        // click, so the handler must not read its view argument.
        activity.googleCalendaPressed(null);

        // Robolectric records startActivityForResult instead of launching the activity, so the
        // pending sign-in request is read back here with its request code and intent.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, signIn.requestCode);
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The configuration travels as a parcelable nested in a bundle extra, and both the extra
        // and the parcelable use the key config.
        SignInConfiguration config = signIn.intent.getBundleExtra("config").getParcelable("config");
        assertTrue(config.zba().getScopes().contains(new Scope("https://www.googleapis.com/auth/calendar.readonly")));

        // Google's sign-in screen answers a cancel with its status.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        // The failure log embeds the status code's string name, so this check breaks if the
        // message format or the tag IntegrationActivity changes.
        assertTrue(ShadowLog.getLogsForTag("IntegrationActivity").stream()
                .anyMatch(log -> log.msg.equals("signInResult:failed code=" + GoogleSignInStatusCodes.getStatusCodeString(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))));

        // A default account carries no server auth code, so the success branch is expected to log
        // false, and it does so under a different tag from the failure log.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS).putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        assertTrue(ShadowLog.getLogsForTag("HM_IntegrationActivity").stream()
                .anyMatch(log -> log.msg.equals("server auth code received: false")));
    }
}
