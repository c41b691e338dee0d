/*
 * Lets a user log in or sign up with an email and password, then fetches the profile, stores it
 * and opens MainActivity as the only task. Both paths chain two server calls: the auth or signup
 * call stores the returned credential string, then getMe loads the profile, and a getMe failure
 * clears the stored credentials again. Signup also checks a minimum password length and shows a
 * terms dialog, and only the dialog's accept button starts its request. The loginning flag blocks
 * new presses from the moment a request starts until either chain ends.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.core.api.callbacks.MeCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.utils.PreferenceData;

public class LoginActivity extends AppCompatActivity
{
    private HMForm email;
    private HMForm password;
    /**
     * Set just before the first network call, and cleared on every failure and on final success.
     * signUpPressed and loginPressed return immediately while it is true.
     */
    private boolean loginning;
    private Dialog termsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        email = (HMForm) findViewById(R.id.email);

        password = (HMForm) findViewById(R.id.password);
        // Any editor action on the password field, such as the keyboard's done key, runs the login
        // path, not signup.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                loginPressed(textView);
                return true;
            }
        });

        // The terms dialog is built once here and reused on every signup press. Its buttons close
        // it through the termsDialog field, which is assigned below, before any click can happen.
        HMDialogBuilder builder = new HMDialogBuilder(this);
        View termsView = View.inflate(this, R.layout.dialog_terms,null);
        TextView textView = termsView.findViewById(R.id.html);
        textView.setText(Html.fromHtml(getString(R.string.TERMS_HTML)));
        builder.setView(termsView);
        builder.setPositiveButton(getString(R.string.TERMS_ACCEPT));
        builder.setPositiveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ACCEPT TERMS AND PROCEED
                termsDialog.dismiss();
                // Signup proceeds only from here, after acceptance. Denying just closes the dialog
                // and leaves the form as filled in.
                proceedSignup();
            }
        });
        builder.setNegativeButton(getString(R.string.TERMS_DENY));
        builder.setNegativeButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //DENY TERMS
                termsDialog.dismiss();
            }
        });
        termsDialog = builder.create();

        // Makes the dialog window as wide as the screen while its height follows its content. This
        // is done after create, once the dialog's window exists.
        WindowManager.LayoutParams params = termsDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        termsDialog.getWindow().setAttributes(params);
    }

    /**
     * Validates the form and, if it passes, only shows the terms dialog; the network request waits
     * for acceptance. The email must be non-empty and match the platform email pattern. The
     * trimmed password needs at least 5 characters, so "abcd" fails and "abcde" passes.
     */
    public void signUpPressed(View view)
    {
        if(loginning) return;
        String m_Text = email.getText().toString().trim();
        if(m_Text.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(m_Text).matches()){
            email.setError(getString(R.string.ERROR_EMAIL));
            email.requestFocus();
            return;
        }
        m_Text = password.getText().toString().trim();
        if(m_Text.length()<5){
            password.setError(getString(R.string.ERROR_PASSWORD_SIGNUP));
            password.requestFocus();
            return;
        }
        termsDialog.show();
    }

    private void proceedSignup(){
        // The values are read again from the fields rather than passed on from signUpPressed, so
        // they reflect the form at the moment of acceptance.
        String m_email = email.getText().trim();
        String m_password = password.getText().trim();
        loginning = true;
        HMUtils.showIndicator(this);
        AuthServices.signup(this, m_email, m_password, new StringCallback() {
            @Override
            public void onSuccess(String result) {
                // The credential string is saved before getMe, so that request is made as the new
                // user. If getMe fails, the credentials are cleared again.
                PreferenceData.setUserCredentials(result);
                finishSignup();
            }

            @Override
            public void onFailure(int code, String message) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(LoginActivity.this, message);
                loginning = false;
            }
        });
    }

    private void finishSignup(){
        AuthServices.getMe(this, new MeCallback() {
            @Override
            public void onSuccess(MeModel model) {
                PreferenceData.setMe(model);
                HMUtils.dismissIndicator();
                // When a push token is already stored, pushTokenUpdated is reset and the token
                // sent again under the signed-in account, with no callback.
                if (PreferenceData.getPushToken() != null) {
                    AuthServices.pushTokenUpdated = false;
                    AuthServices.updatePushToken(LoginActivity.this, PreferenceData.getPushToken(), null);
                }

                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                // On the signup path this extra is always true; the login path computes it
                // instead.
                i.putExtra("afterSignup", true);
                // CLEAR_TASK together with NEW_TASK leaves MainActivity as the only activity, so
                // Back cannot return to this screen.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                loginning = false;
            }

            @Override
            public void onFailure(int code, String message) {
                PreferenceData.setUserCredentials(null);
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(LoginActivity.this, message);
                loginning = false;
            }
        });
    }

    /**
     * Uses the same email check as signup, but the password only has to be non-empty after
     * trimming. No terms dialog is shown, and auth starts at once.
     */
    public void loginPressed(View view)
    {
        if(loginning) return;
        String m_Text = email.getText().trim();
        if(m_Text.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(m_Text).matches()){
            email.setError(getString(R.string.ERROR_EMAIL));
            email.requestFocus();
            return;
        }
        m_Text = password.getText().trim();
        if(m_Text.length() == 0){
            password.setError(getString(R.string.ERROR_PASSWORD));
            password.requestFocus();
            return;
        }
        String m_email = email.getText().trim();
        String m_password = password.getText().trim();
        loginning = true;
        HMUtils.showIndicator(this);
        AuthServices.auth(this, m_email, m_password, new StringCallback() {
            @Override
            public void onSuccess(String result) {
                PreferenceData.setUserCredentials(result);
                finishLogin();
            }

            @Override
            public void onFailure(int code, String message) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(LoginActivity.this, message);
                loginning = false;
            }
        });
    }

    private void finishLogin(){
        AuthServices.getMe(this, new MeCallback() {
            @Override
            public void onSuccess(MeModel model) {
                PreferenceData.setMe(model);
                HMUtils.dismissIndicator();
                if (PreferenceData.getPushToken() != null) {
                    AuthServices.pushTokenUpdated = false;
                    AuthServices.updatePushToken(LoginActivity.this, PreferenceData.getPushToken(), null);
                }
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                // An account whose real name is empty is treated like a fresh signup; for example,
                // a realName() of "" sends true.
                i.putExtra("afterSignup", model.realName().length() == 0);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                loginning = false;
            }

            @Override
            public void onFailure(int code, String message) {
                PreferenceData.setUserCredentials(null);
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(LoginActivity.this, message);
                loginning = false;
            }
        });
    }
}
