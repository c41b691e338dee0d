/*
 * Imports batches of sensor measurements that the watch publishes as data items, then triggers
 * their upload. For each changed item, gotData parses the JSON string under the "data" key, which
 * holds a "measurements" array and a "timestamp". It compares that timestamp with the last one
 * stored in PreferenceData and inserts the measurements only when the batch is newer, tagging each
 * with the phone app's version name. The item at "/sensorMeasurements" is then removed whether or
 * not it was imported, and sendData starts SendSensorDataService.
 */
package com.evtevio.happimeter.services;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.api.models.SensorMeasurementModel;
import com.evtevio.core.services.SendSensorDataService;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives all the watch measurements
 */
public class SensorDataService extends WearableListenerService {

    private static final String TAG = SensorDataService.class.getSimpleName();

    /**
     * Android creates the service through this public no-argument constructor.
     */
    public SensorDataService() {
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {


        HMAplication.initialize(getApplicationContext());


        for(DataEvent event : dataEvents) {
            final DataItem item = event.getDataItem();

            // Deletions, including the one gotData requests itself, are only logged.
            if(event.getType() == DataEvent.TYPE_CHANGED) {

                LogUtils.log(TAG, "[CHANGED]onDataChanged()");
                gotData(item);

            }
            else if(event.getType() == DataEvent.TYPE_DELETED) {

                LogUtils.log(TAG, "[DELETED]onDataChanged()");

            }
        }

    }



    /**
     * Example: with no stored timestamp, every batch is imported and its timestamp saved; a later
     * batch whose timestamp is earlier than the saved one is skipped but still removed.
     */
    private void gotData(DataItem item) {


        if(item != null) {
            // A missing "data" string or malformed JSON throws below and is caught at the end,
            // which skips both the import and the removal and leaves the item on the data layer.
            String json = DataMapItem.fromDataItem(item).getDataMap().getString("data");

            try {
                JSONObject jo = new JSONObject(json);

                JSONArray ja = jo.getJSONArray("measurements");
                String timestampFile = jo.getString("timestamp");

                String timestampFromPref = PreferenceData.getLastWatchSensorTimestamp();
                Date dateTimestampPref = null;
                if(timestampFromPref != null) {
                    dateTimestampPref = DateUtils.dateFromFullTimestamp(PreferenceData.getLastWatchSensorTimestamp());
                }
                Date dateTimestampFile = DateUtils.dateFromFullTimestamp(timestampFile);


                // The check is strictly greater, so an equal timestamp counts as already imported.
                if(dateTimestampPref == null || dateTimestampFile.getTime() > dateTimestampPref.getTime()) {

                    // This stays null if the package lookup fails, so rows are then stored with no
                    // phone version.
                    String version = null;
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Rows are inserted one by one; if one fails to parse, the rows before it stay
                    // stored while the timestamp below is not saved.
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject m = ja.getJSONObject(i);

                        SensorMeasurementModel measurement = SensorMeasurementModel.parseJSON(m);
                        measurement.phoneVersion = version;
                        measurement.insert();
                    }

                    LogUtils.log(TAG, "[ASSET]SENSOR : " + ja.length() + " - " + timestampFile);

                    // The timestamp is saved only after every row is inserted, so this value marks
                    // the newest batch that was fully stored.
                    PreferenceData.setLastWatchSensorTimestamp(timestampFile);
                }

                //finally remove the asset
                ConnectionUtils.getInstance().removeData("/sensorMeasurements",
                        new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                LogUtils.log(TAG, "[SUCCESS]removeData");
                            }
                        },
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                LogUtils.log(TAG, "[FAILURE]removeData");
                                e.printStackTrace();
                            }
                        },
                        "data");



            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This is called even when item is null or parsing failed, so each changed event starts an
        // upload attempt for whatever rows are stored.
        sendData();

    }

    private void sendData() {
        Intent it = new Intent(this, SendSensorDataService.class);
        startService(it);

       // Records the time the upload was started, not when it finished, since startService returns
       // at once.
       PreferenceData.setLastServerSensorTimestamp(DateUtils.fullTimestamp());
    }
}
