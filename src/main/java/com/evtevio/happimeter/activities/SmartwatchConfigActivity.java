/*
 * Shows whether the phone is linked to watches and keeps that display current. onCreate binds the
 * views and sets the workshop switch from the stored mode of the main node. It then draws the
 * connection state once and registers local broadcast receivers. Each receiver re-runs one check
 * method, which re-reads ConnectionUtils and PreferenceData and rewrites its views; onDestroy
 * unregisters every receiver. checkConnectionView picks one of three layouts and, in the connected
 * one, also refreshes both sync panels and the card for watches without the app. The button
 * handlers send a store intent to the watches or open the watch settings screen.
 */
package com.evtevio.happimeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.Node;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * SmartwatchConfigActivity: the activity that is used by the client to edit the smartwatch config
 */
public class SmartwatchConfigActivity extends AppCompatActivity {

    private static final String TAG = "SmartwatchConfigActivity";

    // views
    private View noConnectionView;
    private ImageView noConnectionImage;
    private TextView noConnectionText;
    private View noConnectionButton;

    private View connectionView;
    private ImageView connectionStatusImage;
    private TextView connectionStatusText;

    private TextView sensorWatchSync;
    private TextView sensorServerSync;
    private TextView surveyWatchSync;
    private TextView surveyServerSync;

    private View watchSettingsCard;
    private View incapableCard;
    private TextView incapableDescription;

    /**
     * Mirrors the stored workshop mode of the main node. checkWorkshop detaches the listener while
     * it rewrites the switch, so a change that comes from storage does not send a new call.
     */
    private Switch workshopSwitch;

