/*
 * Imports batches of survey answers that the watch publishes as data items, then triggers their
 * upload. For each changed item, gotData reads the JSON string under "data", which carries an
 * "answers" array and a "timestamp". It stores the answers as SurveyModel rows only when that
 * timestamp is later than the one saved by the last import. The item at "/surveyAnswers" is
 * removed afterwards whether or not it was imported, and sendData starts SendSurveyDataService and
 * records when it did so.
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
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.services.SendSurveyDataService;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyAnswersDataService extends WearableListenerService {

    private static final String TAG = SurveyAnswersDataService.class.getSimpleName();

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {


        HMAplication.initialize(getApplicationContext());


        for(DataEvent event : dataEvents) {
            final DataItem item = event.getDataItem();

            // Only changed items are imported; deletions, such as the removal gotData requests,
            // are just logged.
            if(event.getType() == DataEvent.TYPE_CHANGED) {

                LogUtils.log(TAG, "[CHANGED]onDataChanged()");
                gotData(item);

            }
            else if(event.getType() == DataEvent.TYPE_DELETED) {

                LogUtils.log(TAG, "[DELETED]onDataChanged()");

            }
        }

    }

    private void gotData(DataItem item) {


        if(item != null) {
            // Malformed or missing data throws below and is caught at the end, so neither the
            // import nor the removal happens for that item.
            String json = DataMapItem.fromDataItem(item).getDataMap().getString("data");

            try {
                JSONObject jo = new JSONObject(json);

                JSONArray ja = jo.getJSONArray("answers");
                String timestampFile = jo.getString("timestamp");

                String timestampFromPref = PreferenceData.getLastSurveyTimestamp();
                Date dateTimestampPref = null;

                if(timestampFromPref != null) {
                    dateTimestampPref = DateUtils.dateFromFullTimestamp(PreferenceData.getLastSurveyTimestamp());
                }

                Date dateTimestampFile = DateUtils.dateFromFullTimestamp(timestampFile);

                // An equal timestamp is treated as already imported. Example: after timestamp T is
                // saved, a resend of the same batch is skipped, while a batch stamped after T is
                // inserted.
                if(dateTimestampPref == null || dateTimestampFile.getTime() > dateTimestampPref.getTime()) {

                    // This is left null if the package lookup fails, and rows are then stored
                    // without a phone version.
                    String version = null;

                    try {
                        //retrieve the package version
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        version = pInfo.versionName;
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If one answer fails to parse, the rows inserted before it remain while the
                    // saved timestamp keeps its old value.
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject m = ja.getJSONObject(i);

                        SurveyModel surveyModel = SurveyModel.parseJson(m);
                        surveyModel.phoneVersion = version;
                        surveyModel.insert();

                    }

                    LogUtils.log(TAG, "[ASSET]SURVEY : " + ja.length() + " - " + timestampFile);


                    // The timestamp is saved only after all rows are inserted.
                    PreferenceData.setLastSurveyTimestamp(timestampFile);
                }

                //finally remove the asset
                ConnectionUtils.getInstance().removeData("/surveyAnswers",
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
        // This runs for every changed event, including ones whose item was null or failed to
        // parse.
        sendData();

    }

    private void sendData() {
        Intent it = new Intent(this, SendSurveyDataService.class);
        startService(it);

        // The stored time is when the upload service was started, not when it finished.
        PreferenceData.setLastSurveyServerTimestamp(DateUtils.fullTimestamp());
    }

}
