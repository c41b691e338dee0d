/*
 * Guides the user through three steps before a meeting chat: laying the phone flat, calibrating a
 * voice threshold from the microphone, then choosing a team. The accelerometer listener ends the
 * first step once the Y reading truncates to zero, or at once when there is no accelerometer, and
 * then the confirm button fades in. While the meter step records, each amplitude updates a running
 * average of ambient sound, and rising loud samples set a threshold halfway between peak and
 * ambient. Both values are passed as extras to ChatActivity. Recording stops on pause, save or
 * team selection and restarts on resume only while the meter is visible; calibrate resets the
 * audio state and starts over from the lay step.
 */
package com.evtevio.happimeter.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.TeamModel;
import com.evtevio.core.customViews.HMLoadingView;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.adapters.TeamListAdapter;
import com.evtevio.happimeter.customViews.AnimatedImageView;
import com.evtevio.happimeter.customViews.RoundButtonView;
import com.evtevio.happimeter.customViews.SoundMeterView;
import com.evtevio.happimeter.utils.AudioExtractor;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

public class NewMeetingActivity extends AppCompatActivity implements TeamListAdapter.TeamListListener {

    private static final String TAG = "NewMeetingActivity";

    /**
     * Both codes are 1, but they go to different callbacks (activity result versus permission
     * result), so they never collide.
     */
    private static final int NEW_MEETING    = 1;
    private static final int PERMISSION     = 1;

    // MAIN LAYOUT

    private View                  layLayout;
    private AnimatedImageView     layImage;
    private View                  confirmButton;
    private View                  meterLayout;
    private SoundMeterView        meterView;
    private TextView              instructions;


    // RECYCLER VIEW

    private View                  listLayout;
    private RecyclerView          teamList;
    private TeamListAdapter       adapter;
    private HMLoadingView         loading;
    private RoundButtonView calibrateButton;

    // ACCELEROMETER

    private Sensor                accelerometerSensor;
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the Y axis is checked, and the int cast truncates: any reading between -1 and 1
            // becomes 0. For example, 0.7 passes, while about 9.8 with the phone held upright does
            // not.
            int value = (int) event.values[1];
            if (value==0) {
                // Unregisters this listener and reveals the confirm button, so the step ends on
                // the first qualifying reading.
                stopAccelerometer();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    // AUDIO

    private double                last_amp;
    /**
     * Each of these three starts at -1 in onCreate; on last_amp, -1 marks that no sample has been
     * seen yet.
     */
    private double                high_amp;
    private double                threshold;
    private double                environment     = 0.;
    private long                  amount          = 0;
    private AudioExtractor.AmplitudeListener amplitudeListener = new AudioExtractor.AmplitudeListener() {
        @Override
        public void didReceiveAmplitude (double amp) {
            // Without an active recording, the meter shows zero against the last threshold.
            if (!AudioExtractor.running()) {
                meterView.updateValues(0.0, threshold);
            } else {
                // For the first 100 samples this is a plain mean; for example, environment 10
                // after 1 sample plus amp 20 gives (10*1+20)/2 = 15.
                if (amount<100) {
                    environment = (environment*amount + amp)/(amount + 1);
                    amount++;

                } else {
                    // After 100 samples each new one weighs 1/101; for example, environment 10 and
                    // amp 111 give (1000+111)/101 = 11.
                    environment = (environment*100 + amp)/(101.);
                }
                // The threshold moves only when a sample is above ambient and higher than the
                // previous one; for example, environment 10, last 30 and amp 40 set high_amp 40
                // and threshold (40+10)/2 = 25.
                if (last_amp!=-1 && environment>0 && amp-environment>0 && amp>last_amp) {
                    high_amp = amp;
                    threshold = (high_amp+environment)/2;
                }
                last_amp = amp;

                meterView.updateValues(amp, threshold);
            }
        }

        @Override
        public void mute() {
            // Muted input is drawn with amplitude -1 and the ambient level as the second value.
            meterView.updateValues(-1., environment);
        }
    };


    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_meeting);
        StatusBarUtil.setTranslucent(this, 0);

        layLayout = findViewById(R.id.lay_layout);
        layImage = (AnimatedImageView) findViewById(R.id.lay_image);
        layImage.startAnimation();
        confirmButton = findViewById(R.id.confirm_button);

        meterLayout = findViewById(R.id.meter_layout);
        meterView = (SoundMeterView) findViewById(R.id.meter_view);
        instructions = (TextView) findViewById(R.id.instructions);
        instructions.setText("Say \"Hello, how are you?\"\n and click on the microphone when it turns green as you talk");

        listLayout = findViewById(R.id.list_layout);
        teamList = (RecyclerView) findViewById(R.id.team_list);
        teamList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TeamListAdapter(this, this);
        teamList.setAdapter(adapter);

        loading = (HMLoadingView) findViewById(R.id.loading);

