/*
 * Screen for linking outside services, here Google Calendar read access through Google sign-in.
 * The button handler builds sign-in options that ask for the calendar read-only scope and a server
 * auth code, then starts the sign-in intent for a result. onActivityResult turns the returned
 * intent into a Task, which handleSignInResult unpacks. On success it logs only whether an auth
 * code arrived and calls IntegrationUtils.getGoogleCredential; on ApiException it logs the status
 * code's name.
 */
package com.evtevio.happimeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.evtevio.core.utils.IntegrationUtils;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.R;
import com.jaeger.library.StatusBarUtil;

public class IntegrationActivity extends AppCompatActivity {

    private static final String TAG = IntegrationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integrations);

        StatusBarUtil.setTranslucent(this, 0);
    }

    public void closePressed(View v){
        onBackPressed();
    }

    public void googleCalendaPressed(View v){
        // Request read access to the calendar and a server auth code
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/calendar.readonly"))
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", true)
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);

        Intent signInIntent = client.getSignInIntent();
        // Request code 1; onActivityResult does not check it, so any returned result is treated as
        // the sign-in reply.
        startActivityForResult(signInIntent, 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Task built from the result intent is already complete, so it can be read at once
        // without a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, sending control to the catch
            // block below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String authCode = account.getServerAuthCode();

            // Only the presence of the code is logged, never its value.
            LogUtils.log(TAG, "server auth code received: " + (authCode != null));
            // Asked for only once the user has signed in and granted the calendar scope.
            IntegrationUtils.getGoogleCredential(this);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode()));
        }
    }


}
