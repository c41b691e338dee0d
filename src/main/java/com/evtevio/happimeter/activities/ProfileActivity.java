/*
 * Edits the user's profile. The form is filled at once from the stored profile, and the controller
 * is then asked for a fresh copy. The controller reports progress and results as Message codes,
 * delivered to handleMessage through the Handler registered in onCreate. Saving checks four text
 * fields in order, builds a JSON object and passes it to the controller. When offline, the fields
 * are disabled and the save button is greyed at start, and network messages switch them again
 * according to current connectivity.
 */
package com.evtevio.happimeter.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.controllers.ProfileController;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.customViews.HMSpinnerForm;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements Handler.Callback {

    private ProfileController controller;

    private HMForm              nameForm;
    private HMForm              ageForm;
    private HMForm              weightForm;
    private HMForm              heightForm;
    private HMSpinnerForm       genderForm;
    private HMSpinnerForm       sportinessForm;

    private Button              saveButton;

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        StatusBarUtil.setTranslucent(this, 0);

        nameForm = (HMForm) findViewById(R.id.name_form);
        ageForm = (HMForm) findViewById(R.id.age_form);
        weightForm = (HMForm) findViewById(R.id.weight_form);
        heightForm = (HMForm) findViewById(R.id.height_form);
        genderForm = (HMSpinnerForm) findViewById(R.id.gender_form);
        sportinessForm = (HMSpinnerForm) findViewById(R.id.sportiness_form);
        saveButton = (Button) findViewById(R.id.save_button);

        if (!NetworkUtils.isOnline(this)) {
            // Only the background changes; the button itself stays clickable, so savePressed
            // repeats the online check.
            saveButton.setBackgroundResource(R.drawable.disabled_button_back);
            nameForm.setEnabled(false);
            ageForm.setEnabled(false);
            weightForm.setEnabled(false);
            heightForm.setEnabled(false);
            genderForm.setEnabled(false);
            sportinessForm.setEnabled(false);

        }

        // The stored profile fills the form at once. A PROFILE_DID_END_UPDATE_SUCCESS reply later
        // overwrites it with the controller's MeModel.
        populate(PreferenceData.getMe());

        controller = new ProfileController(this);
        // The handler is added before MESSAGE_UPDATE_ME is sent, so the start and end replies for
        // that request reach handleMessage.
        controller.addHandler(new Handler(this));
        controller.handleMessage(ProfileController.MESSAGE_UPDATE_ME, null) ;
    }

    @Override
    protected void onDestroy() {
        controller.destroy();
        super.onDestroy();
    }

    public void closePressed(View sender) {
        onBackPressed();
    }

    public void savePressed (View sender) {

        // Needed because the greyed save button still receives clicks while offline.
        if (!NetworkUtils.isOnline(this)) {
            HMDialogBuilder.dialogWithMessage(this, getString(R.string.ERROR_NO_INTERNET));
            return;
        }
        JSONObject json = new JSONObject();
        try {

            // Validation stops at the first empty field, and whitespace-only input counts as
            // empty; for example, age "  " shows ERROR_AGE and nothing is sent. Values that pass
            // are stored untrimmed.
            if (nameForm.getText().trim().length()<=0) {
                nameForm.setError(getString(R.string.ERROR_NAME));
                return;
            }
            json.put("name", nameForm.getText());

            if (ageForm.getText().trim().length()<=0) {
                ageForm.setError(getString(R.string.ERROR_AGE));
                return;
            }
            // Age, weight and height go into the JSON as the raw form strings, not as numbers.
            json.put("age", ageForm.getText());

            if (weightForm.getText().trim().length()<=0) {
                weightForm.setError(getString(R.string.ERROR_WEIGHT));
                return;
            }
            json.put("weight", weightForm.getText());

            if (heightForm.getText().trim().length()<=0) {
                heightForm.setError(getString(R.string.ERROR_HEIGHT));
                return;
            }
            json.put("height", heightForm.getText());

            // Gender and sportiness are sent as spinner positions, mirroring populate, which uses
            // the stored ints directly as selections.
            json.put("gender", genderForm.getSelectedItemPosition());
            json.put("sportiness", sportinessForm.getSelectedItemPosition());

            controller.handleMessage(ProfileController.MESSAGE_SAVE_ME, json);

        } catch (JSONException e) {
            // The failure is only logged; the user sees no message.
            e.printStackTrace();
        }
    }

    private void populate (MeModel me) {
        nameForm.setText(me.realName());
        // Any value of -1 or less leaves the field blank, while 0 is shown as "0".
        if (me.age>-1) ageForm.setText( "" + me.age);
        else ageForm.setText("");
        if (me.weight>-1) weightForm.setText( "" + me.weight);
        else weightForm.setText("");
        if (me.height>-1) heightForm.setText("" + me.height);
        else heightForm.setText("");
        genderForm.setSelection(me.gender);
        sportinessForm.setSelection(me.sportiness);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // These three codes are handled alike: the indicator is dismissed and message.obj is
            // shown, so it must be a String for each of them.
            case ProfileController.PROFILE_DID_END_UPDATE_FAILURE:
            case ProfileController.PROFILE_DID_END_SAVING_SUCCESS:
            case ProfileController.PROFILE_DID_END_SAVING_FAILURE:
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(this, (String)message.obj);
                return true;
            case ProfileController.PROFILE_DID_START_UPDATE:
            case ProfileController.PROFILE_DID_START_SAVING:
                HMUtils.showIndicator(this);
                return true;
            case ProfileController.PROFILE_DID_END_UPDATE_SUCCESS:
                HMUtils.dismissIndicator();
                // For this code message.obj carries a MeModel, which replaces the stored values
                // shown since onCreate.
                populate((MeModel)message.obj);
                return true;
            // Both network codes are handled the same way: connectivity is read again from
            // NetworkUtils rather than taken from which code arrived.
            case R.id.OK_NETWORK:
            case R.id.NO_NETWORK:
                if (NetworkUtils.isOnline(this)) {
                    saveButton.setBackgroundResource(R.drawable.first_button_back);
                    nameForm.setEnabled(true);
                    ageForm.setEnabled(true);
                    weightForm.setEnabled(true);
                    heightForm.setEnabled(true);
                    genderForm.setEnabled(true);
                    sportinessForm.setEnabled(true);
                } else {
                    saveButton.setBackgroundResource(R.drawable.disabled_button_back);
                    nameForm.setEnabled(false);
                    ageForm.setEnabled(false);
                    weightForm.setEnabled(false);
                    heightForm.setEnabled(false);
                    genderForm.setEnabled(false);
                    sportinessForm.setEnabled(false);
                }
                return true;
        }
        // Returning false lets other handlers process codes this screen does not use.
        return false;
    }
}