        calibrateButton = (RoundButtonView) findViewById(R.id.calibrate_button);

        last_amp = -1;
        high_amp = -1;
        threshold = -1;

        // openLay runs 100 ms later on the main thread's looper, after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openLay();
            }
        }, 100);
    }

    @Override
    public void finish() {
        super.finish();

        // Replaces the default close animation with a slide to the bottom.
        overridePendingTransition(R.anim.no_anim, R.anim.exit_to_bottom);
    }

    public void closePressed (View sender) {
        onBackPressed();
    }

    protected void onPause () {
        // Recording stops before the screen leaves the foreground, so the microphone is not held
        // in the background.
        stopRecord();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The meter's visibility marks the calibration step, so recording resumes only there.
        if (meterLayout.getVisibility()==View.VISIBLE) {
            startRecord();
        }

    }

    @Override
    protected void onDestroy() {
        // The accelerometer listener is still registered when the screen closes during the
        // lay-flat step.
        stopAccelerometer();
        super.onDestroy();
    }

    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        if (requestCode==PERMISSION) {
            // If permission is denied, no recording starts and no message is shown.
            if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                startRecord();
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only recorded here; this screen stays open until the user closes it.
        if (requestCode==NEW_MEETING && resultCode== Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
        }
    }

    private void openLay () {
        layLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        layLayout.setVisibility(View.VISIBLE);
        layImage.startAnimation();

        SensorManager sensorMangaer = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // This can be null on devices without an accelerometer, in which case the lay step is
        // skipped straight to the confirm button.
        accelerometerSensor = sensorMangaer.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometerSensor!=null) {
            sensorMangaer.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            stopAccelerometer();
        }
    }

    private void stopAccelerometer () {
        if (accelerometerSensor!=null) {
            SensorManager sensorMangaer = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            sensorMangaer.unregisterListener(sensorEventListener, accelerometerSensor);
        }
        accelerometerSensor = null;
        // Fades in only from INVISIBLE, so a call while the button is already visible replays no
        // animation.
        if (confirmButton.getVisibility()==View.INVISIBLE) {
            confirmButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    public void confirmButtonPressed (View sender) {
        layLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        layLayout.setVisibility(View.GONE);
        layImage.stopAnimation();

        openSoundMeter();
    }

    private void openSoundMeter () {
        meterLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        meterLayout.setVisibility(View.VISIBLE);
        startRecord();
    }

    private void startRecord () {
        // The permission request is asynchronous; recording then starts from
        // onRequestPermissionsResult once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION);
        } else {
            AudioExtractor.start(amplitudeListener);
        }
    }

    private void stopRecord () {
        AudioExtractor.stop();
    }

    public void saveButtonPressed (View sender) {
        // Stopping here freezes threshold and environment before they are handed to the chat
        // screen.
        stopRecord();
        meterLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        meterLayout.setVisibility(View.GONE);

        openTeamList();
    }

    private void openTeamList () {
        listLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        listLayout.setVisibility(View.VISIBLE);
        adapter.loadTeams();

        // A previous room is reopened at once with the threshold, but unlike didSelectTeam it
        // passes no environment and uses startActivity, so no result returns here.
        int lastRoom = PreferenceData.lastChatRoom();
        // -1 means no chat room was opened before
        if (lastRoom!= -1) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("team", PreferenceData.lastChatRoomName());
            intent.putExtra("teamId", lastRoom);
            intent.putExtra("threshold", threshold);

            startActivity(intent);
        }
        // The calibrate button is shown once the team list has appeared.
        if (calibrateButton.getVisibility()==View.GONE) calibrateButton.show();
    }

    @Override
    public void didStartLoadingTeams () {
        loading.startAnimation();
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void didEndLoadingTeams (String error) {
        loading.stopAnimation();
        loading.setVisibility(View.GONE);

        if (error!=null) HMDialogBuilder.dialogWithMessage(this, error);
    }

    @Override
    public void didSelectTeam (TeamModel team) {
        stopRecord();

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("team", team.name);
        intent.putExtra("teamId", team.id.intValue());
        intent.putExtra("threshold", threshold);
        intent.putExtra("environment", environment);

        // Uses NEW_MEETING so that a RESULT_OK from the chat screen is passed up in
        // onActivityResult.
        startActivityForResult(intent, NEW_MEETING);
    }

    public void calibratePressed (View sender) {
        // INVISIBLE, not GONE, so that stopAccelerometer fades the button back in when the lay
        // step ends.
        confirmButton.setVisibility(View.INVISIBLE);
        listLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
        listLayout.setVisibility(View.GONE);
        // The running average restarts from zero samples, and the threshold is rebuilt from the
        // next rising samples.
        last_amp    = 0;
        high_amp    = 0;
        threshold   = 0;
        environment = 0;
        amount      = 0;

        openLay();
    }
}
