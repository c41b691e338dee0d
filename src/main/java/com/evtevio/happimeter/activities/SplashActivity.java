/*
 * Picks the first real screen at launch and then closes itself. Slave builds go straight to
 * SlaveMainActivity. Otherwise, a pending v2 reset first logs the user out. A logged-in user then
 * gets MainActivity; everyone else gets IntroActivity if the intro should be shown, or
 * LoginActivity if not.
 */
package com.evtevio.happimeter.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(HMAplication.IS_SLAVE()) {
            // we are in slave configuration
            Intent intent = new Intent(this, SlaveMainActivity.class);
            // Every branch clears the task and calls finish, so Back cannot return to this screen.
            // Each branch sets its fade transition right after finish.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
        }
        else {
            // we need to force a v2 logout from local storage
            if (PreferenceData.needResetV2())
                PreferenceData.logout();

            // check if user is logged
            if (PreferenceData.isUserLogged()) {
                // start activity
                Intent intent = new Intent(this, MainActivity.class);
                // The reset check runs first, so isUserLogged sees the state left after any forced
                // logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
            } else {
                // check if need to launch intro activity
                if (PreferenceData.showIntro()) {

                    Intent intent = new Intent(this, IntroActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
                }
            }
        }
    }
}