    // listeners
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // callWorkshop is invoked with a null argument on every user toggle. The shown state
            // is set again from preferences by checkWorkshop when the workshop broadcast arrives.
            ConnectionUtils.getInstance().callWorkshop(null);
        }
    };

    // broadcast receivers
    private BroadcastReceiver capabilityWatchChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A change in either watch list can move the screen between its three layouts, so the
            // whole connection view is rebuilt rather than one line.
            checkConnectionView();
        }
    };

    private BroadcastReceiver defaultWatchChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectionView();
        }
    };

    private BroadcastReceiver sensorDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for both the watch and the server sensor timestamp broadcasts, so either
            // update redraws both sensor lines together.
            checkSensorSync();
        }
    };

    private BroadcastReceiver surveyDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered for both survey timestamp broadcasts, so either update redraws both
            // survey lines together.
            checkSurveySync();
        }
    };

    private BroadcastReceiver workshopChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the workshop broadcast and re-reads the stored mode, so the switch reflects
            // what was saved rather than what the user last tapped.
            checkWorkshop();
        }
    };

    /**
     * Activity life-cycle
     */
    @Override
    protected void onDestroy() {
        // Undoes every registration made in onCreate. sensorDataChanged and surveyDataChanged each
        // hold two filters, and one unregisterReceiver call removes all filters for a receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(capabilityWatchChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(defaultWatchChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorDataChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(surveyDataChanged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(workshopChanged);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smartwatch_config);

        // status bar translucent
        StatusBarUtil.setTranslucent(this, 0);

        noConnectionView = findViewById(R.id.no_connection_view);
        noConnectionImage = findViewById(R.id.no_connection_image);
        noConnectionText = findViewById(R.id.no_connection_text);
        noConnectionButton = findViewById(R.id.no_connection_button);

        connectionView = findViewById(R.id.connected_view);
        connectionStatusImage = findViewById(R.id.connection_status_image);
        connectionStatusText = findViewById(R.id.connection_status_text);

        sensorWatchSync = findViewById(R.id.sensor_watch_sync);
        sensorServerSync = findViewById(R.id.sensor_server_sync);
        surveyWatchSync = findViewById(R.id.survey_watch_sync);
        surveyServerSync = findViewById(R.id.survey_server_sync);

        watchSettingsCard = findViewById(R.id.watch_settings_card);
        incapableCard = findViewById(R.id.incapable_card);
        incapableDescription = findViewById(R.id.incapable_description);

        workshopSwitch = findViewById(R.id.workshop_switch);
        // Workshop mode is stored per node and looked up by the main node id from ConnectionUtils;
        // the same lookup is repeated in checkWorkshop.
        String nodeId = ConnectionUtils.getInstance().getMainNodeId();
        boolean workshopChecked = PreferenceData.getDeviceWorkshopMode(nodeId);
        workshopSwitch.setChecked(workshopChecked);
        // The listener is attached only after setChecked, so setting the initial value does not
        // trigger callWorkshop.
        workshopSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // Draws the current state once, because the receivers registered below only react to
        // broadcasts sent after this point.
        checkConnectionView();

        // update views on receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(capabilityWatchChanged, new IntentFilter(getString(R.string.BROADCAST_CAPABILITY_WATCH_CHANGED)));
        LocalBroadcastManager.getInstance(this).registerReceiver(defaultWatchChanged, new IntentFilter(getString(R.string.BROADCAST_DEFAULT_WATCH_CHANGED)));

        LocalBroadcastManager.getInstance(this).registerReceiver(sensorDataChanged, new IntentFilter(getString(R.string.BROADCAST_UPDATED_LAST_WATCH_SENSOR_TIMESTAMP)));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorDataChanged, new IntentFilter(getString(R.string.BROADCAST_UPDATED_LAST_SERVER_SENSOR_TIMESTAMP)));

        LocalBroadcastManager.getInstance(this).registerReceiver(surveyDataChanged, new IntentFilter(getString(R.string.BROADCAST_UPDATED_LAST_SURVEY_TIMESTAMP)));
        LocalBroadcastManager.getInstance(this).registerReceiver(surveyDataChanged, new IntentFilter(getString(R.string.BROADCAST_UPDATED_LAST_SERVER_SURVEY_TIMESTAMP)));

        LocalBroadcastManager.getInstance(this).registerReceiver(workshopChanged, new IntentFilter(getString(R.string.BROADCAST_WORKSHOP_UPDATED)));
    }

    /**
     * Check the connection view
     */
    private void checkConnectionView() {

        // Three cases, checked in order: at least one capability watch gives the connected layout;
        // otherwise at least one default watch gives the install prompt with its button; otherwise
        // the no-watch message without a button.
        if(ConnectionUtils.getInstance().getCapabilityWatches().size() > 0) {

            connectionView.setVisibility(View.VISIBLE);
            noConnectionView.setVisibility(View.GONE);

            // get capability watches
            ArrayList<Node> capabilityWatches = ConnectionUtils.getInstance().getCapabilityWatches();

            // Set status
            if(HMAplication.IS_SLAVE() && PreferenceData.getExploreNode() != null) {
                // In slave mode with a stored explore node, that node's name is shown even when
                // several capability watches are present.
                connectionStatusText.setText("Connected with " + PreferenceData.getExploreNode().getDisplayName());
            }
            else if(capabilityWatches.size() == 1) {
                connectionStatusText.setText("Connected with " + capabilityWatches.get(0).getDisplayName());
            } else {
                // With two or more watches only the count is shown, for example "Connected with 3
                // watches".
                connectionStatusText.setText("Connected with " + capabilityWatches.size() + " watches");
            }

            // Sync lines and the incapable card are refreshed only in this branch. The other
            // branches hide connectionView, so any older values there are not on screen.
            checkSensorSync();
            checkSurveySync();
            checkIncapableWatches();
        }
        else if(ConnectionUtils.getInstance().getDefaultWatches().size() > 0) {

            connectionView.setVisibility(View.GONE);
            noConnectionView.setVisibility(View.VISIBLE);

            noConnectionText.setText("Please, install Happimeter on your wearOS watch connected with your phone");
            noConnectionImage.setImageResource(R.drawable.watch_on_big);
            // The button is shown only in this branch, where default watches exist for
            // openRemoteIntentDefault in noConnectionButtonPressed to target.
            noConnectionButton.setVisibility(View.VISIBLE);

        } else {

            connectionView.setVisibility(View.GONE);
            noConnectionView.setVisibility(View.VISIBLE);

            // Set status
            noConnectionText.setText("No wearOS connected with your phone");
            noConnectionImage.setImageResource(R.drawable.watch_off_big);
            noConnectionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Check the sensor sync time
     */
    private void checkSensorSync() {
        // The guard repeats the connected check because this method also runs from broadcasts.
        // With no capability watch, the lines keep their last text.
        if(ConnectionUtils.getInstance().getCapabilityWatches().size() > 0) {
            String sensorWatchSyncTimestamp = PreferenceData.getLastWatchSensorTimestamp();
            if (sensorWatchSyncTimestamp != null) {
                // A stored value is parsed as a full UTC timestamp, moved to local time and
                // formatted. A null value shows a dash instead.
                Date last = DateUtils.utcToLocal(DateUtils.dateFromFullTimestamp(sensorWatchSyncTimestamp).getTime());
                sensorWatchSync.setText(String.format("Last watch sync: %s", DateUtils.readableDate(last)));
            } else {
                sensorWatchSync.setText("Last watch sync: -");
            }

            String sensorServerSyncTimestamp = PreferenceData.getLastServerSensorTimestamp();
            if (sensorServerSyncTimestamp != null) {
                Date last = DateUtils.utcToLocal(DateUtils.dateFromFullTimestamp(sensorServerSyncTimestamp).getTime());
                sensorServerSync.setText(String.format("Last server sync: %s", DateUtils.readableDate(last)));
            } else {
                sensorServerSync.setText("Last server sync: -");
            }
        }
    }

    /**
     * Check the survey sync time
     */
    private void checkSurveySync() {
        // Same pattern as checkSensorSync, but reads the watch and server survey timestamps.
        if(ConnectionUtils.getInstance().getCapabilityWatches().size() > 0) {
            String surveyWatchSyncTimestamp = PreferenceData.getLastSurveyTimestamp();
            if (surveyWatchSyncTimestamp != null) {
                Date last = DateUtils.utcToLocal(DateUtils.dateFromFullTimestamp(surveyWatchSyncTimestamp).getTime());
                surveyWatchSync.setText(String.format("Last watch sync: %s", DateUtils.readableDate(last)));
            } else {
                surveyWatchSync.setText("Last watch sync: -");
            }

            String surveyServerSyncTimestamp = PreferenceData.getLastSurveyServerTimestamp();
            if (surveyServerSyncTimestamp != null) {
                Date last = DateUtils.utcToLocal(DateUtils.dateFromFullTimestamp(surveyServerSyncTimestamp).getTime());
                surveyServerSync.setText(String.format("Last server sync: %s", DateUtils.readableDate(last)));
            } else {
                surveyServerSync.setText("Last server sync: -");
            }
        }
    }

    /**
     * Check the incapable watches
     */
    private void checkIncapableWatches() {
        // Counts default watches while capability watches are also connected. Zero hides the card;
        // 1 gives "You have 1 watch …" and 2 gives "You have 2 watches …".
        int number = ConnectionUtils.getInstance().getDefaultWatches().size();
        if(number == 0) {
            incapableCard.setVisibility(View.GONE);
        }
        else {
            incapableCard.setVisibility(View.VISIBLE);
            incapableDescription.setText(String.format("You have %d %s without happimeter installed", number, (number == 1) ? "watch" : "watches"));
        }
    }

    /**
     * Check the workshop state
     */
    private void checkWorkshop() {
        String nodeId = ConnectionUtils.getInstance().getMainNodeId();
        // Detaching the listener first keeps setChecked from firing onCheckedChanged, which would
        // send another callWorkshop for a value that came from storage.
        workshopSwitch.setOnCheckedChangeListener(null);
        boolean workshopChecked = PreferenceData.getDeviceWorkshopMode(nodeId);
        workshopSwitch.setChecked(workshopChecked);
        workshopSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Link press listeners
     */
    public void noConnectionButtonPressed(View view) {
        // Builds a browsable view intent for this app's own store page and asks ConnectionUtils to
        // open it on the default watches. The dialog then tells the user to check the watch.
        final String packageName = this.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        ConnectionUtils.getInstance().openRemoteIntentDefault(intent);
        HMDialogBuilder.dialogWithMessage(this, "Check on your watch to download the app");
    }

    public void updateButtonPressed(View view) {
        final String packageName = this.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        // Same store intent as noConnectionButtonPressed, but routed through
        // openRemoteIntentCapable instead of the default-watch variant.
        ConnectionUtils.getInstance().openRemoteIntentCapable(intent);
        HMDialogBuilder.dialogWithMessage(this, "Check on your watch to update the app");
    }

    public void watchSettingsPressed(View view) {
        Intent intent = new Intent(this, WatchSettingsActivity.class);
        startActivity(intent);
    }
}
